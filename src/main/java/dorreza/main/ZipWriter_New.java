/*
 * Zips each subfolder of a dataset folder into its own archive, using the paths inside that
 * subfolder as entry names. main does this for each direct subfolder of the input folder and
 * writes OUT_FOLDER + name + ".zip". zipDatasets goes two levels down and mirrors that structure
 * in the output folder. Both build the entry list with generateFileList, which walks the tree
 * recursively and trims each path with generateZipEntry. They then pass that list and the same
 * root to zipIt, which joins root and entry name again to open each source file.
 */
package dorreza.main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// zip the content files of a folder and save it in a folder as <foldername>.zip
public class ZipWriter_New {

    public static void main(String[] args) {
        // specify the directory
        String INPUT_FOLDER = "D:\\ZIB_DATA\\versions_comparision\\zip_new\\";
        String OUT_FOLDER = "D:\\ZIB_DATA\\versions_comparision\\2d_versions\\";

        ZipWriter_New reader = new ZipWriter_New();
        List<String> files = reader.loadImages(INPUT_FOLDER);

        for (String file : files) {
            // INPUT_FOLDER ends with a separator, so outdirectory is a full subfolder path. It is
            // used both as the tree to walk and as the prefix to trim, which makes entry names
            // relative to the subfolder.
            String outdirectory = INPUT_FOLDER + file;
            List<String> fileList = new ArrayList<>();
            reader.generateFileList(new File(outdirectory), fileList, outdirectory);
            reader.zipIt(OUT_FOLDER + file + ".zip",fileList, outdirectory);
        }
    }

    /**
     * Returns only the names of direct subdirectories. list returns null when dir is not a
     * readable directory.
     */
    public String[] getFolders(String dir) {
        File file = new File(dir);
        String[] directories =   file.list(new FilenameFilter() {
            @Override
            public boolean accept(File current, String name) {
                return new File(current, name).isDirectory();
            }
        });
        return directories;
    }


    /**
     * Creates the folder and any missing parents. The result is true whatever mkdirs reports.
     */
    boolean createDirectory(String project)
    {
        File file = new File(project);
        if (!file.exists()) {
            file.mkdirs();
        }
        return true;
    }

    /**
     * zip files from input folder and save it with output folder name
     * @param inputFolder  input folder
     * @param ouputFolder  output folder
     *
     */
    public void zipDatasets(String inputFolder, String ouputFolder)
    {
        // For example, inputFolder "C:\in\", dir "a" and subdir "b" read C:\in\a\b and write
        // ouputFolder + "a\b.zip". ouputFolder is joined by concatenation, so it must end with a
        // separator.
        String[] directories = getFolders(inputFolder);

        for (String dir : directories)
        {
            String[] folders = getFolders(Paths.get(inputFolder, dir).toString());
            for (String subdir : folders)
            {
                String slicesPath =  Paths.get(inputFolder, dir, subdir).toString();
                String newPath =  Paths.get(dir, subdir).toString();
                System.out.println(slicesPath);

                // Creating the folder a\b makes sure its parent a exists, so a\b.zip can be
                // written beside it. deleteFolder then removes the empty leaf folder and leaves
                // only the archive.
                createDirectory(ouputFolder + newPath);

                List<String> fileList = new ArrayList<>();
                generateFileList(new File(slicesPath), fileList, slicesPath);

                zipIt(ouputFolder + newPath + ".zip",fileList, slicesPath);
                deleteFolder(ouputFolder + newPath);

            }
        }
    }

    public boolean deleteFolder(String folderPath)
    {
        File targetFolder = new File(folderPath);
        // File.delete removes a directory only when it is empty, and it reports failure by
        // returning false rather than throwing.
        return  targetFolder.delete();
    }


    /**
     * Uses the same filter as getFolders: it returns the names of direct subdirectories, or null
     * when dir cannot be listed.
     */
    private String[] getDirectories(String dir)
    {
        File file = new File(dir);
        String[] directories =   file.list(new FilenameFilter() {
            @Override
            public boolean accept(File current, String name) {
                return new File(current, name).isDirectory();
            }
        });
        return directories;
    }


    private List<String> loadImages(String directory) {

        List<String> imageList = new ArrayList<>();
        File f = new File(directory);
        //get all the folders of a directory
        File[] images = f.listFiles();
        System.out.println(images);
        // Keeps only subdirectories, by name, and skips plain files in the input folder.
        for (File file : images) {
            if (file.isDirectory()) {
                imageList.add(file.getName());
            }
        }
        return imageList;
    }

    public void zipSingleFile(String zipfile, String entry, String sourceFile) {
        byte[] buffer = new byte[1024];

        try (FileOutputStream fos = new FileOutputStream(zipfile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            ZipEntry ze = new ZipEntry(entry);
            zos.putNextEntry(ze);
            try (FileInputStream in = new FileInputStream(sourceFile)) {
                int len;
                while ((len = in.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);
                }
            }

            zos.closeEntry();
            zos.close();

            System.out.println("Done");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void zipIt(String zipFile, List<String> fileList, String folder) {
        byte[] buffer = new byte[1024];

        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            System.out.println("Output to Zip : " + zipFile);

            for (String file : fileList) {

                System.out.println("File Added : " + file);
                ZipEntry ze = new ZipEntry(file);
                zos.putNextEntry(ze);
                // folder, a separator and the relative entry name together rebuild the absolute
                // source path that generateFileList started from.
                try (FileInputStream in = new FileInputStream(folder + File.separator + file)) {
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                }
            }

            zos.closeEntry();

            zos.close();

            System.out.println("Done");
        } catch (IOException ex) {
            // Failures propagate as UncheckedIOException, so one unreadable file stops main or
            // zipDatasets instead of letting it move on to the next folder.
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Traverse a directory and get all files,
     * and add the file into fileList
     *
     * @param node     file or directory
     * @param fileList list of files
     * @param folder   input path
     */
    public void generateFileList(File node, List<String> fileList, String folder) {

        //add file only
        if (node.isFile()) {
            fileList.add(generateZipEntry(node.getAbsoluteFile().toString(), folder));
        }

        if (node.isDirectory()) {
            String[] subNote = node.list();
            for (String filename : subNote) {
                generateFileList(new File(node, filename), fileList, folder);
            }
        }

    }

    /**
     * Format the file path for zip
     *
     * @param file       file path
     * @param folder     folder path
     * @return String    format file path
     */
    private String generateZipEntry(String file, String folder) {
        // For example, folder "C:\in\a\b" and file "C:\in\a\b\s01.tif" give "s01.tif".
        return file.substring(folder.length() + 1, file.length());
    }
}

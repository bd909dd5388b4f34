/*
 * Packs each file of one input folder into its own single-entry zip archive in an output folder.
 * main gets the bare names from loadImages and passes each one to zipSingleFile. zipIt,
 * generateFileList and generateZipEntry form a second path: they collect every file under a folder
 * tree as a relative name and write all of them into one archive.
 */
package dorreza.main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipWriter {

    public static void main(String[] args) {
        // specify the directory
        String INPUT_FOLDER = "D:\\data\\ZIB_DATA\\medaka\\VeryclosedtoFinalMask_11-08-23\\tiff_masks\\";
        // Both folders end with a separator, because file names are added to them by plain string
        // concatenation.
        String OUT_FOLDER = "D:\\data\\ZIB_DATA\\medaka\\VeryclosedtoFinalMask_11-08-23\\tiff_zips\\";

        ZipWriter reader = new ZipWriter();
        List<String> files = reader.loadImages(INPUT_FOLDER);
        System.out.println("in");

        for (String file : files) {
            System.out.println(file);
            // Strips the extension to name the archive. For example, "img.tif" gives "img", so the
            // archive is OUT_FOLDER + "img.zip" and holds one entry, "img.tif". Every name needs a
            // dot, since substring throws when lastIndexOf returns -1.
            String filename = file.substring(0, file.lastIndexOf("."));
            reader.zipSingleFile(OUT_FOLDER + filename + ".zip", file, INPUT_FOLDER + file);

        }
    }

    /**
     * Returns bare names, not paths, of every child of the directory, subfolders included. The
     * path must name a readable directory, because listFiles returns null otherwise.
     */
    private List<String> loadImages(String directory) {

        List<String> imageList = new ArrayList<>();
        File f = new File(directory);
        //get all the files from a directory
        File[] images = f.listFiles();
        System.out.println(images);
        for (File file : images) {
            imageList.add(file.getName());
        }
        return imageList;
    }


    public void zipSingleFile(String zipfile, String entry, String sourceFile) {
        // Copies in chunks of 1024 bytes until read returns -1, so a 2500-byte file is written as
        // 1024, 1024 and 452 bytes. I/O errors are printed, not thrown, and the caller's loop
        // moves on to the next file.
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

            // Each name serves as both the entry name and the path relative to folder, so
            // subfolder structure is kept inside the archive. putNextEntry closes the previous
            // entry.
            for (String file : fileList) {

                System.out.println("File Added : " + file);
                ZipEntry ze = new ZipEntry(file);
                zos.putNextEntry(ze);

                try (FileInputStream in = new FileInputStream(folder + File.separator + file)) {
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                }
            }

            zos.closeEntry();
            //remember close it
            zos.close();

            System.out.println("Done");
        } catch (IOException ex) {
            ex.printStackTrace();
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
        // Drops the folder prefix and the separator after it. For example, folder "C:\in\set1" and
        // file "C:\in\set1\a\x.tif" give "a\x.tif". folder must therefore match how the absolute
        // file paths begin.
        return file.substring(folder.length() + 1, file.length());
    }
}

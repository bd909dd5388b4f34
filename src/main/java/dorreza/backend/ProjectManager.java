/*
 * Loads a project's JSON description with Jackson, derives its data folder paths from the JSON
 * file's location, opens the project's reference slice stack, and writes the description back.
 * loadProject must succeed before getCurrentImage, because the image path comes from the directory
 * map that loadProject stores in the project.
 */
package dorreza.backend;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import ij.IJ;
import ij.ImagePlus;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ProjectManager {

    private Project projectInfo;
    DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private Map<String, String> projectDir;
    private ImagePlus currentImage;

    public ProjectManager() {

        this.projectDir = new HashMap<>();
    }

    /**
     * Reads the file only while no project is loaded; once one is, later calls return true without
     * reading. Read or parse errors are printed and leave projectInfo null, so the result is
     * false.
     */
    public boolean loadProject(String fileName) {

        if (projectInfo == null) {

            ObjectMapper mapper = new ObjectMapper();

            try {
                File projectFile = new File(fileName);
                projectInfo = mapper.readValue(projectFile, Project.class);
                // Paths are built from the folder holding the JSON file, not from its contents,
                // and the resulting map is then handed to the project through setProjectDirectory.
                this.setProjectDir(projectFile.getParent(), null);
                projectInfo.setProjectDirectory(projectDir);

            } catch (JsonGenerationException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return projectInfo != null;
    }


    public Project getMetaInfo() {
        return projectInfo;
    }


    public void updateMetaInfo(Project project) {
        projectInfo = project;
    }


    public String getProjectDirByName(String projectDir) {
        return this.projectDir.get(projectDir);
    }


    /**
     * Fills the shared map with the data folder, its region, backup and history subfolders, and
     * the path of the reference stack DorrezaRef.tif.
     */
    private void setProjectDir(String projectDirectory, String projectName) {

        String projectString = projectDirectory + "/data/";
        projectDir.put(Common.PROJECTDIR, projectString);
        projectDir.put(Common.ORIGINALROIDIR, projectString + "/regions_org/");
        projectDir.put(Common.UPDATEDROIDIR, projectString + "/regions_updated/");
        projectDir.put(Common.BACKUPROIDIR, projectString + "/regions_backup/");
        projectDir.put(Common.ROIHISTORYDIR, projectString + "/history/");
        projectDir.put(Common.SLICESDIR, projectString + "/slices/DorrezaRef.tif");
    }

    public ImagePlus getCurrentImage() {
        return IJ.openImage(projectInfo.getProjectDirectory().get(Common.SLICESDIR));
    }


    /**
     * Replaces the held project, stamps the modify date on every write and the created date only
     * when it is missing, then writes indented JSON to projectDir/projectName/projectName.json.
     * Every failure is rethrown as UncheckedIOException; both Jackson exception types caught here
     * are IOException subclasses.
     */
    public void writeMetaInfo(Project project) {
        updateMetaInfo(project);
        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(SerializationFeature.INDENT_OUTPUT);

        try {

            projectInfo.setModifyDate(dateFormat.format(new Date()));
            if (projectInfo.getCreatedDate() == null) {
                projectInfo.setCreatedDate(dateFormat.format(new Date()));
            }

            mapper.writeValue(new File(projectInfo.getProjectDir() + "/" + projectInfo.getProjectName() + "/" + projectInfo.getProjectName() + ".json"), projectInfo);
        } catch (JsonGenerationException e) {
            throw new UncheckedIOException(e);
        } catch (JsonMappingException e) {
            throw new UncheckedIOException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

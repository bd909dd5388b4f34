/*
 * Holds one project's metadata as Jackson reads and writes it. The name and the directory are
 * plain strings, and so are both dates, so their format is whatever the JSON holds. The map of
 * directory paths is keyed by the Common constants, and RegionsManager and the tests look folders
 * up in it.
 */
package dorreza.backend;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/**
 * Null fields are left out when writing, and unknown JSON properties are skipped when reading, so
 * project files with extra keys still load.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Project {

    private String projectName;
    private String projectDir;
    private String createdDate;
    private String modifyDate;
    /**
     * Maps Common keys such as ORIGINALROIDIR, UPDATEDROIDIR and PROJECTDIR to folder paths.
     * RegionsManager appends file names to these values by plain string concatenation, so each
     * value must end with a path separator.
     */
    private Map<String, String> projectDirectory;

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectDir() {
        return projectDir;
    }

    public void setProjectDir(String projectDir) {
        this.projectDir = projectDir;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }

    public Map<String, String> getProjectDirectory() {
        return projectDirectory;
    }

    public void setProjectDirectory(Map<String, String> projectDirectory) {
        this.projectDirectory = projectDirectory;
    }
}

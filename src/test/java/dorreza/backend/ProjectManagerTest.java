package dorreza.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dorreza.DemoProject;

public class ProjectManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aMissingProjectFileIsNotLoaded() {
        assertFalse(new ProjectManager().loadProject(new File(this.folder.getRoot(), "missing.json").getPath()));
    }

    @Test
    public void aSecondProjectIsLoaded() throws Exception {
        DemoProject.load(this.folder.newFolder("first"));
        File second = this.folder.newFolder("second");
        ProjectManager manager = DemoProject.load(second);
        assertEquals(new File(second, "demo").getPath() + "/data/", manager.getMetaInfo().getProjectDirectory().get(Common.PROJECTDIR));
    }
}

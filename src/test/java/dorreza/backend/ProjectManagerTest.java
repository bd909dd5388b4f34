/*
 * Checks that loadProject reports failure, and does not throw, for a path that does not exist.
 */
package dorreza.backend;

import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProjectManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aMissingProjectFileIsNotLoaded() {
        // The temporary folder is empty, so missing.json is never there.
        assertFalse(new ProjectManager().loadProject(new File(this.folder.getRoot(), "missing.json").getPath()));
    }
}

/*
 * Test helper that gives each test class its own writable copy of the example demo project. The
 * helper then loads that copy through ProjectManager, just as the program does. The folder must
 * not already contain a demo directory, because Files.copy does not overwrite.
 */
package dorreza;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import dorreza.backend.ProjectManager;

/**
 * A copy of example/demo in folder/demo, loaded as the program loads a project.
 */
public class DemoProject {

    public static ProjectManager load(File folder) throws IOException {
        Path source = new File("example/demo").toPath();
        Path target = new File(folder, "demo").toPath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                // The first path walked is the source folder itself, which maps to target, so each
                // directory is created before the files inside it.
                Files.copy(path, target.resolve(source.relativize(path).toString()));
            }
        }
        ProjectManager manager = new ProjectManager();
        manager.loadProject(target.resolve("demo.json").toString());
        return manager;
    }
}

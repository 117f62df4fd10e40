// Stand-in for SecureJarHandler's SecureJar: a jar file (or a jar inside another jar's file system)
// with the packages of its classes. Only what Dralerix and the example host call.
package cpw.mods.jarhandling;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

public class SecureJar {
    private final Path primaryPath;

    public SecureJar(Path primaryPath) {
        this.primaryPath = primaryPath;
    }

    public Path getPrimaryPath() {
        return primaryPath;
    }

    public Set<String> getPackages() {
        try (var jar = FileSystems.newFileSystem(primaryPath); var files = Files.walk(jar.getPath("/"))) {
            return files.map(path -> path.toString().substring(1))
                    .filter(name -> name.endsWith(".class") && !name.startsWith("META-INF/") && name.indexOf('/') > 0)
                    .map(name -> name.substring(0, name.lastIndexOf('/')).replace('/', '.'))
                    .collect(Collectors.toUnmodifiableSet());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}

// Stand-in for FML's JarInJarDependencyLocator (Forge 1.20.1). Plain selection: every jar under
// META-INF/jarjar/ of a loaded mod file is loaded through loadModFileFrom; no version resolution.
package net.minecraftforge.fml.loading.moddiscovery;

import cpw.mods.jarhandling.SecureJar;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraftforge.forgespi.locating.IModFile;

public class JarInJarDependencyLocator {
    public List<IModFile> scanMods(Iterable<IModFile> loadedMods) {
        List<IModFile> dependencies = new ArrayList<>();
        for (IModFile file : loadedMods) {
            try (var jar = FileSystems.newFileSystem(file.getFilePath())) {
                var directory = jar.getPath("META-INF", "jarjar");
                if (!Files.isDirectory(directory)) {
                    continue;
                }
                try (var nested = Files.list(directory)) {
                    nested.map(Path::toString).filter(name -> name.endsWith(".jar")).sorted()
                            .forEach(name -> loadModFileFrom(file, Path.of(name)).ifPresent(dependencies::add));
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return dependencies;
    }

    protected Optional<IModFile> loadModFileFrom(IModFile file, Path path) {
        try {
            var jar = FileSystems.newFileSystem(file.getFilePath());
            var nested = jar.getPath(path.toString());
            if (Files.isRegularFile(nested)) {
                return Optional.of(new ModFile(new SecureJar(nested)));
            }
            jar.close();
            return Optional.empty();
        } catch (IOException exception) {
            return Optional.empty();
        }
    }

    protected String identifyMod(IModFile file) {
        return file.getFileName();
    }
}

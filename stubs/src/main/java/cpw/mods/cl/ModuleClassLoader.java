// Stand-in for ModLauncher's ModuleClassLoader: defines the classes of the modules of a resolved
// configuration, reading their bytes through getClassBytes and handing them to maybeTransformClassBytes,
// and finds their resources; other classes and resources go to the parent.
package cpw.mods.cl;

import java.io.IOException;
import java.io.InputStream;
import java.lang.module.Configuration;
import java.lang.module.ModuleReader;
import java.lang.module.ModuleReference;
import java.lang.module.ResolvedModule;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class ModuleClassLoader extends ClassLoader {
    private final Map<String, ResolvedModule> packages = new HashMap<>();
    private final Configuration configuration;

    public ModuleClassLoader(String name, Configuration configuration, ClassLoader parent) {
        super(name, parent);
        this.configuration = configuration;
        for (ResolvedModule module : configuration.modules()) {
            module.reference().descriptor().packages().forEach(packageName -> packages.put(packageName, module));
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            if (!packages.containsKey(packageName(name))) {
                return super.loadClass(name, resolve);
            }
            Class<?> loaded = findLoadedClass(name);
            return loaded != null ? loaded : findClass(name);
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        ResolvedModule module = packages.get(packageName(name));
        if (module == null) {
            throw new ClassNotFoundException(name);
        }
        try (ModuleReader reader = module.reference().open()) {
            byte[] bytes = getClassBytes(reader, module.reference(), name);
            if (bytes.length == 0) {
                throw new ClassNotFoundException(name);
            }
            bytes = maybeTransformClassBytes(bytes, name, "classloading");
            return defineClass(name, bytes, 0, bytes.length);
        } catch (IOException exception) {
            throw new ClassNotFoundException(name, exception);
        }
    }

    protected byte[] getClassBytes(ModuleReader reader, ModuleReference reference, String name) throws IOException {
        var input = reader.open(name.replace('.', '/') + ".class");
        if (input.isEmpty()) {
            return new byte[0];
        }
        try (InputStream stream = input.get()) {
            return stream.readAllBytes();
        }
    }

    protected byte[] maybeTransformClassBytes(byte[] bytes, String name, String context) {
        return bytes;
    }

    @Override
    protected URL findResource(String name) {
        for (ResolvedModule module : configuration.modules()) {
            try (ModuleReader reader = module.reference().open()) {
                Optional<URI> found = reader.find(name);
                if (found.isPresent()) {
                    return found.get().toURL();
                }
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    private static String packageName(String className) {
        int separator = className.lastIndexOf('.');
        return separator < 0 ? "" : className.substring(0, separator);
    }
}

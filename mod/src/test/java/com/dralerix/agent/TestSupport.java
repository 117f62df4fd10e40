package com.dralerix.agent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/** Test helpers: patched host classes in a child-first loader, small jars, captured standard output. */
public final class TestSupport {
    private TestSupport() {
    }

    static byte[] transform(String internalName, byte[] bytes) {
        byte[] patched = new RuntimePatchTransformer(null).transform(null, null, internalName, null, null, bytes);
        return patched == null ? bytes : patched;
    }

    public static byte[] classBytes(String name) throws IOException {
        try (InputStream input = TestSupport.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return input.readAllBytes();
        }
    }

    /** Runs a scenario in a loader that defines the scenario and the classes under the given prefixes, patched. */
    @SuppressWarnings("unchecked")
    static <T> T patched(Class<? extends Callable<T>> scenario, String... prefixes) throws Exception {
        ClassLoader loader = new ClassLoader(TestSupport.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    boolean own = name.startsWith(scenario.getName());
                    for (String prefix : prefixes) own |= name.startsWith(prefix);
                    if (!own) return super.loadClass(name, resolve);
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) return loaded;
                    try {
                        byte[] bytes = transform(name.replace('.', '/'), classBytes(name));
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException | NullPointerException exception) {
                        throw new ClassNotFoundException(name, exception);
                    }
                }
            }
        };
        Constructor<?> constructor = loader.loadClass(scenario.getName()).getDeclaredConstructor();
        constructor.setAccessible(true);
        return ((Callable<T>) constructor.newInstance()).call();
    }

    public static Path jar(Path path, Map<String, byte[]> entries) throws IOException {
        Files.createDirectories(path.getParent());
        try (JarOutputStream output = new JarOutputStream(Files.newOutputStream(path))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                output.putNextEntry(new ZipEntry(entry.getKey()));
                output.write(entry.getValue());
            }
        }
        return path;
    }

    static String captureOut(Callable<?> action) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            action.call();
        } finally {
            System.setOut(original);
        }
        return captured.toString();
    }
}

package com.dralerix.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndexStoreTest {
    @TempDir
    Path directory;

    @Test
    void jarJarIndexRoundTripsAndRefusesDamage() throws IOException {
        Path path = directory.resolve("new/jarjar-index.bin");
        JarJarIndex index = new JarJarIndex("abc", List.of(new ParentFingerprint("/mods/a.jar", 10, 20)),
                List.of(new JarJarIndex.Dependency(0, List.of("META-INF/jarjar/b.jar"), "b.jar")));
        JarJarIndexStore.write(path, index);
        assertEquals(index, JarJarIndexStore.read(path));
        assertRefusesDamage(path, JarJarIndexStore::read);
    }

    @Test
    void modulePackageIndexRoundTripsAndRefusesDamage() throws IOException {
        Path path = directory.resolve("module-packages.bin");
        Map<String, Set<String>> modules = Map.of("a.jar\n1", Set.of("a", "a.b"), "c.jar\n2", Set.of());
        ModulePackageIndexStore.write(path, modules);
        assertEquals(modules, ModulePackageIndexStore.read(path));
        assertRefusesDamage(path, ModulePackageIndexStore::read);
    }

    private static void assertRefusesDamage(Path path, Reader reader) throws IOException {
        byte[] bytes = Files.readAllBytes(path);
        Files.write(path, Arrays.copyOf(bytes, bytes.length - 3));
        assertThrows(IOException.class, () -> reader.read(path));
        bytes[0] ^= 1;
        Files.write(path, bytes);
        assertThrows(IOException.class, () -> reader.read(path));
        bytes[0] ^= 1;
        bytes[8] = -1;
        Files.write(path, bytes);
        assertThrows(IOException.class, () -> reader.read(path));
    }

    private interface Reader {
        Object read(Path path) throws IOException;
    }
}

package com.dralerix.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cpw.mods.jarhandling.SecureJar;
import java.lang.module.ModuleDescriptor;
import java.lang.module.ModuleReader;
import java.lang.module.ModuleReference;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import net.minecraftforge.fml.loading.moddiscovery.ModJarMetadata;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The module package cache, the module graph closure and the class byte archive. */
public class ModuleCachesTest {
    public static Path modJar;

    @TempDir
    Path directory;

    @Test
    void modulePackagesAreCachedPerJarFileAndPersisted() throws Exception {
        Path index = directory.resolve("module-packages.bin");
        RuntimeTransformationHooks.configureModulePackageCache(index);
        Path nested = TestSupport.jar(directory.resolve("nested.jar"), Map.of("n/N.class", new byte[0]));
        modJar = TestSupport.jar(directory.resolve("mod.jar"),
                Map.of("a/b/C.class", new byte[0], "META-INF/jarjar/nested.jar", Files.readAllBytes(nested)));
        long hits = counter("Hits");
        long misses = counter("Misses");
        assertEquals("[a.b] [a.b] [n]", TestSupport.patched(Descriptors.class, ModJarMetadata.class.getName()));
        assertEquals(List.of(hits + 1, misses + 1), List.of(counter("Hits"), counter("Misses")));

        for (int wait = 0; wait < 100 && !"persisted".equals(status()); wait++) Thread.sleep(50);
        assertEquals("persisted", status());
        assertEquals(List.of(Set.of("a.b")), List.copyOf(ModulePackageIndexStore.read(index).values()));
        RuntimeTransformationHooks.configureModulePackageCache(index);
        assertEquals("loaded", status());
    }

    @Test
    void closureShortcutAddsOnlyTheOwnerAndTheFallbackFollowsChains() {
        long skips = Long.getLong("dralerix.runtimePatch.moduleClosureSkips", 0);
        assertEquals(Set.of("b", "c"), closure(Set.of("b", "c"), Map.of("b", Set.of("c"))));
        assertEquals(Set.of("b", "a"), closure(Set.of("b"), Map.of("b", Set.of("a"))));
        assertEquals(skips + 2, Long.getLong("dralerix.runtimePatch.moduleClosureSkips"));
        assertEquals(Set.of("b", "c", "d"), closure(Set.of("b"), Map.of("b", Set.of("c"), "c", Set.of("d"))));
        assertEquals(skips + 2, Long.getLong("dralerix.runtimePatch.moduleClosureSkips"));
    }

    @Test
    void classArchiveServesRecordedBytesPerFingerprintInAlternatingGenerations() throws Exception {
        Path base = directory.resolve("class-bytes");
        ModuleReference marked = reference("jar:file:/mods/a.jar#12_!/");
        ModuleReference plain = reference("jar:file:/mods/a.jar!/");
        ClassByteArchive recording = ClassByteArchive.open(base, "one");
        assertEquals("recording", archiveStatus());
        recording.record(marked, "a.A", new byte[] {1, 2, 3});
        recording.record(marked, "a.Absent", new byte[0]);
        recording.finish();
        assertEquals("a", Files.readString(directory.resolve("class-bytes.current")));

        ClassByteArchive loaded = ClassByteArchive.open(base, "one");
        assertEquals("loaded", archiveStatus());
        assertArrayEquals(new byte[] {1, 2, 3}, loaded.cached(plain, "a.A"));
        assertArrayEquals(new byte[0], loaded.cached(plain, "a.Absent"));
        assertNull(loaded.cached(plain, "a.B"));
        assertEquals(List.of(2L, 1L), List.of(loaded.hitCount(), loaded.missCount()));

        ClassByteArchive stale = ClassByteArchive.open(base, "two");
        assertEquals("stale", archiveStatus());
        stale.record(plain, "a.A", new byte[] {4});
        stale.finish();
        assertEquals("b", Files.readString(directory.resolve("class-bytes.current")));
        assertArrayEquals(new byte[] {4}, ClassByteArchive.open(base, "two").cached(marked, "a.A"));
        assertFalse(Files.exists(directory.resolve("class-bytes-a.bin")));
        assertTrue(Files.exists(directory.resolve("class-bytes-b.bin")));

        Files.write(directory.resolve("class-bytes-b.bin"), new byte[64]);
        assertEquals(0, ClassByteArchive.open(base, "two").cachedEntryCount());
        assertEquals("invalid", archiveStatus());
    }

    private static Set<Object> closure(Set<String> reads, Map<String, Set<String>> transitive) {
        Map<String, Set<Object>> graph = Map.of("a", new HashSet<>(reads));
        RuntimeTransformationHooks.completeTransitiveClosure(graph, transitive);
        return graph.get("a");
    }

    private static ModuleReference reference(String location) {
        return new ModuleReference(ModuleDescriptor.newModule("a").build(), URI.create(location)) {
            @Override
            public ModuleReader open() {
                throw new UnsupportedOperationException();
            }
        };
    }

    private static long counter(String name) {
        return Long.getLong("dralerix.runtimePatch.modulePackage" + name, 0);
    }

    private static String status() {
        return System.getProperty("dralerix.runtimePatch.modulePackages");
    }

    private static String archiveStatus() {
        return System.getProperty("dralerix.runtimePatch.classArchive");
    }

    public static final class Descriptors implements Callable<String> {
        @Override
        public String call() throws Exception {
            ModJarMetadata metadata = new ModJarMetadata(new SecureJar(modJar), "mod", "1");
            try (var outer = FileSystems.newFileSystem(modJar)) {
                SecureJar nested = new SecureJar(outer.getPath("META-INF/jarjar/nested.jar"));
                return metadata.descriptor().packages() + " " + metadata.descriptor().packages() + " "
                        + new ModJarMetadata(nested, "nested", "1").descriptor().packages();
            }
        }
    }
}

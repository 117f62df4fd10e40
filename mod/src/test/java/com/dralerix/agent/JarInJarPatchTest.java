package com.dralerix.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cpw.mods.jarhandling.SecureJar;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import net.minecraftforge.fml.loading.moddiscovery.JarInJarDependencyLocator;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.forgespi.locating.IModFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JarInJarPatchTest {
    public static Path mods;
    public static String locatorFingerprint;

    @TempDir
    Path game;

    @Test
    void recordsThenReplaysSelections() throws Exception {
        mods = game.resolve("mods");
        Path inner = TestSupport.jar(game.resolve("inner.jar"), Map.of("META-INF/MANIFEST.MF", new byte[0]));
        Path nested = TestSupport.jar(game.resolve("nested.jar"), Map.of("META-INF/jarjar/inner.jar", Files.readAllBytes(inner)));
        TestSupport.jar(mods.resolve("a-parent.jar"), Map.of("META-INF/jarjar/nested.jar", Files.readAllBytes(nested)));
        TestSupport.jar(mods.resolve("b-plain.jar"), Map.of("b/B.class", new byte[1]));
        Path index = game.resolve("cache/dralerix/jarjar-index.bin");
        EarlyJarInJarHooks.configure(index, 4, true);

        String[] selected = new String[1];
        String first = TestSupport.captureOut(
                () -> selected[0] = TestSupport.patched(Scan.class, JarInJarDependencyLocator.class.getName()));
        assertEquals("[nested.jar] plain opened 1", selected[0]);
        assertTrue(first.contains("Recorded 1 Jar-in-Jar selections") && Files.isRegularFile(index), first);
        assertEquals("instrumented", System.getProperty("dralerix.runtimePatch.jarInJar"));

        assertEquals("[nested.jar] plain opened 0", TestSupport.patched(Scan.class, JarInJarDependencyLocator.class.getName()));
        assertEquals("hit", System.getProperty("dralerix.agent.cache"));

        // A selected top-level mod and a jar two levels down replay as themselves, without the jar between.
        JarJarIndex recorded = JarJarIndexStore.read(index);
        JarJarIndexStore.write(index, new JarJarIndex(recorded.targetFingerprint(), recorded.parents(), List.of(
                new JarJarIndex.Dependency(1, List.of(), "b-plain.jar"),
                new JarJarIndex.Dependency(0, List.of("META-INF/jarjar/nested.jar", "META-INF/jarjar/inner.jar"), "inner.jar"))));
        assertEquals("[b-plain.jar, inner.jar] plain opened 0", TestSupport.patched(Scan.class, JarInJarDependencyLocator.class.getName()));
        assertEquals("hit", System.getProperty("dralerix.agent.cache"));

        Files.setLastModifiedTime(mods.resolve("b-plain.jar"), FileTime.fromMillis(1_000));
        TestSupport.patched(Scan.class, JarInJarDependencyLocator.class.getName());
        assertEquals("parent-1-changed", System.getProperty("dralerix.agent.cache.reason"));

        locatorFingerprint = "another locator";
        assertEquals("[nested.jar] plain opened 1", TestSupport.patched(Scan.class, JarInJarDependencyLocator.class.getName()));
        assertEquals("locator-bytecode-changed", System.getProperty("dralerix.agent.cache.reason"));
    }

    static final class Scan implements Callable<String> {
        int plainOpened;

        @Override
        public String call() throws Exception {
            List<IModFile> files = new ArrayList<>();
            try (var jars = Files.list(mods)) {
                jars.sorted().forEach(path -> files.add(new ModFile(new SecureJar(path)) {
                    @Override
                    public Path getFilePath() {
                        plainOpened += path.toString().endsWith("plain.jar") ? 1 : 0;
                        return super.getFilePath();
                    }
                }));
            }
            JarInJarDependencyLocator locator = new JarInJarDependencyLocator();
            if (locatorFingerprint != null) {
                EarlyJarInJarHooks.setTargetFingerprint(locatorFingerprint);
            }
            List<String> names = locator.scanMods(files).stream().map(IModFile::getFileName).toList();
            return names + " plain opened " + plainOpened;
        }
    }
}

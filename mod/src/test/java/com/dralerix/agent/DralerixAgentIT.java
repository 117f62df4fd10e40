package com.dralerix.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralerix.bootstrap.RuntimeAgentBootstrap;
import java.io.File;
import java.lang.module.Configuration;
import java.lang.module.ModuleFinder;
import java.lang.module.ResolvedModule;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs in a child JVM with the packaged jar: attach, then resolve a configuration with the patched Resolver. */
class DralerixAgentIT {
    public static void main(String[] arguments) {
        RuntimeAgentBootstrap.installEarly();
        System.out.println("reads=" + reads());
        System.getProperties().stringPropertyNames().stream().filter(name -> name.startsWith("dralerix.")).sorted()
                .forEach(name -> System.out.println(name + "=" + System.getProperty(name)));
    }

    @Test
    void attachesAndKeepsTheResolversReads(@TempDir Path game) throws Exception {
        String output = run(game, "");
        assertTrue(output.contains("[Dralerix] Runtime transformer patch active"), output);
        assertTrue(output.contains("dralerix.runtimePatch.moduleClosure=instrumented"), output);
        assertTrue(output.contains("dralerix.runtimePatch.moduleClosureGraphSize="), output);
        String rowset = reads().lines().filter(line -> line.startsWith("java.sql.rowset ")).findFirst().orElseThrow();
        assertTrue(rowset.contains(" java.xml") && rowset.contains(" java.logging"), rowset);
        assertTrue(output.contains("reads=" + reads()), output);
    }

    @Test
    void disabledConfigDoesNotAttach(@TempDir Path game) throws Exception {
        String output = run(game, "enabled=false\n");
        assertTrue(output.contains("dralerix.runtimeAgent.status=disabled"), output);
        assertFalse(output.contains("dralerix.agent.active"), output);
    }

    private static String reads() {
        Configuration configuration = Configuration.resolve(ModuleFinder.ofSystem(), List.of(Configuration.empty()),
                ModuleFinder.of(), Set.of("java.sql.rowset"));
        return configuration.modules().stream().map(module -> module.name() + " " + module.reads().stream()
                .map(ResolvedModule::name).sorted().collect(Collectors.joining(" ")))
                .sorted().collect(Collectors.joining("\n"));
    }

    private static String run(Path game, String config) throws Exception {
        Files.createDirectories(game.resolve("mods"));
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/dralerix.properties"), config);
        String classPath = System.getProperty("dralerix.jar") + File.pathSeparator
                + Path.of(DralerixAgentIT.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, DralerixAgentIT.class.getName())
                .directory(game.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        return output;
    }
}

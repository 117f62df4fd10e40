package com.dralerix.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ForgeHostIT {
    @Test
    void secondStartReusesWhatTheFirstRecorded(@TempDir Path game) throws Exception {
        Path mods = Files.createDirectories(game.resolve("mods"));
        Files.copy(Path.of(System.getProperty("dralerix.jar")), mods.resolve("dralerix-1.0.0.jar"));
        byte[] gems;
        byte[] gemsMixin;
        try (var input = ForgeHostIT.class.getResourceAsStream("testmod/Gems.class");
                var mixin = ForgeHostIT.class.getResourceAsStream("testmod/mixin/GemsMixin.class")) {
            gems = input.readAllBytes();
            gemsMixin = mixin.readAllBytes();
        }
        Files.write(mods.resolve("testmod.jar"), jar(Map.of(
                "com/dralerix/example/testmod/Gems.class", gems,
                "com/dralerix/example/testmod/mixin/GemsMixin.class", gemsMixin,
                "testmod.mixins.json", ("{\"required\": true, \"package\": \"com.dralerix.example.testmod.mixin\","
                        + " \"compatibilityLevel\": \"JAVA_17\", \"mixins\": [\"GemsMixin\"]}").getBytes(StandardCharsets.UTF_8),
                "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nMixinConfigs: testmod.mixins.json\n".getBytes(StandardCharsets.UTF_8),
                "META-INF/accesstransformer.cfg", "public com.dralerix.example.testmod.Gems size\n".getBytes(StandardCharsets.UTF_8),
                "assets/testmod/textures/Gem.png", new byte[0],
                "assets/testmod/DUMMY", new byte[0],
                "META-INF/jarjar/nested.jar", jar(Map.of("META-INF/MANIFEST.MF", new byte[0])))));

        String first = start(game);
        for (String status : List.of("runtimeAgent.status=access-transformer-indexed", "runtimePatch.mixinOpcode=cached",
                "runtimePatch.mixinTargets=indexed", "runtimePatch.oculusPath=zero-allocation",
                "runtimePatch.modulePackageIndex=instrumented", "runtimePatch.moduleClosure=instrumented",
                "runtimePatch.classBytes=persistent-raw", "runtimePatch.objectHolders=indexed",
                "runtimePatch.jarInJar=instrumented", "runtimePatch.mixinTargetConfigs=1", "agent.cache=miss",
                "bundle.payload=embedded")) {
            assertTrue(first.contains("dralerix." + status + "\n"), status + "\n" + first);
        }
        assertTrue(first.contains("[2] Jar-in-Jar selected: nested.jar"), first);
        assertTrue(first.contains("[3] Mixin changed com.dralerix.example.testmod.Gems\n"), first);
        assertTrue(first.contains("[3] Mixin refused com.dralerix.example.testmod.mixin.GemsMixin: Illegal classload request"), first);
        assertTrue(first.contains("[4] Access transformers of com.dralerix.example.testmod.Gems: {FIELD={size="), first);
        assertTrue(first.contains("Gems.air filled: minecraft:item/minecraft:air") && first.contains("Gems.gem not filled"), first);
        assertTrue(first.contains("Invalid resource path in testmod.jar: DUMMY") && !first.contains("Gem.png"), first);

        String second = start(game);
        assertTrue(second.contains("dralerix.agent.cache=hit\n"), second);
        assertTrue(second.contains("dralerix.runtimePatch.classArchive=loaded\n"), second);
        Matcher hits = Pattern.compile("classArchiveHits=(\\d+)").matcher(second);
        assertTrue(hits.find() && Integer.parseInt(hits.group(1)) > 0, second);
        assertTrue(second.contains("dralerix.runtimePatch.modulePackages=loaded\n"), second);
        assertFalse(second.contains("Exception"), second);
    }

    private static String start(Path game) throws Exception {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", System.getProperty("forgeHost.jar"), "--gameDir", game.toString())
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    private static byte[] jar(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream output = new JarOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                output.putNextEntry(new ZipEntry(entry.getKey()));
                output.write(entry.getValue());
            }
        }
        return bytes.toByteArray();
    }
}

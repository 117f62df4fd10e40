package com.dralerix.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralerix.agent.TestSupport;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.Map;
import net.minecraftforge.fml.loading.moddiscovery.AbstractJarFileModLocator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BootstrapTest {
    private static final byte[] LIGHTLOAD = "modLoader=\"javafml\"\n[[mods]]\nmodId = \"lightload\"\n".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path game;

    @Test
    void payloadIsExtractedOnceByDigestAndOlderOnesRemoved() throws IOException {
        Path bundle = Files.createDirectories(game.resolve("cache/dralerix/bundle"));
        Path older = Files.write(bundle.resolve("dralerix-game-0000.jar"), new byte[] {'P', 'K'});
        Path extracted = EmbeddedGamePayload.materialize(game);
        byte[] payload = Files.readAllBytes(extracted);
        assertTrue(extracted.getFileName().toString().matches("dralerix-game-[0-9a-f]{64}\\.jar"), extracted.toString());
        assertEquals(bundle, extracted.getParent());
        assertFalse(Files.exists(older));

        Files.setLastModifiedTime(extracted, FileTime.fromMillis(1_000));
        assertEquals(extracted, EmbeddedGamePayload.materialize(game, payload));
        assertEquals(1_000, Files.getLastModifiedTime(extracted).toMillis());
        assertThrows(IOException.class, () -> EmbeddedGamePayload.materialize(game, new byte[] {'N', 'O', 'P', 'E'}));
    }

    @Test
    void onlyAnotherLightloadJarCountsAsExternal() throws Exception {
        assertFalse(EmbeddedGamePayload.hasExternalGameJar(game));
        TestSupport.jar(game.resolve("mods/other.jar"), Map.of("META-INF/mods.toml", "[[mods]]\nmodId = \"other\"\n".getBytes()));
        assertFalse(EmbeddedGamePayload.hasExternalGameJar(game));

        // The same lightload jar is external to this copy of the code, and the own jar of a copy loaded from it.
        Map<String, byte[]> entries = new HashMap<>(Map.of("META-INF/mods.toml", LIGHTLOAD));
        for (Class<?> type : new Class<?>[] {EmbeddedGamePayload.class, DralerixEarlyModLocator.class}) {
            entries.put(type.getName().replace('.', '/') + ".class", TestSupport.classBytes(type.getName()));
        }
        Path own = TestSupport.jar(game.resolve("mods/dralerix.jar"), entries);
        assertTrue(EmbeddedGamePayload.hasExternalGameJar(game));
        URL stubs = AbstractJarFileModLocator.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {own.toUri().toURL(), stubs}, ClassLoader.getPlatformClassLoader())) {
            Method check = loader.loadClass(EmbeddedGamePayload.class.getName()).getDeclaredMethod("hasExternalGameJar", Path.class);
            check.setAccessible(true);
            assertEquals(false, check.invoke(null, game));
        }
    }

    @Test
    void gameDirectoryIsTheWorkingDirectoryWithModsElseGameDirArgument() throws IOException {
        String directory = System.getProperty("user.dir");
        String command = System.getProperty("sun.java.command");
        try {
            System.setProperty("user.dir", game.toString());
            System.setProperty("sun.java.command", "forge.jar --gameDir " + game.resolve("elsewhere") + " --username x");
            assertEquals(game.resolve("elsewhere"), RuntimeAgentBootstrap.resolveGameDirectory());
            Files.createDirectories(game.resolve("mods"));
            assertEquals(game, RuntimeAgentBootstrap.resolveGameDirectory());
        } finally {
            System.setProperty("user.dir", directory);
            System.setProperty("sun.java.command", command);
        }
    }
}

package com.dralerix.bootstrap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.jar.JarFile;

final class EmbeddedGamePayload {
    static final String ENTRY = "META-INF/dralerix/dralerix-game.jar";

    private static final String FILE_PREFIX = "dralerix-game-";
    private static final String FILE_SUFFIX = ".jar";

    private EmbeddedGamePayload() {
    }

    static Path materialize(Path gameDirectory) throws IOException {
        byte[] payload;
        try (var input = DralerixEarlyModLocator.class.getClassLoader().getResourceAsStream(ENTRY)) {
            if (input == null) {
                throw new IOException("Missing bundled entry " + ENTRY);
            }
            payload = input.readAllBytes();
        }
        return materialize(gameDirectory, payload);
    }

    static Path materialize(Path gameDirectory, byte[] payload) throws IOException {
        if (payload.length < 4 || payload[0] != 'P' || payload[1] != 'K') {
            throw new IOException("Bundled GAME payload is not a JAR");
        }

        var digest = sha256(payload);
        var directory = gameDirectory.resolve("cache").resolve("dralerix").resolve("bundle");
        var target = directory.resolve(FILE_PREFIX + digest + FILE_SUFFIX);

        Files.createDirectories(directory);
        if (!matches(target, payload.length, digest)) {
            var temporary = directory.resolve(target.getFileName() + "." + ProcessHandle.current().pid() + ".tmp");
            try {
                Files.write(temporary, payload);
                move(temporary, target);
            } finally {
                Files.deleteIfExists(temporary);
            }
            if (!matches(target, payload.length, digest)) {
                Files.deleteIfExists(target);
                throw new IOException("Extracted GAME payload failed verification");
            }
        }

        removeStalePayloads(directory, target);
        return target;
    }

    static boolean hasExternalGameJar(Path gameDirectory) {
        var mods = gameDirectory.resolve("mods");
        if (!Files.isDirectory(mods)) {
            return false;
        }

        var ownJar = codeSource();
        try (var stream = Files.list(mods)) {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(path -> ownJar == null || !sameFile(path, ownJar))
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .anyMatch(EmbeddedGamePayload::isDralerixGameJar);
        } catch (IOException ignored) {
            return false;
        }
    }

    private static boolean isDralerixGameJar(Path path) {
        try (var jar = new JarFile(path.toFile(), false)) {
            var mods = jar.getJarEntry("META-INF/mods.toml");
            if (mods == null) {
                return false;
            }

            try (var input = jar.getInputStream(mods)) {
                var content = new String(input.readAllBytes(), StandardCharsets.UTF_8);
                return content.matches("(?s).*\\bmodId\\s*=\\s*[\"']lightload[\"'].*");
            }
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    private static Path codeSource() {
        try {
            var uri = DralerixEarlyModLocator.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            return Path.of(uri).toAbsolutePath().normalize();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static boolean sameFile(Path first, Path second) {
        try {
            return Files.isSameFile(first, second);
        } catch (IOException ignored) {
            return first.toAbsolutePath().normalize().equals(second);
        }
    }

    private static boolean matches(Path path, int expectedLength, String expectedDigest) {
        try {
            return Files.isRegularFile(path)
                    && Files.size(path) == expectedLength
                    && expectedDigest.equals(sha256(Files.readAllBytes(path)));
        } catch (IOException ignored) {
            return false;
        }
    }

    private static void removeStalePayloads(Path directory, Path current) {
        try (var stream = Files.list(directory)) {
            stream
                    .filter(Files::isRegularFile)
                    .filter(path -> !path.equals(current))
                    .filter(path -> {
                        var name = path.getFileName().toString();
                        return name.startsWith(FILE_PREFIX) && name.endsWith(FILE_SUFFIX);
                    })
                    .forEach(path -> {
                        try {
                            Files.deleteIfExists(path);
                        } catch (IOException ignored) {
                            // Stale payloads that cannot be deleted are left in place.
                        }
                    });
        } catch (IOException ignored) {
            // Cleanup must not prevent the current payload from loading.
        }
    }

    private static void move(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }
}

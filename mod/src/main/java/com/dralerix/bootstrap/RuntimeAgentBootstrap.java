package com.dralerix.bootstrap;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

public final class RuntimeAgentBootstrap {
    private static final AtomicBoolean STARTED = new AtomicBoolean();

    private RuntimeAgentBootstrap() {
    }

    public static void install() {
        install("runtime");
    }

    public static void installEarly() {
        install("early");
    }

    private static void install(String mode) {
        if (!STARTED.compareAndSet(false, true)
                || Boolean.getBoolean("dralerix.disable")
                || Boolean.getBoolean("dralerix.runtimeAgent.disable")
                || Boolean.getBoolean("dralerix.agent.active")) {
            return;
        }

        try {
            var gameDirectory = resolveGameDirectory();
            if (!enabled(gameDirectory)) {
                System.setProperty("dralerix.runtimeAgent.status", "disabled");
                return;
            }
            var agentJar = resolveAgentJar(gameDirectory);
            if (agentJar == null) {
                System.setProperty("dralerix.runtimeAgent.status", "agent-jar-not-found");
                return;
            }

            var java = Path.of(System.getProperty("java.home"), "bin",
                    System.getProperty("os.name", "").startsWith("Windows") ? "java.exe" : "java");
            if (!Files.isRegularFile(java)) {
                return;
            }

            var options = "mode=" + mode
                    + ";gameDir64=" + encodeOption(gameDirectory)
                    + ";agentJar64=" + encodeOption(agentJar);

            var process = new ProcessBuilder(java.toString(),
                    "--add-modules", "jdk.attach",
                    "-cp", agentJar.toString(),
                    AgentAttacher.class.getName(),
                    Long.toString(ProcessHandle.current().pid()),
                    agentJar.toString(),
                    options)
                    .redirectErrorStream(true)
                    .start();

            var completed = process.waitFor(Duration.ofSeconds(8).toMillis(), TimeUnit.MILLISECONDS);
            if (!completed) {
                process.destroy();
                process.waitFor(1, TimeUnit.SECONDS);
                if (process.isAlive()) {
                    process.destroyForcibly().waitFor(1, TimeUnit.SECONDS);
                }
            }
            String output;
            try (var input = process.getInputStream()) {
                output = new String(input.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            if (!completed) {
                System.setProperty("dralerix.runtimeAgent.status", "timeout");
                System.err.println("[Dralerix] Runtime agent attach timed out");
                return;
            }

            if (process.exitValue() != 0) {
                System.setProperty("dralerix.runtimeAgent.status", "attach-failed");
                System.err.println("[Dralerix] Runtime agent attach failed: " + output);
                return;
            }
            if (Boolean.getBoolean("dralerix.runtimeAgent.active")) {
                var status = System.getProperty("dralerix.runtimeAgent.status", "active");
                System.out.println("[Dralerix] Runtime transformer patch active: " + status);
            } else {
                var status = System.getProperty("dralerix.runtimeAgent.status");
                if (status == null || status.isBlank()) {
                    status = "attach-inactive";
                    System.setProperty("dralerix.runtimeAgent.status", status);
                }
                var detail = System.getProperty("dralerix.runtimeAgent.detail", output);
                System.err.println("[Dralerix] Runtime agent returned without activating the patch: "
                        + status + (detail.isBlank() ? "" : " (" + detail + ")"));
            }
        } catch (Throwable throwable) {
            System.setProperty("dralerix.runtimeAgent.status", "unavailable");
            System.err.println("[Dralerix] Runtime transformer patch unavailable; using Forge defaults: " + throwable);
        }
    }

    private static boolean enabled(Path gameDirectory) {
        var properties = new Properties();
        var config = gameDirectory.resolve("config").resolve("dralerix.properties");
        if (Files.isRegularFile(config)) {
            try (var input = Files.newInputStream(config)) {
                properties.load(input);
            } catch (Exception ignored) {
                // An unreadable config falls back to the defaults below.
            }
        }

        if (System.getProperty("dralerix.runtimePatch.mixinTargetIndex.enabled") == null) {
            System.setProperty("dralerix.runtimePatch.mixinTargetIndex.enabled",
                    properties.getProperty("mixinTargetIndex", "true"));
        }
        if (System.getProperty("dralerix.runtimePatch.oculusPath.enabled") == null) {
            System.setProperty("dralerix.runtimePatch.oculusPath.enabled",
                    properties.getProperty("oculusPathValidationPatch", "true"));
        }

        return Boolean.parseBoolean(properties.getProperty("enabled", "true"))
                && Boolean.parseBoolean(properties.getProperty("runtimeTransformerPatches", "true"));
    }

    private static String encodeOption(Path value) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Path resolveAgentJar(Path gameDirectory) {
        try {
            var location = RuntimeAgentBootstrap.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            var path = Path.of(location).toAbsolutePath().normalize();
            if (isAgentJar(path)) {
                return path;
            }
        } catch (Exception ignored) {
            // Fall through to scanning the mods directory below.
        }

        var mods = gameDirectory.resolve("mods");
        if (!Files.isDirectory(mods)) {
            return null;
        }
        try (var stream = Files.list(mods)) {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(path -> {
                        var name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                        return name.contains("dralerix") && name.endsWith(".jar");
                    })
                    .filter(RuntimeAgentBootstrap::isAgentJar)
                    .findFirst()
                    .orElse(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static boolean isAgentJar(Path path) {
        if (!Files.isRegularFile(path)) {
            return false;
        }

        try (var jar = new JarFile(path.toFile(), false)) {
            return jar.getJarEntry("com/dralerix/agent/DralerixAgent.class") != null
                    && jar.getManifest() != null
                    && "com.dralerix.agent.DralerixAgent".equals(
                    jar.getManifest().getMainAttributes().getValue("Agent-Class"));
        } catch (Exception ignored) {
            return false;
        }
    }

    static Path resolveGameDirectory() {
        var workingDirectory = Path.of(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
        var command = System.getProperty("sun.java.command", "");
        if (Files.isDirectory(workingDirectory.resolve("mods"))) {
            return workingDirectory;
        }
        var matcher = Pattern.compile("(?:^|\\s)--gameDir\\s+(.+?)(?=\\s+--[A-Za-z]|$)").matcher(command);
        if (matcher.find()) {
            var value = matcher.group(1).replace("\"", "").trim();
            return Path.of(value).toAbsolutePath().normalize();
        }
        return workingDirectory;
    }
}

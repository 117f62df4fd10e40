package com.dralerix.bootstrap;

import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.moddiscovery.AbstractJarFileModLocator;

public final class DralerixEarlyModLocator extends AbstractJarFileModLocator {
    @Override
    public Stream<Path> scanCandidates() {
        try {
            var gameDirectory = RuntimeAgentBootstrap.resolveGameDirectory();
            if (EmbeddedGamePayload.hasExternalGameJar(gameDirectory)) {
                System.setProperty("dralerix.bundle.payload", "external");
                return Stream.empty();
            }

            var extracted = EmbeddedGamePayload.materialize(gameDirectory);
            System.setProperty("dralerix.bundle.payload", "embedded");
            return Stream.of(extracted);
        } catch (Throwable throwable) {
            System.setProperty("dralerix.bundle.payload", "failed");
            System.setProperty("dralerix.bundle.payloadError",
                    throwable.getClass().getName()
                            + (throwable.getMessage() == null ? "" : ": " + throwable.getMessage()));
            System.err.println("[Dralerix] Embedded GAME payload unavailable: " + throwable);
            return Stream.empty();
        }
    }

    @Override
    public String name() {
        return "dralerix early bootstrap";
    }

    @Override
    public void initArguments(Map<String, ?> arguments) {
        RuntimeAgentBootstrap.installEarly();
    }
}

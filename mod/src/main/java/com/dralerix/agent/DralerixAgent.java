package com.dralerix.agent;

import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Java agent that RuntimeAgentBootstrap attaches: installs the runtime patches and their caches. */
public final class DralerixAgent {
    private static final Set<String> TARGETS = Stream.of(
            RuntimePatchTransformer.ACCESS_TRANSFORMER_LIST,
            RuntimePatchTransformer.MIXIN_BYTECODE,
            RuntimePatchTransformer.MIXIN_PROCESSOR,
            RuntimePatchTransformer.RESOURCE_LOCATION,
            RuntimePatchTransformer.MOD_JAR_METADATA,
            RuntimePatchTransformer.JDK_MODULE_RESOLVER,
            RuntimePatchTransformer.MODULE_CLASS_LOADER,
            RuntimePatchTransformer.OBJECT_HOLDER_REGISTRY,
            RuntimePatchTransformer.JAR_IN_JAR_LOCATOR)
        .map(name -> name.replace('/', '.'))
        .collect(Collectors.toUnmodifiableSet());

    private DralerixAgent() {
    }

    public static void agentmain(String options, Instrumentation instrumentation) {
        try {
            Map<String, String> values = new HashMap<>();
            for (String option : options.split(";")) {
                int separator = option.indexOf('=');
                values.put(option.substring(0, separator), option.substring(separator + 1));
            }
            if (DralerixAgent.class.getClassLoader() != null) {
                // The patched classes resolve the hooks from the bootstrap loader: carry on in that copy.
                instrumentation.appendToBootstrapClassLoaderSearch(new JarFile(decode(values.get("agentJar64"))));
                Class.forName(DralerixAgent.class.getName(), true, null)
                    .getMethod("agentmain", String.class, Instrumentation.class)
                    .invoke(null, options, instrumentation);
                return;
            }
            System.setProperty("dralerix.agent.active", "true");
            Path gameDirectory = Path.of(decode(values.get("gameDir64")));
            Path cache = gameDirectory.resolve("cache").resolve("dralerix");
            EarlyJarInJarHooks.configure(cache.resolve("jarjar-index.bin"), 4, true);
            RuntimeTransformationHooks.configureClassByteCache(cache.resolve("class-bytes"));
            RuntimeTransformationHooks.configureModulePackageCache(cache.resolve("module-packages.bin"));
            if ("runtime".equals(values.get("mode"))) {
                RuntimeTransformationHooks.activateRuntimeClassByteCache(gameDirectory);
            }
            Runtime.getRuntime().addShutdownHook(
                new Thread(RuntimeTransformationHooks::finishClassByteCache, "Dralerix-Class-Archive"));

            instrumentation.addTransformer(new RuntimePatchTransformer(instrumentation), true);
            Class<?>[] loaded = Arrays.stream(instrumentation.getAllLoadedClasses())
                .filter(type -> TARGETS.contains(type.getName()) && instrumentation.isModifiableClass(type))
                .toArray(Class<?>[]::new);
            if (loaded.length > 0) {
                instrumentation.retransformClasses(loaded);
            }
            System.setProperty("dralerix.runtimeAgent.active", "true");
        } catch (Throwable throwable) {
            System.setProperty("dralerix.runtimeAgent.status", "agent-failed");
            System.setProperty("dralerix.runtimeAgent.detail", throwable.toString());
        }
    }

    private static String decode(String value) {
        return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
    }
}

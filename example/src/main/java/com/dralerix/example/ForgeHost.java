package com.dralerix.example;

import cpw.mods.cl.ModuleClassLoader;
import cpw.mods.jarhandling.SecureJar;
import java.io.IOException;
import java.io.InputStream;
import java.lang.module.Configuration;
import java.lang.module.ModuleDescriptor;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReader;
import java.lang.module.ModuleReference;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.accesstransformer.parser.AccessTransformerList;
import net.minecraftforge.fml.loading.moddiscovery.AbstractJarFileModLocator;
import net.minecraftforge.fml.loading.moddiscovery.JarInJarDependencyLocator;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.fml.loading.moddiscovery.ModJarMetadata;
import net.minecraftforge.forgespi.locating.IModFile;
import net.minecraftforge.forgespi.locating.IModLocator;
import net.minecraftforge.registries.GameData;
import net.minecraftforge.registries.ObjectHolder;
import net.minecraftforge.registries.ObjectHolderRegistry;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.throwables.IllegalClassLoadError;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.util.Bytecode;

/**
 * Example host: does FML's part on {@code <game>/mods/} and no more, so that the mod's locator, agent and
 * patches run as in Forge. The host classes it calls are the stand-ins in stubs/; Mixin is the real one, given
 * its service by {@link HostMixinService}.
 */
public final class ForgeHost {
    private static final String LOCATOR_SERVICE = "META-INF/services/" + IModLocator.class.getName();

    private ForgeHost() {
    }

    public static void main(String[] arguments) throws Exception {
        List<String> options = List.of(arguments);
        int gameDirectory = options.indexOf("--gameDir");
        Path game = Path.of(gameDirectory < 0 ? "." : options.get(gameDirectory + 1)).toAbsolutePath().normalize();
        List<Path> locatorJars = new ArrayList<>();
        List<Path> modJars = new ArrayList<>();
        try (Stream<Path> files = Files.list(game.resolve("mods"))) {
            for (Path jar : files.filter(path -> path.toString().endsWith(".jar")).sorted().toList()) {
                try (JarFile file = new JarFile(jar.toFile())) {
                    (file.getEntry(LOCATOR_SERVICE) != null ? locatorJars : modJars).add(jar);
                }
            }
        }

        // 1. The locator services of mods/, in a module layer and class loader of their own, as FML's service layer.
        ModuleFinder locatorFinder = ModuleFinder.of(locatorJars.toArray(Path[]::new));
        Configuration serviceConfiguration = ModuleLayer.boot().configuration().resolveAndBind(locatorFinder,
            ModuleFinder.of(), locatorFinder.findAll().stream().map(module -> module.descriptor().name()).toList());
        ModuleLayer services = ModuleLayer.boot().defineModulesWithOneLoader(serviceConfiguration, ForgeHost.class.getClassLoader());
        for (IModLocator locator : ServiceLoader.load(services, IModLocator.class)) {
            if (options.contains("--runtime")) {
                locator.getClass().getClassLoader().loadClass("com.dralerix.bootstrap.RuntimeAgentBootstrap")
                    .getMethod("install").invoke(null);
            } else {
                locator.initArguments(Map.of());
            }
            if (locator instanceof AbstractJarFileModLocator jarLocator) {
                jarLocator.scanCandidates().forEach(candidate -> {
                    System.out.println("[1] " + locator.name() + " candidate: " + game.relativize(candidate));
                    modJars.add(candidate);
                });
            }
        }

        // 2. Jar-in-Jar selection over the mod files.
        List<IModFile> modFiles = new ArrayList<>();
        modJars.forEach(jar -> modFiles.add(new ModFile(new SecureJar(jar))));
        new JarInJarDependencyLocator().scanMods(modFiles)
            .forEach(file -> System.out.println("[2] Jar-in-Jar selected: " + file.getFileName()));

        // 3. The game module layer: descriptors, the JDK's resolver, and every class through ModuleClassLoader.
        Map<String, ModuleReference> references = new LinkedHashMap<>();
        for (IModFile file : modFiles) {
            // Mods here carry no module version of their own.
            ModuleDescriptor descriptor = new ModJarMetadata(file.getSecureJar(), moduleName(file), "0").descriptor();
            references.put(descriptor.name(), reference(descriptor, file.getFilePath()));
        }
        ModuleFinder finder = new ModuleFinder() {
            @Override
            public Optional<ModuleReference> find(String name) {
                return Optional.ofNullable(references.get(name));
            }

            @Override
            public Set<ModuleReference> findAll() {
                return Set.copyOf(references.values());
            }
        };
        Configuration configuration = Configuration.resolve(finder, List.of(ModuleLayer.boot().configuration()),
            ModuleFinder.of(), references.keySet());
        ClassLoader loader = new ModuleClassLoader("game", configuration, ForgeHost.class.getClassLoader()) {
            @Override
            protected byte[] maybeTransformClassBytes(byte[] bytes, String name, String context) {
                byte[] transformed = ((HostMixinService) MixinService.getService()).transformer().transformClassBytes(name, name, bytes);
                if (transformed != bytes) System.out.println("[3] Mixin changed " + name);
                return transformed;
            }
        };
        ModuleLayer.defineModules(configuration, List.of(ModuleLayer.boot()), name -> loader);
        // Mixin, with this host's service, and the Mixin configs that the mod files' manifests name, as FML adds them.
        HostMixinService.gameLoader = loader;
        MixinBootstrap.init();
        for (IModFile file : modFiles) {
            try (JarFile jar = new JarFile(file.getFilePath().toFile())) {
                String configs = jar.getManifest() == null ? null : jar.getManifest().getMainAttributes().getValue("MixinConfigs");
                if (configs != null) Stream.of(configs.split(",")).map(String::trim).forEach(Mixins::addConfiguration);
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        List<byte[]> classFiles = new ArrayList<>();
        for (ModuleReference reference : references.values()) {
            try (ModuleReader reader = reference.open()) {
                for (String entry : reader.list().filter(name -> name.endsWith(".class") && !name.endsWith("module-info.class")).toList()) {
                    String className = entry.substring(0, entry.length() - 6).replace('/', '.');
                    try {
                        classes.add(Class.forName(className, false, loader));
                    } catch (IllegalClassLoadError refused) {
                        System.out.println("[3] Mixin refused " + className + ": " + refused.getMessage());
                    }
                    try (InputStream input = reader.open(entry).orElseThrow()) {
                        classFiles.add(input.readAllBytes());
                    }
                }
            }
        }
        System.out.println("[3] Game layer: " + references.size() + " modules, " + classes.size() + " classes");

        // 4. Access transformers of the mods, asked for each loaded class.
        AccessTransformerList accessTransformers = new AccessTransformerList();
        for (IModFile file : modFiles) {
            try (var jar = FileSystems.newFileSystem(file.getFilePath())) {
                Path config = jar.getPath("META-INF", "accesstransformer.cfg");
                if (Files.isRegularFile(config)) accessTransformers.loadFromPath(config, file.getFileName());
            }
        }
        for (Class<?> type : classes) {
            if (accessTransformers.containsClassTarget(Type.getType(type))) {
                System.out.println("[4] Access transformers of " + type.getName() + ": "
                    + accessTransformers.getTransformersForTarget(Type.getType(type)));
            }
        }

        // 5. Object holders, applied once per registry.
        classes.forEach(ObjectHolderRegistry::findObjectHolders);
        GameData.applyObjectHolders();
        for (Class<?> type : classes) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(ObjectHolder.class) && field.trySetAccessible()) {
                    Object value = field.get(null);
                    System.out.println("[5] Object holder " + type.getName() + "." + field.getName()
                        + (value == null ? " not filled" : " filled: " + value));
                }
            }
        }

        // 6. Resource paths under assets/<namespace>/.
        for (IModFile file : modFiles) {
            try (var jar = FileSystems.newFileSystem(file.getFilePath())) {
                Path assets = jar.getPath("assets");
                if (!Files.isDirectory(assets)) continue;
                try (Stream<Path> paths = Files.walk(assets)) {
                    paths.filter(Files::isRegularFile).map(assets::relativize).filter(path -> path.getNameCount() > 1)
                        .map(path -> path.subpath(1, path.getNameCount()).toString())
                        .filter(path -> !ResourceLocation.isValidPath(path))
                        .forEach(path -> System.out.println("[6] Invalid resource path in " + file.getFileName() + ": " + path));
                }
            }
        }

        // 7. Mixin's opcode names over the loaded classes.
        Map<String, Integer> opcodes = new TreeMap<>();
        for (byte[] bytes : classFiles) {
            ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, 0);
            for (MethodNode method : node.methods) {
                for (AbstractInsnNode instruction : method.instructions) {
                    if (instruction.getOpcode() >= 0) opcodes.merge(Bytecode.getOpcodeName(instruction.getOpcode()), 1, Integer::sum);
                }
            }
        }
        System.out.println("[7] Mixin opcode names: " + opcodes);

        // 8. What the patches report; the module package index is written 750 ms after its last change.
        System.getProperties().stringPropertyNames().stream().filter(name -> name.startsWith("dralerix.")).sorted()
            .forEach(name -> System.out.println(name + "=" + System.getProperty(name)));
        Thread.sleep(1_500);
    }

    private static String moduleName(IModFile file) {
        String name = file.getFileName().replaceAll("\\.jar$", "").replaceAll("[^A-Za-z0-9]+", ".");
        return name.replaceAll("(^|\\.)(\\d)", "$1_$2");
    }

    private static ModuleReference reference(ModuleDescriptor descriptor, Path path) {
        return new ModuleReference(descriptor, path.toUri()) {
            @Override
            public ModuleReader open() throws IOException {
                JarFile jar = new JarFile(path.toFile());
                return new ModuleReader() {
                    @Override
                    public Optional<URI> find(String name) {
                        return Optional.ofNullable(jar.getJarEntry(name)).map(entry -> URI.create("jar:" + path.toUri() + "!/" + name));
                    }

                    @Override
                    public Optional<InputStream> open(String name) throws IOException {
                        JarEntry entry = jar.getJarEntry(name);
                        return entry == null ? Optional.empty() : Optional.of(jar.getInputStream(entry));
                    }

                    @Override
                    public Stream<String> list() {
                        return jar.stream().map(JarEntry::getName);
                    }

                    @Override
                    public void close() throws IOException {
                        jar.close();
                    }
                };
            }
        };
    }
}

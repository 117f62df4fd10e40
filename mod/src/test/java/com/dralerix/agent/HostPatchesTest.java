package com.dralerix.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dralerix.bootstrap.RuntimeAgentBootstrap;
import com.dralerix.shadow.asm.ClassReader;
import com.dralerix.shadow.asm.ClassWriter;
import com.dralerix.shadow.asm.tree.ClassNode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.accesstransformer.parser.AccessTransformerList;
import net.minecraftforge.registries.GameData;
import net.minecraftforge.registries.ObjectHolder;
import net.minecraftforge.registries.ObjectHolderRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.Type;
import org.spongepowered.asm.util.Bytecode;

/** The patched host classes, called as the host calls them, against the host's own answers. */
public class HostPatchesTest {
    public static List<Path> accessTransformerFiles;

    @TempDir
    Path directory;

    @Test
    void accessTransformerIndexAnswersAsAPlainScanAndFollowsReloads() throws Exception {
        accessTransformerFiles = List.of(
                Files.writeString(directory.resolve("first.cfg"), "public a.A f # field\npublic a.A m()V\nprivate b.B\n"),
                Files.writeString(directory.resolve("second.cfg"), "protected a.A f\n"));
        assertEquals(new AccessTargets().call(), TestSupport.patched(AccessTargets.class, AccessTransformerList.class.getName()));
        assertEquals("true", System.getProperty("dralerix.runtimePatch.invoked"));
        assertEquals("access-transformer-indexed", System.getProperty("dralerix.runtimeAgent.status"));
    }

    @Test
    void mixinOpcodeNamesAsMixinGivesThem() throws Exception {
        List<String> names = TestSupport.patched(OpcodeNames.class, Bytecode.class.getName());
        assertEquals("cached", System.getProperty("dralerix.runtimePatch.mixinOpcode"));
        assertEquals(new OpcodeNames().call(), names);
        assertEquals(List.of("UNKNOWN", "0", "ALOAD"), List.of(names.get(0), names.get(2), names.get(27)));
    }

    @Test
    void mixinTargetIndexFindsPackageOwnersAndTargetsOrFallsBack() throws Exception {
        Config shallow = new Config("a.mixin.", Set.of("t.One"));
        Config deep = new Config("a.mixin.deep.", Set.of("t.One", "t.Two"));
        List<Config> configs = List.of(shallow, deep);
        assertEquals(List.of(deep), list(RuntimeTransformationHooks.packageConfigIterator(configs, "a.mixin.deep.Foo")));
        assertEquals(List.of(shallow), list(RuntimeTransformationHooks.packageConfigIterator(configs, "a.mixin.Foo")));
        assertEquals(List.of(), list(RuntimeTransformationHooks.packageConfigIterator(configs, "b.Foo")));
        assertEquals(configs, list(RuntimeTransformationHooks.targetConfigIterator(configs, "t.One")));
        assertEquals(List.of(deep), list(RuntimeTransformationHooks.targetConfigIterator(configs, "t.Two")));

        List<Config> unindexable = List.of(shallow, new Config("c.", List.of("t.Two")));
        assertEquals(unindexable, list(RuntimeTransformationHooks.targetConfigIterator(unindexable, "t.Three")));
        assertEquals("fallback", System.getProperty("dralerix.runtimePatch.mixinTargets"));
        TestSupport.transform(RuntimePatchTransformer.MIXIN_PROCESSOR,
                TestSupport.classBytes(RuntimePatchTransformer.MIXIN_PROCESSOR.replace('/', '.')));
        assertEquals("indexed", System.getProperty("dralerix.runtimePatch.mixinTargets"));
    }

    @Test
    void oculusPathCheckKeepsTheMixinsRulesAndNeedsBothHandlers() throws Exception {
        assertEquals(List.of(true, true, false, false, false, true, false),
                TestSupport.patched(OculusPaths.class, ResourceLocation.class.getName()));
        assertEquals("zero-allocation", System.getProperty("dralerix.runtimePatch.oculusPath"));

        TestSupport.transform(RuntimePatchTransformer.RESOURCE_LOCATION, TestSupport.classBytes(HostPatchesTest.class.getName()));
        assertEquals("not-present", System.getProperty("dralerix.runtimePatch.oculusPath"));
        ClassNode node = new ClassNode();
        new ClassReader(TestSupport.classBytes(ResourceLocation.class.getName())).accept(node, 0);
        node.methods.removeIf(method -> method.name.equals("isValidPath"));
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        TestSupport.transform(RuntimePatchTransformer.RESOURCE_LOCATION, writer.toByteArray());
        assertEquals("unsupported", System.getProperty("dralerix.runtimePatch.oculusPath"));
    }

    @Test
    void objectHoldersRunPerRegistryAndFailuresAreThrownOnceAtTheEnd() throws Exception {
        assertEquals("air=minecraft:item/minecraft:air stone=null counted=2 candidates=2/4 | counted=3 suppressed=1",
                TestSupport.patched(Holders.class, "net.minecraftforge.registries."));
        assertEquals("indexed", System.getProperty("dralerix.runtimePatch.objectHolders"));
    }

    @Test
    void settingsLeaveTheMixinAndOculusClassesAlone() throws Exception {
        Files.createDirectories(directory.resolve("mods"));
        Files.writeString(Files.createDirectories(directory.resolve("config")).resolve("dralerix.properties"),
                "runtimeTransformerPatches=false\nmixinTargetIndex=false\noculusPathValidationPatch=false\n");
        String workingDirectory = System.getProperty("user.dir");
        try {
            System.setProperty("user.dir", directory.toString());
            RuntimeAgentBootstrap.installEarly();
            assertEquals("disabled", System.getProperty("dralerix.runtimeAgent.status"));
            for (String name : List.of(RuntimePatchTransformer.MIXIN_PROCESSOR, RuntimePatchTransformer.RESOURCE_LOCATION)) {
                assertNull(new RuntimePatchTransformer(null).transform(null, null, name, null, null,
                        TestSupport.classBytes(name.replace('/', '.'))), name);
            }
        } finally {
            System.setProperty("user.dir", workingDirectory);
            System.clearProperty("dralerix.runtimePatch.mixinTargetIndex.enabled");
            System.clearProperty("dralerix.runtimePatch.oculusPath.enabled");
        }
    }

    private static List<Object> list(Iterator<?> iterator) {
        List<Object> values = new ArrayList<>();
        iterator.forEachRemaining(values::add);
        return values;
    }

    record Config(String getMixinPackage, Object getTargetsSet) {
    }

    public static final class AccessTargets implements Callable<List<Object>> {
        @Override
        public List<Object> call() throws Exception {
            AccessTransformerList list = new AccessTransformerList();
            List<Object> answers = new ArrayList<>();
            for (Path file : accessTransformerFiles) {
                list.loadFromPath(file, file.getFileName().toString());
                for (String name : List.of("a/A", "b/B", "c/C")) {
                    answers.add(list.containsClassTarget(Type.getObjectType(name)));
                    answers.add(list.getTransformersForTarget(Type.getObjectType(name)));
                }
            }
            return answers;
        }
    }

    public static final class OpcodeNames implements Callable<List<String>> {
        @Override
        public List<String> call() {
            List<String> names = new ArrayList<>();
            for (int opcode = -2; opcode < 256; opcode++) names.add(Bytecode.getOpcodeName(opcode));
            return names;
        }
    }

    public static final class OculusPaths implements Callable<List<Boolean>> {
        @Override
        public List<Boolean> call() {
            return List.of(ResourceLocation.isValidPath("textures/gem_1-b.png"), ResourceLocation.isValidPath("ABC/xyz.09"),
                    ResourceLocation.isValidPath("a b"), ResourceLocation.isValidPath("\u00e9"), ResourceLocation.isValidPath("DUMMY"),
                    ResourceLocation.validPathChar('Z'), ResourceLocation.validPathChar(':'));
        }
    }

    public static final class Holders implements Callable<String> {
        @ObjectHolder(registryName = "minecraft:item", value = "minecraft:air")
        public static Object air;
        @ObjectHolder(registryName = "minecraft:block", value = "minecraft:stone")
        public static Object stone;
        @ObjectHolder(registryName = "minecraft:block", value = "minecraft:dirt")
        public static Object dirt;
        static int counted;

        @Override
        public String call() {
            ObjectHolderRegistry.findObjectHolders(Holders.class);
            ObjectHolderRegistry.addHandler(filter -> counted++);
            GameData.applyObjectHolders();
            String applied = "air=" + air + " stone=" + stone + " counted=" + counted + " candidates="
                    + System.getProperty("dralerix.runtimePatch.objectHolderCandidates") + "/"
                    + System.getProperty("dralerix.runtimePatch.objectHolderTotal");
            ObjectHolderRegistry.addHandler(filter -> {
                throw new IllegalStateException("broken holder");
            });
            try {
                ObjectHolderRegistry.applyObjectHolders(name -> true);
                return applied + " | no failure";
            } catch (RuntimeException failure) {
                return applied + " | counted=" + counted + " suppressed=" + failure.getSuppressed().length;
            }
        }
    }
}

/*
 * Rewrites the bytecode of a fixed set of loader, module-system and mixin classes as the JVM loads
 * them, sending chosen method bodies or calls to static methods on the agent's hook classes.
 * transform matches the internal class name and hands the bytes to one rewriter. Each rewriter
 * grants the loaded class's module access to the hooks' module, parses the class with ASM, checks
 * that the expected methods, fields or instruction shapes exist, edits the tree and writes it back
 * with only max stack and locals recomputed. Every rewriter records its outcome in a system
 * property and returns null when the shape differs or anything throws, which leaves the class as
 * it was loaded. The only shared state is the set of module grants already made, so each (module,
 * package) pair is redefined at most once.
 */
package com.dralerix.agent;

import com.dralerix.shadow.asm.ClassReader;
import com.dralerix.shadow.asm.ClassWriter;
import com.dralerix.shadow.asm.Opcodes;
import com.dralerix.shadow.asm.tree.AbstractInsnNode;
import com.dralerix.shadow.asm.tree.ClassNode;
import com.dralerix.shadow.asm.tree.FieldInsnNode;
import com.dralerix.shadow.asm.tree.FrameNode;
import com.dralerix.shadow.asm.tree.InsnList;
import com.dralerix.shadow.asm.tree.InsnNode;
import com.dralerix.shadow.asm.tree.JumpInsnNode;
import com.dralerix.shadow.asm.tree.LabelNode;
import com.dralerix.shadow.asm.tree.LdcInsnNode;
import com.dralerix.shadow.asm.tree.MethodInsnNode;
import com.dralerix.shadow.asm.tree.MethodNode;
import com.dralerix.shadow.asm.tree.TypeInsnNode;
import com.dralerix.shadow.asm.tree.VarInsnNode;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class RuntimePatchTransformer implements ClassFileTransformer {
    /**
     * Internal, slash-separated class names, the form in which transform receives className, so
     * plain equals comparisons select the class to rewrite.
     */
    static final String ACCESS_TRANSFORMER_LIST = "net/minecraftforge/accesstransformer/parser/AccessTransformerList";
    static final String MIXIN_BYTECODE = "org/spongepowered/asm/util/Bytecode";
    static final String MIXIN_PROCESSOR = "org/spongepowered/asm/mixin/transformer/MixinProcessor";
    static final String RESOURCE_LOCATION = "net/minecraft/resources/ResourceLocation";
    static final String MOD_JAR_METADATA = "net/minecraftforge/fml/loading/moddiscovery/ModJarMetadata";
    static final String JDK_MODULE_RESOLVER = "java/lang/module/Resolver";
    static final String MODULE_CLASS_LOADER = "cpw/mods/cl/ModuleClassLoader";
    static final String OBJECT_HOLDER_REGISTRY =
            "net/minecraftforge/registries/ObjectHolderRegistry";
    static final String JAR_IN_JAR_LOCATOR =
            "net/minecraftforge/fml/loading/moddiscovery/JarInJarDependencyLocator";

    /**
     * Internal names of the hook classes that the inserted INVOKESTATIC instructions call; the
     * patched classes resolve them at run time, so they must be resolvable from each patched
     * class.
     */
    private static final String HOOKS = "com/dralerix/agent/RuntimeTransformationHooks";
    private static final String JAR_IN_JAR_HOOKS = "com/dralerix/agent/EarlyJarInJarHooks";
    private static final String TYPE_DESCRIPTOR = "Lcom/dralerix/shadow/asm/Type;";
    private final Instrumentation instrumentation;
    /**
     * Module and package grants already made. It is a concurrent set because the JVM may call
     * transform from several threads, and add returning false is what skips a repeat
     * redefineModule.
     */
    private final Set<ModuleAccess> openedModules = ConcurrentHashMap.newKeySet();

    RuntimePatchTransformer(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    @Override
    public byte[] transform(Module loadingModule, ClassLoader loader, String className,
                            Class<?> beingRedefined, ProtectionDomain domain, byte[] bytes) {
        // Returns null for every other class, which a ClassFileTransformer uses to mean no change.
        // Two patches can be switched off: Boolean.parseBoolean yields true only for "true" in any
        // case, so they default on and any other value, such as "off", disables them.
        if (ACCESS_TRANSFORMER_LIST.equals(className))
            return transformAccessTransformer(loadingModule, bytes);
        if (MIXIN_BYTECODE.equals(className))
            return transformMixinBytecode(loadingModule, bytes);
        if (MIXIN_PROCESSOR.equals(className)
                && Boolean.parseBoolean(System.getProperty("dralerix.runtimePatch.mixinTargetIndex.enabled", "true")))
            return transformMixinProcessor(loadingModule, bytes);
        if (RESOURCE_LOCATION.equals(className)
                && Boolean.parseBoolean(System.getProperty("dralerix.runtimePatch.oculusPath.enabled", "true")))
            return transformOculusResourceLocation(loadingModule, bytes);
        if (MOD_JAR_METADATA.equals(className))
            return transformModJarMetadata(loadingModule, bytes);
        if (JDK_MODULE_RESOLVER.equals(className))
            return transformModuleResolver(loadingModule, bytes);
        if (MODULE_CLASS_LOADER.equals(className))
            return transformModuleClassLoader(loadingModule, bytes);
        if (OBJECT_HOLDER_REGISTRY.equals(className))
            return transformObjectHolderRegistry(loadingModule, bytes);
        if (JAR_IN_JAR_LOCATOR.equals(className))
            return transformJarInJarLocator(loadingModule, bytes);
        return null;
    }

    /**
     * Makes the locator report what loadModFileFrom and scanMods return, and lets scanMods return
     * a value from EarlyJarInJarHooks.tryLoad instead of running its own body.
     */
    private byte[] transformJarInJarLocator(Module loadingModule, byte[] bytes) {
        try {
            openTargetModule(loadingModule, "net.minecraftforge.fml.loading.moddiscovery");
            ClassNode node = new ClassNode(Opcodes.ASM9);
            new ClassReader(bytes).accept(node, 0);
            MethodNode scan = find(node, "scanMods", "(Ljava/lang/Iterable;)Ljava/util/List;");
            MethodNode load = find(node, "loadModFileFrom",
                    "(Lnet/minecraftforge/forgespi/locating/IModFile;Ljava/nio/file/Path;)Ljava/util/Optional;");
            if (scan == null || load == null) {
                System.setProperty("dralerix.runtimePatch.jarInJar", "unsupported");
                return null;
            }

            // The fingerprint is the lower-case hex SHA-256 of the class bytes as received, before
            // any edit. It is set before the rewrite, so it stays set even if a later step throws.
            EarlyJarInJarHooks.setTargetFingerprint(
                    HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
            // Locals 1 and 2 of the instance method loadModFileFrom are its IModFile and Path
            // arguments; for scanMods, local 0 is this and local 1 the Iterable. Recording is
            // added before the prefix below is inserted, so the prefix's own ARETURN is not
            // instrumented and a result from tryLoad is not recorded again.
            recordBeforeReturns(load, 1, 2, "recordLoaded",
                    "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V");
            recordBeforeReturns(scan, 0, 1, "recordResult",
                    "(Ljava/lang/Object;Ljava/lang/Iterable;Ljava/util/List;)V");

            // A cached selection is returned as it is; otherwise the locator scans as before.
            LabelNode scanning = new LabelNode();
            InsnList cached = new InsnList();
            // Stack trace: tryLoad(this, mods) leaves one value; DUP copies it and IFNULL consumes
            // the copy. If it is non-null, it is cast to List and returned. If it is null, control
            // jumps to scanning, where the remaining null is popped and the original body runs
            // with an empty stack.
            cached.add(new VarInsnNode(Opcodes.ALOAD, 0));
            cached.add(new VarInsnNode(Opcodes.ALOAD, 1));
            cached.add(new MethodInsnNode(Opcodes.INVOKESTATIC, JAR_IN_JAR_HOOKS, "tryLoad",
                    "(Ljava/lang/Object;Ljava/lang/Iterable;)Ljava/lang/Object;", false));
            cached.add(new InsnNode(Opcodes.DUP));
            cached.add(new JumpInsnNode(Opcodes.IFNULL, scanning));
            cached.add(new TypeInsnNode(Opcodes.CHECKCAST, "java/util/List"));
            cached.add(new InsnNode(Opcodes.ARETURN));
            cached.add(scanning);
            // Classes are read with flags 0 and written with COMPUTE_MAXS only, so ASM computes no
            // frames and this new jump target needs an explicit one. It declares the method's
            // entry locals plus one Object on the stack, matching tryLoad's return type.
            cached.add(new FrameNode(Opcodes.F_SAME1, 0, null, 1, new Object[] {"java/lang/Object"}));
            cached.add(new InsnNode(Opcodes.POP));
            // insert without a location puts the prefix ahead of every original instruction, so it
            // runs on each call to scanMods.
            scan.instructions.insert(cached);
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            node.accept(writer);
            System.setProperty("dralerix.runtimePatch.jarInJar", "instrumented");
            return writer.toByteArray();
        } catch (Throwable failure) {
            System.setProperty("dralerix.runtimePatch.jarInJar", "failed");
            System.err.println("[Dralerix Agent] Jar-in-Jar cache patch failed: " + failure);
            return null;
        }
    }

    // Before each return: hook(<first local>, <second local>, <the value being returned>).
    private static void recordBeforeReturns(MethodNode method, int first, int second, String hook, String descriptor) {
        // Iterates over a snapshot array, so inserted instructions are not revisited. With
        // returned value r and locals a and b the stack goes: DUP [r r], ALOAD a [r r a], SWAP [r
        // a r], ALOAD b [r a r b], SWAP [r a b r], hook(a, b, r) [r]. The original ARETURN then
        // returns r unchanged, and each ARETURN gets its own copy.
        for (AbstractInsnNode instruction : method.instructions.toArray()) {
            if (instruction.getOpcode() != Opcodes.ARETURN)
                continue;
            InsnList record = new InsnList();
            record.add(new InsnNode(Opcodes.DUP));
            record.add(new VarInsnNode(Opcodes.ALOAD, first));
            record.add(new InsnNode(Opcodes.SWAP));
            record.add(new VarInsnNode(Opcodes.ALOAD, second));
            record.add(new InsnNode(Opcodes.SWAP));
            record.add(new MethodInsnNode(Opcodes.INVOKESTATIC, JAR_IN_JAR_HOOKS, hook, descriptor, false));
            // The inserted code is straight-line and adds no branch targets, so the frames already
            // in the method still describe each label even though ASM does not recompute them.
            method.instructions.insertBefore(instruction, record);
        }
    }

    /**
     * Replaces the whole body of applyObjectHolders with applyIndexedObjectHolders(objectHolders,
     * predicate). The new body treats the method as static: the set is read with GETSTATIC and
     * local 0 is the Predicate argument.
     */
    private byte[] transformObjectHolderRegistry(Module loadingModule, byte[] bytes) {
        try {
            openTargetModule(loadingModule, "net.minecraftforge.registries");
            ClassNode node = new ClassNode(Opcodes.ASM9);
            new ClassReader(bytes).accept(node, 0);
            MethodNode method = find(node, "applyObjectHolders", "(Ljava/util/function/Predicate;)V");
            // Confirms that a field named objectHolders of type Set exists; the name found is then
            // used in the GETSTATIC.
            String holders = node.fields.stream()
                    .filter(field -> "objectHolders".equals(field.name) && "Ljava/util/Set;".equals(field.desc))
                    .map(field -> field.name)
                    .findFirst()
                    .orElse(null);
            if (method == null || holders == null) {
                System.setProperty("dralerix.runtimePatch.objectHolders", "unsupported");
                return null;
            }

            reset(method);
            method.instructions.add(new FieldInsnNode(Opcodes.GETSTATIC, node.name, holders, "Ljava/util/Set;"));
            method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            method.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "applyIndexedObjectHolders",
                    "(Ljava/util/Set;Ljava/util/function/Predicate;)V", false));
            method.instructions.add(new InsnNode(Opcodes.RETURN));
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            node.accept(writer);
            System.setProperty("dralerix.runtimePatch.objectHolders", "instrumented");
            return writer.toByteArray();
        } catch (Throwable failure) {
            System.setProperty("dralerix.runtimePatch.objectHolders", "failed");
            System.err.println("[Dralerix Agent] Object holder index patch failed: " + failure);
            return null;
        }
    }

    /**
     * Replaces getClassBytes with readClassBytes(reader, reference, name), taken from locals 1 to
     * 3 of the instance method, and returns the hook's array directly. No package is opened here;
     * only a reads edge to the hooks' module is added.
     */
    private byte[] transformModuleClassLoader(Module loadingModule, byte[] bytes) {
        try {
            openTargetModule(loadingModule, null);
            ClassNode node = new ClassNode(Opcodes.ASM9);
            new ClassReader(bytes).accept(node, 0);
            MethodNode method = find(node, "getClassBytes",
                    "(Ljava/lang/module/ModuleReader;Ljava/lang/module/ModuleReference;Ljava/lang/String;)[B");
            if (method == null) {
                System.setProperty("dralerix.runtimePatch.classBytes", "unsupported-method");
                return null;
            }

            reset(method);
            method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
            method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 2));
            method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 3));
            method.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "readClassBytes",
                    "(Ljava/lang/module/ModuleReader;Ljava/lang/module/ModuleReference;Ljava/lang/String;)[B",
                    false));
            method.instructions.add(new InsnNode(Opcodes.ARETURN));
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            node.accept(writer);
            System.setProperty("dralerix.runtimePatch.classBytes", "persistent-raw");
            return writer.toByteArray();
        } catch (Throwable failure) {
            System.setProperty("dralerix.runtimePatch.classBytes", "failed");
            System.err.println("[Dralerix Agent] Module class byte reader patch failed: " + failure);
            return null;
        }
    }

    /**
     * Redirects the single getPackages() call inside descriptor() to modulePackages. Calls of any
     * owner match, so the call must be unique; zero or several matches leave the class alone as
     * unsupported-call.
     */
    private byte[] transformModJarMetadata(Module loadingModule, byte[] bytes) {
        try {
            openTargetModule(loadingModule, "net.minecraftforge.fml.loading.moddiscovery");
            ClassNode node = new ClassNode(Opcodes.ASM9);
            new ClassReader(bytes).accept(node, 0);
            MethodNode method = find(node, "descriptor", "()Ljava/lang/module/ModuleDescriptor;");
            if (method == null) {
                System.setProperty("dralerix.runtimePatch.modulePackageIndex", "unsupported-method");
                return null;
            }

            List<MethodInsnNode> calls = Arrays.stream(method.instructions.toArray())
                    .filter(MethodInsnNode.class::isInstance)
                    .map(MethodInsnNode.class::cast)
                    .filter(call -> call.name.equals("getPackages") && call.desc.equals("()Ljava/util/Set;"))
                    .toList();
            if (calls.size() != 1) {
                System.setProperty("dralerix.runtimePatch.modulePackageIndex", "unsupported-call");
                return null;
            }

            MethodInsnNode call = calls.get(0);
            // Before the call the receiver r is on top of the stack. ALOAD 0 pushes this, giving
            // [r this], and the static modulePackages(r, this) takes the instance call's place,
            // leaving a Set where getPackages did.
            method.instructions.insertBefore(call, new VarInsnNode(Opcodes.ALOAD, 0));
            method.instructions.set(call, new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "modulePackages",
                    "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/util/Set;", false));
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            node.accept(writer);
            System.setProperty("dralerix.runtimePatch.modulePackageIndex", "instrumented");
            return writer.toByteArray();
        } catch (Throwable failure) {
            System.setProperty("dralerix.runtimePatch.modulePackageIndex", "failed");
            System.err.println("[Dralerix Agent] Module package cache patch failed: " + failure);
            return null;
        }
    }

    /**
     * Rewrites makeGraph so that the code from the last new ArrayList up to the final return is
     * replaced by one completeTransitiveClosure call, while the load and return of the result
     * stay.
     */
    private byte[] transformModuleResolver(Module loadingModule, byte[] bytes) {
        try {
            openTargetModule(loadingModule, null);
            ClassNode node = new ClassNode(Opcodes.ASM9);
            new ClassReader(bytes).accept(node, 0);
            MethodNode method = find(node, "makeGraph",
                    "(Ljava/lang/module/Configuration;)Ljava/util/Map;");
            if (method == null) {
                System.setProperty("dralerix.runtimePatch.moduleClosure", "unsupported-method");
                return null;
            }

            // reduce keeps the last NEW java/util/ArrayList in instruction order, which becomes
            // the start of the section to drop; it is null when there is none.
            TypeInsnNode graphStart = Arrays.stream(method.instructions.toArray())
                    .filter(TypeInsnNode.class::isInstance)
                    .map(TypeInsnNode.class::cast)
                    .filter(instruction -> instruction.getOpcode() == Opcodes.NEW
                            && "java/util/ArrayList".equals(instruction.desc))
                    .reduce((first, second) -> second)
                    .orElse(null);
            // Opcode -1 marks labels, line numbers and frames, so these loops step back to the
            // last real instruction, which must be ARETURN, and then to the one before it, which
            // must be ALOAD.
            AbstractInsnNode finalInstruction = method.instructions.getLast();
            while (finalInstruction != null && finalInstruction.getOpcode() < 0) {
                finalInstruction = finalInstruction.getPrevious();
            }
            if (finalInstruction == null || finalInstruction.getOpcode() != Opcodes.ARETURN) {
                System.setProperty("dralerix.runtimePatch.moduleClosure", "unsupported-return");
                return null;
            }

            AbstractInsnNode baseGraphLoad = finalInstruction.getPrevious();
            while (baseGraphLoad != null && baseGraphLoad.getOpcode() < 0) {
                baseGraphLoad = baseGraphLoad.getPrevious();
            }
            if (graphStart == null || !(baseGraphLoad instanceof VarInsnNode load)
                    || load.getOpcode() != Opcodes.ALOAD) {
                System.setProperty("dralerix.runtimePatch.moduleClosure", "unsupported-shape");
                return null;
            }

            // The returned local is taken as the base graph and the next slot as the graph. For
            // example, a tail of ALOAD 5; ARETURN gives completeTransitiveClosure(local 5, local
            // 6).
            int baseGraph = load.var;
            int graph = baseGraph + 1;
            InsnList replacement = new InsnList();
            replacement.add(new VarInsnNode(Opcodes.ALOAD, baseGraph));
            replacement.add(new VarInsnNode(Opcodes.ALOAD, graph));
            replacement.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS,
                    "completeTransitiveClosure", "(Ljava/util/Map;Ljava/util/Map;)V", false));
            // The call goes before graphStart, and the removal loop below starts at graphStart, so
            // the call survives. The method's tail then becomes the call, ALOAD baseGraph and
            // ARETURN.
            method.instructions.insertBefore(graphStart, replacement);

            // Drop the original closure computation, keeping the final load and return.
            AbstractInsnNode cursor = graphStart;
            while (cursor != baseGraphLoad) {
                AbstractInsnNode next = cursor.getNext();
                method.instructions.remove(cursor);
                cursor = next;
            }
            // Try-catch entries whose start, end or handler label was removed are dropped, because
            // writing them would point at labels no longer in the method.
            method.tryCatchBlocks.removeIf(block -> !method.instructions.contains(block.start)
                    || !method.instructions.contains(block.end)
                    || !method.instructions.contains(block.handler));

            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            node.accept(writer);
            System.setProperty("dralerix.runtimePatch.moduleClosure", "instrumented");
            return writer.toByteArray();
        } catch (Throwable failure) {
            System.setProperty("dralerix.runtimePatch.moduleClosure", "failed");
            System.err.println("[Dralerix Agent] Module graph patch failed: " + failure);
            return null;
        }
    }

    /**
     * Replaces containsClassTarget and getTransformersForTarget with hooks that receive the
     * accessTransformers map and the target. It also makes loadFromPath call invalidate on that
     * map at the end of every normal return.
     */
    private byte[] transformAccessTransformer(Module loadingModule, byte[] bytes) {
        try {
            openTargetModule(loadingModule, null);
            ClassNode node = new ClassNode(Opcodes.ASM9);
            new ClassReader(bytes).accept(node, 0);
            String map = node.fields.stream()
                    .filter(field -> "Ljava/util/Map;".equals(field.desc))
                    .filter(field -> "accessTransformers".equals(field.name))
                    .map(field -> field.name)
                    .findFirst()
                    .orElse(null);
            // These descriptors name org/objectweb/asm/Type as the class declares it. The hooks
            // take Object for that argument, so their signatures do not name that class.
            MethodNode contains = find(node, "containsClassTarget", "(Lorg/objectweb/asm/Type;)Z");
            MethodNode get = find(node, "getTransformersForTarget",
                    "(Lorg/objectweb/asm/Type;)Ljava/util/Map;");
            MethodNode load = find(node, "loadFromPath", "(Ljava/nio/file/Path;Ljava/lang/String;)V");
            if (map == null || contains == null || get == null || load == null) {
                // This patch reports under dralerix.runtimeAgent.status, not under a runtimePatch
                // key like the others.
                System.setProperty("dralerix.runtimeAgent.status", "unsupported-access-transformer");
                return null;
            }

            replaceContains(node.name, map, contains);
            replaceGet(node.name, map, get);
            invalidateAfterLoad(node.name, map, load);
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            node.accept(writer);
            System.setProperty("dralerix.runtimeAgent.status", "access-transformer-indexed");
            return writer.toByteArray();
        } catch (Throwable failure) {
            System.setProperty("dralerix.runtimeAgent.status", "transform-failed");
            System.err.println("[Dralerix Agent] Runtime patch failed; keeping Forge implementation: " + failure);
            return null;
        }
    }

    /**
     * Replaces the static getOpcodeName(int, String, int) with opcodeName(opcodesClass, arg0,
     * arg1, arg2), where opcodesClass is the class literal the original body loads.
     */
    private byte[] transformMixinBytecode(Module loadingModule, byte[] bytes) {
        try {
            openTargetModule(loadingModule, null);
            ClassNode node = new ClassNode(Opcodes.ASM9);
            new ClassReader(bytes).accept(node, 0);
            MethodNode method = find(node, "getOpcodeName", "(ILjava/lang/String;I)Ljava/lang/String;");
            if (method == null) {
                System.setProperty("dralerix.runtimePatch.mixinOpcode", "unsupported");
                return null;
            }
            // Class literals appear as an LDC of an ASM Type, whose string form is its descriptor,
            // so the first constant ending in /Opcodes; is that class. It must be found before
            // reset clears the body, and it is reused as the new LDC so the same class is passed
            // on.
            Object opcodesType = Arrays.stream(method.instructions.toArray())
                    .filter(LdcInsnNode.class::isInstance)
                    .map(LdcInsnNode.class::cast)
                    .map(instruction -> instruction.cst)
                    .filter(value -> value != null && String.valueOf(value).endsWith("/Opcodes;"))
                    .findFirst()
                    .orElse(null);
            if (opcodesType == null) {
                System.setProperty("dralerix.runtimePatch.mixinOpcode", "unsupported-constants");
                return null;
            }

            reset(method);
            method.instructions.add(new LdcInsnNode(opcodesType));
            method.instructions.add(new VarInsnNode(Opcodes.ILOAD, 0));
            method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
            method.instructions.add(new VarInsnNode(Opcodes.ILOAD, 2));
            method.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "opcodeName",
                    "(Ljava/lang/Class;ILjava/lang/String;I)Ljava/lang/String;", false));
            method.instructions.add(new InsnNode(Opcodes.ARETURN));
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            node.accept(writer);
            System.setProperty("dralerix.runtimePatch.mixinOpcode", "cached");
            return writer.toByteArray();
        } catch (Throwable failure) {
            System.setProperty("dralerix.runtimePatch.mixinOpcode", "failed");
            System.err.println("[Dralerix Agent] Mixin opcode cache patch failed: " + failure);
            return null;
        }
    }

    /**
     * Swaps the two iterations over this.configs in applyMixins for iterators from the hooks,
     * which also receive the method's String argument.
     */
    private byte[] transformMixinProcessor(Module loadingModule, byte[] bytes) {
        try {
            openTargetModule(loadingModule, "org.spongepowered.asm.mixin.transformer");
            ClassNode node = new ClassNode(Opcodes.ASM9);
            new ClassReader(bytes).accept(node, 0);
            MethodNode method = find(node, "applyMixins",
                    "(Lorg/spongepowered/asm/mixin/MixinEnvironment;Ljava/lang/String;"
                            + "Lorg/objectweb/asm/tree/ClassNode;)Z");
            String configs = node.fields.stream()
                    .filter(field -> "configs".equals(field.name) && "Ljava/util/List;".equals(field.desc))
                    .map(field -> field.name)
                    .findFirst()
                    .orElse(null);
            if (method == null || configs == null) {
                System.setProperty("dralerix.runtimePatch.mixinTargets", "unsupported");
                return null;
            }

            // Only List.iterator() calls whose nearest real predecessor is a GETFIELD of this
            // class's configs count, and exactly two must exist. toArray keeps instruction order,
            // so the first goes to packageConfigIterator and the second to targetConfigIterator.
            List<MethodInsnNode> iterators = Arrays.stream(method.instructions.toArray())
                    .filter(MethodInsnNode.class::isInstance)
                    .map(MethodInsnNode.class::cast)
                    .filter(call -> call.getOpcode() == Opcodes.INVOKEINTERFACE
                            && "java/util/List".equals(call.owner)
                            && "iterator".equals(call.name)
                            && "()Ljava/util/Iterator;".equals(call.desc))
                    .filter(call -> previousField(call, node.name, configs))
                    .toList();
            if (iterators.size() != 2) {
                System.setProperty("dralerix.runtimePatch.mixinTargets", "unsupported-iterators");
                return null;
            }

            replaceConfigIterator(method, iterators.get(0), "packageConfigIterator");
            replaceConfigIterator(method, iterators.get(1), "targetConfigIterator");
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            node.accept(writer);
            System.setProperty("dralerix.runtimePatch.mixinTargets", "indexed");
            return writer.toByteArray();
        } catch (Throwable failure) {
            System.setProperty("dralerix.runtimePatch.mixinTargets", "failed");
            System.err.println("[Dralerix Agent] Mixin target index patch failed: " + failure);
            return null;
        }
    }

    /**
     * Finds the two methods that call the handlers named iris$allowInvalidPaths and
     * iris$blockDUMMY and replaces each body with a direct hook call. If neither is present the
     * status is not-present; if just one is, it is unsupported. In both cases nothing changes, and
     * no module is redefined because the grant comes after these checks.
     */
    private byte[] transformOculusResourceLocation(Module loadingModule, byte[] bytes) {
        try {
            ClassNode node = new ClassNode(Opcodes.ASM9);
            new ClassReader(bytes).accept(node, 0);
            MethodNode validChar = findInjected(node, "(C)Z", "iris$allowInvalidPaths");
            MethodNode validPath = findInjected(node, "(Ljava/lang/String;)Z", "iris$blockDUMMY");
            if (validChar == null && validPath == null) {
                System.setProperty("dralerix.runtimePatch.oculusPath", "not-present");
                return null;
            }
            if (validChar == null || validPath == null) {
                System.setProperty("dralerix.runtimePatch.oculusPath", "unsupported");
                return null;
            }

            openTargetModule(loadingModule, null);
            replaceStaticBoolean(validChar, Opcodes.ILOAD, "oculusValidPathChar", "(C)Z");
            replaceStaticBoolean(validPath, Opcodes.ALOAD, "oculusValidPath", "(Ljava/lang/String;)Z");
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            node.accept(writer);
            System.setProperty("dralerix.runtimePatch.oculusPath", "zero-allocation");
            return writer.toByteArray();
        } catch (Throwable failure) {
            System.setProperty("dralerix.runtimePatch.oculusPath", "failed");
            System.err.println("[Dralerix Agent] Oculus path validation patch failed: " + failure);
            return null;
        }
    }

    /**
     * Adds a reads edge from target to the module of RuntimeTransformationHooks, so the inserted
     * calls into it can link. When packageName is given, that package is also opened to the same
     * module for reflection. Null, unnamed or already granted pairs return at once, while the same
     * module with a different package is redefined again. Class.forName with a null loader looks
     * the class up through the bootstrap loader without initialising it.
     */
    private void openTargetModule(Module target, String packageName) throws ClassNotFoundException {
        if (target == null || !target.isNamed() || !openedModules.add(new ModuleAccess(target, packageName)))
            return;
        Module agentModule = Class.forName("com.dralerix.agent.RuntimeTransformationHooks",
                false, null).getModule();
        Map<String, Set<Module>> opened = packageName == null
                ? Map.of()
                : Map.of(packageName, Set.of(agentModule));
        instrumentation.redefineModule(target, Set.of(agentModule), Map.of(), opened, Set.of(), Map.of());
    }

    /**
     * True when the nearest real instruction before call is GETFIELD owner.field.
     * Pseudo-instructions are skipped, so labels or line numbers between the two do not break the
     * match.
     */
    private static boolean previousField(MethodInsnNode call, String owner, String field) {
        AbstractInsnNode previous = call.getPrevious();
        while (previous != null && previous.getOpcode() < 0)
            previous = previous.getPrevious();
        return previous instanceof FieldInsnNode access
                && access.getOpcode() == Opcodes.GETFIELD
                && owner.equals(access.owner)
                && field.equals(access.name);
    }

    /**
     * Local 2 is the String argument of applyMixins (local 0 is this, local 1 the environment).
     * With [list name] on the stack, the static hook(list, name) takes the place of
     * list.iterator() and returns the Iterator the loop uses.
     */
    private static void replaceConfigIterator(MethodNode method, MethodInsnNode original, String hook) {
        method.instructions.insertBefore(original, new VarInsnNode(Opcodes.ALOAD, 2));
        method.instructions.set(original, new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, hook,
                "(Ljava/util/List;Ljava/lang/String;)Ljava/util/Iterator;", false));
    }

    /**
     * Key for openedModules. Records compare both components, so a null package and each named
     * package count separately for the same module.
     */
    private record ModuleAccess(Module target, String packageName) {
    }

    /**
     * Local 0 is the argument because the targets are handled as static methods. load is ILOAD for
     * the char variant and ALOAD for the String one, and the hook's boolean is returned with
     * IRETURN.
     */
    private static void replaceStaticBoolean(MethodNode method, int load, String hook, String descriptor) {
        reset(method);
        method.instructions.add(new VarInsnNode(load, 0));
        method.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, hook, descriptor, false));
        method.instructions.add(new InsnNode(Opcodes.IRETURN));
    }

    /**
     * The body becomes hook(this.accessTransformers, target), where local 1 is the Type argument
     * of the instance method.
     */
    private static void replaceContains(String owner, String field, MethodNode method) {
        reset(method);
        method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        method.instructions.add(new FieldInsnNode(Opcodes.GETFIELD, owner, field, "Ljava/util/Map;"));
        method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
        method.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "containsClassTarget",
                "(Ljava/util/Map;Ljava/lang/Object;)Z", false));
        method.instructions.add(new InsnNode(Opcodes.IRETURN));
    }

    private static void replaceGet(String owner, String field, MethodNode method) {
        reset(method);
        method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        method.instructions.add(new FieldInsnNode(Opcodes.GETFIELD, owner, field, "Ljava/util/Map;"));
        method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
        method.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "getTransformersForTarget",
                "(Ljava/util/Map;Ljava/lang/Object;)Ljava/util/Map;", false));
        method.instructions.add(new InsnNode(Opcodes.ARETURN));
    }

    /**
     * Inserts invalidate(this.accessTransformers) before every plain RETURN of loadFromPath,
     * iterating a snapshot so inserted code is not revisited. A load that exits by throwing skips
     * it.
     */
    private static void invalidateAfterLoad(String owner, String field, MethodNode method) {
        for (AbstractInsnNode instruction : method.instructions.toArray()) {
            if (instruction.getOpcode() != Opcodes.RETURN)
                continue;
            InsnList invalidation = new InsnList();
            invalidation.add(new VarInsnNode(Opcodes.ALOAD, 0));
            invalidation.add(new FieldInsnNode(Opcodes.GETFIELD, owner, field, "Ljava/util/Map;"));
            invalidation.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "invalidate", "(Ljava/util/Map;)V", false));
            method.instructions.insertBefore(instruction, invalidation);
        }
    }

    /**
     * Empties a body before a new one is appended. Try-catch blocks and local-variable entries
     * point at labels of the old body, so they are cleared too. Frames are instruction nodes and
     * go with clear; the new bodies are straight-line and need none.
     */
    private static void reset(MethodNode method) {
        method.instructions.clear();
        method.tryCatchBlocks.clear();
        method.localVariables = null;
    }

    /**
     * Returns the first method with exactly this name and descriptor, or null; an overload with
     * another descriptor is never matched.
     */
    private static MethodNode find(ClassNode node, String name, String descriptor) {
        return node.methods.stream()
                .filter(method -> method.name.equals(name) && method.desc.equals(descriptor))
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns the first method with the descriptor whose body calls a method on the same class
     * whose name contains handlerName, or null. The match is on a substring, so longer generated
     * names that include it also match.
     */
    private static MethodNode findInjected(ClassNode node, String descriptor, String handlerName) {
        return node.methods.stream()
                .filter(method -> method.desc.equals(descriptor))
                .filter(method -> Arrays.stream(method.instructions.toArray())
                        .filter(MethodInsnNode.class::isInstance)
                        .map(MethodInsnNode.class::cast)
                        .anyMatch(call -> call.owner.equals(node.name)
                                && call.name.contains(handlerName)))
                .findFirst()
                .orElse(null);
    }
}

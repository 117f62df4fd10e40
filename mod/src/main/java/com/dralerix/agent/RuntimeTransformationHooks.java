/*
 * Provides static hook methods that replace linear scans and repeated reflective lookups in a
 * class-loading and transformation pipeline with cached indexes. Class bytes read through module
 * readers are served from and recorded into a ClassByteArchive, but only after one of the activate
 * methods has opened it with a fingerprint. Module package sets are cached by jar identity in
 * memory, and a single daemon thread writes them back to disk after a 750 ms debounce. Access
 * transformer maps, mixin config lists and object holder handler sets are each indexed once per
 * source collection, keyed by identity and rebuilt when a cheap size or end-element check fails.
 * Failed index lookups fall back to scanning the original collection, and counters and failure
 * details are published as system properties under the dralerix.runtimePatch prefix.
 */
package com.dralerix.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.module.ModuleReader;
import java.lang.module.ModuleReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class RuntimeTransformationHooks {
    /**
     * Flags for the 128 ASCII chars accepted by oculusValidPathChar; chars at 128 or above fail
     * that method's bounds check before the array is read.
     */
    private static final boolean[] OCULUS_PATH_CHARS = createOculusPathChars();
    /**
     * These caches are keyed by identity rather than equals, so two maps with equal contents get
     * separate indexes and a mutated source still finds its entry. The synchronized wrapper guards
     * single operations only; compound steps take their own locks further down. Of the three
     * caches, only INDEXES has entries removed, through invalidate.
     */
    private static final Map<Map<?, ?>, Index> INDEXES =
        Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<List<?>, MixinConfigIndex> MIXIN_CONFIG_INDEXES =
        Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<Set<?>, ObjectHolderIndex> OBJECT_HOLDER_INDEXES =
        Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Set by the first compareAndSet in reportMixinIndexFailure, so only the first failure's
     * detail is written.
     */
    private static final AtomicBoolean MIXIN_INDEX_FAILURE_REPORTED = new AtomicBoolean();
    /**
     * Key is the string built by modulePackageKey. Filled from disk by configureModulePackageCache
     * and by misses in modulePackages, and snapshotted on the writer thread when persisted.
     */
    private static final Map<String, Set<String>> MODULE_PACKAGES = new ConcurrentHashMap<>();
    /**
     * Cumulative counters; their sums are only ever read to publish them as system properties.
     */
    private static final LongAdder MODULE_PACKAGE_HITS = new LongAdder();
    private static final LongAdder MODULE_PACKAGE_MISSES = new LongAdder();
    private static final LongAdder MODULE_CLOSURE_SKIPS = new LongAdder();
    private static final LongAdder MODULE_CLOSURE_FALLBACKS = new LongAdder();
    /**
     * A single daemon thread at minimum priority, so a pending write never keeps the JVM alive and
     * persists run one at a time.
     */
    private static final ScheduledExecutorService MODULE_CACHE_WRITER =
        Executors.newSingleThreadScheduledExecutor(
            r -> {
                Thread thread = new Thread(r, "Dralerix-Module-Cache");
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            }
        );
    /**
     * Volatile because configuration threads write these and other threads, including the cache
     * writer, read them.
     */
    private static volatile Path modulePackageIndexPath;
    private static volatile ScheduledFuture<?> modulePackageWrite;
    /**
     * The archive stays null until an activate method succeeds. readClassBytes copies it into a
     * local once so one call sees a consistent value.
     */
    private static volatile Path classByteArchivePath;
    private static volatile ClassByteArchive classByteArchive;
    /**
     * Checked before writing the invoked and fallback properties, so later calls skip the property
     * write.
     */
    private static volatile boolean invoked;
    private static volatile boolean fallbackReported;
    /**
     * Per opcode class, maps a first-constant name to an array indexed by opcode value that holds
     * constant names; arrays are built lazily by collectIntegerConstants.
     */
    private static final ClassValue<Map<String, String[]>> OPCODE_NAMES = new ClassValue<>() {
        @Override
        protected Map<String, String[]> computeValue(Class<?> type) {
            return new ConcurrentHashMap<>();
        }
    };
    /**
     * Resolved on a public declaring class, so invoke works even when the transformer's runtime
     * class is not public.
     */
    private static final ClassValue<Method> GET_TARGET = new ClassValue<>() {
        @Override
        protected Method computeValue(Class<?> type) {
            return publicMethod(type, "getTarget");
        }
    };
    /**
     * The three accessors read from the object that getTarget returns, or from a map key in the
     * scan fallbacks.
     */
    private static final ClassValue<TargetMethods> TARGET_METHODS = new ClassValue<>() {
        @Override
        protected TargetMethods computeValue(Class<?> type) {
            return new TargetMethods(
                publicMethod(type, "getASMType"),
                publicMethod(type, "getType"),
                publicMethod(type, "targetName")
            );
        }
    };
    /**
     * accessibleMethod uses getDeclaredMethod, so both methods must be declared on the config's
     * exact runtime class and not inherited. trySetAccessible lets them be non-public.
     */
    private static final ClassValue<MixinConfigMethods> MIXIN_CONFIG_METHODS = new ClassValue<>() {
        @Override
        protected MixinConfigMethods computeValue(Class<?> type) {
            return new MixinConfigMethods(
                accessibleMethod(type, "getMixinPackage"),
                accessibleMethod(type, "getTargetsSet")
            );
        }
    };
    /**
     * getMethods finds these through superclasses and interfaces too, taking the first public
     * no-argument method with the name.
     */
    private static final ClassValue<SecureJarMethods> SECURE_JAR_METHODS = new ClassValue<>() {
        @Override
        protected SecureJarMethods computeValue(Class<?> type) {
            return new SecureJarMethods(
                inheritedPublicMethod(type, "getPrimaryPath", 0),
                inheritedPublicMethod(type, "getPackages", 0)
            );
        }
    };
    /**
     * Same lookup style as SECURE_JAR_METHODS, applied to the metadata object passed to
     * modulePackages.
     */
    private static final ClassValue<ModuleMetadataMethods> MODULE_METADATA_METHODS =
        new ClassValue<>() {
            @Override
            protected ModuleMetadataMethods computeValue(Class<?> type) {
                return new ModuleMetadataMethods(
                    inheritedPublicMethod(type, "name", 0),
                    inheritedPublicMethod(type, "version", 0)
                );
            }
        };

    private RuntimeTransformationHooks() {}

    /**
     * Returns class file bytes for a binary name, trying the active archive first. A missing
     * resource yields an empty array, not an exception, and that empty result is recorded like any
     * other. Callers must therefore read length zero as not found. IOException from the reader is
     * rethrown unchecked.
     */
    public static byte[] readClassBytes(
        ModuleReader reader,
        ModuleReference reference,
        String name
    ) {
        ClassByteArchive cache = classByteArchive;
        if (cache != null) {
            // A null from the archive counts as a miss and falls through to the reader.
            byte[] cached = cache.cached(reference, name);
            if (cached != null) {
                return cached;
            }
        }

        // Binary name to resource path, e.g. "a.b.C" becomes "a/b/C.class".
        String resource = name.replace('.', '/') + ".class";
        try {
            Optional<InputStream> stream = reader.open(resource);
            if (stream.isEmpty()) {
                byte[] empty = new byte[0];
                if (cache != null) {
                    cache.record(reference, name, empty);
                }
                return empty;
            }
            // The stream is closed by try-with-resources after readAllBytes, whether or not
            // recording succeeds.
            try (InputStream input = stream.get()) {
                byte[] bytes = input.readAllBytes();
                if (cache != null) {
                    cache.record(reference, name, bytes);
                }
                return bytes;
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Stores only the path. The archive is not opened until an activate method supplies a
     * fingerprint, and the property marks that waiting state.
     */
    public static void configureClassByteCache(Path path) {
        classByteArchivePath = path;
        System.setProperty("dralerix.runtimePatch.classArchive", "waiting-fingerprint");
    }

    /**
     * Opens the archive under a SHA-256 key built from the transformer fingerprint and each
     * parent's path, size and modification time, in list order, so reordering parents changes the
     * key. Does nothing if no path is configured or an archive is already open, so the first
     * successful activation of either kind wins. Failures are recorded in properties, and the
     * archive stays null so reads go to the reader.
     */
    public static void activateClassByteCache(
        String transformerFingerprint,
        List<ParentFingerprint> parents
    ) {
        Path path = classByteArchivePath;
        if (path == null || classByteArchive != null) {
            return;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // updateDigest length-prefixes every value, keeping field boundaries unambiguous
            // across the sequence.
            updateDigest(digest, transformerFingerprint);
            for (ParentFingerprint parent : parents) {
                updateDigest(digest, parent.path());
                updateDigest(digest, Long.toString(parent.size()));
                updateDigest(digest, Long.toString(parent.modifiedMillis()));
            }
            classByteArchive = ClassByteArchive.open(path, HexFormat.of().formatHex(digest.digest()));
        } catch (Throwable throwable) {
            System.setProperty("dralerix.runtimePatch.classArchive", "activation-failed");
            System.setProperty("dralerix.runtimePatch.classArchiveDetail", throwable.toString());
        }
    }

    /**
     * Alternative activation whose fingerprint comes from the JVM class path and the game's mods
     * directory instead of a supplied transformer fingerprint.
     */
    public static void activateRuntimeClassByteCache(Path gameDirectory) {
        Path path = classByteArchivePath;
        if (path == null || classByteArchive != null) {
            return;
        }
        try {
            String fingerprint = runtimeClassByteFingerprint(
                gameDirectory,
                System.getProperty("java.class.path", "")
            );
            classByteArchive = ClassByteArchive.open(path, fingerprint);
        } catch (Throwable throwable) {
            System.setProperty("dralerix.runtimePatch.classArchive", "activation-failed");
            System.setProperty("dralerix.runtimePatch.classArchiveDetail", throwable.toString());
        }
    }

    /**
     * Digest of a fixed tag, the Java runtime version, and every class path entry plus the mods
     * directory. Roots are sorted by normalized absolute path so the class path order does not
     * affect the result.
     */
    static String runtimeClassByteFingerprint(Path gameDirectory, String classPath)
        throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        updateDigest(digest, "dralerix-runtime-classpath-v1");
        updateDigest(digest, System.getProperty("java.runtime.version", "unknown"));
        List<Path> roots = new ArrayList<>();
        if (classPath != null && !classPath.isBlank()) {
            // Pattern.quote makes the platform separator literal for split. Blank pieces are
            // dropped, e.g. "a.jar::b.jar" split on ":" yields two roots.
            for (String entry : classPath.split(Pattern.quote(System.getProperty("path.separator")))) {
                if (!entry.isBlank()) {
                    roots.add(Path.of(entry));
                }
            }
        }
        // The mods directory is only added when it exists as a directory; a null gameDirectory
        // skips it.
        Path mods = gameDirectory == null ? null : gameDirectory.resolve("mods");
        if (mods != null && Files.isDirectory(mods)) {
            roots.add(mods);
        }
        roots.sort(Comparator.comparing(path -> path.toAbsolutePath().normalize().toString()));
        for (Path root : roots) {
            updatePathDigest(digest, root);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Each root feeds its normalized path and then either "missing", one file's identity,
     * "unsupported", or a file count followed by every regular file beneath it. Only sizes and
     * modification times enter the digest, never file contents.
     */
    private static void updatePathDigest(MessageDigest digest, Path root) throws IOException {
        Path normalized = root.toAbsolutePath().normalize();
        updateDigest(digest, normalized.toString());
        if (!Files.exists(normalized)) {
            updateDigest(digest, "missing");
            return;
        }
        if (Files.isRegularFile(normalized)) {
            updateFileDigest(digest, normalized, normalized.getFileName().toString());
            return;
        }
        if (!Files.isDirectory(normalized)) {
            updateDigest(digest, "unsupported");
            return;
        }
        // Files.walk descends into subdirectories. The try block closes the stream, which holds
        // directory handles open.
        try (Stream<Path> files = Files.walk(normalized)) {
            // Sorting by relative path makes the digest independent of the order in which the
            // filesystem lists files.
            List<Path> entries = files
                .filter(Files::isRegularFile)
                .sorted(Comparator.comparing(path -> normalized.relativize(path).toString()))
                .toList();
            // The count goes in before the entries, so an empty directory still adds a distinct
            // value.
            updateDigest(digest, Integer.toString(entries.size()));
            for (Path entry : entries) {
                updateFileDigest(digest, entry, normalized.relativize(entry).toString());
            }
        }
    }

    /**
     * identity is the bare file name for a root that is a file, or the path relative to the root
     * for directory entries.
     */
    private static void updateFileDigest(MessageDigest digest, Path file, String identity)
        throws IOException {
        updateDigest(digest, identity);
        updateDigest(digest, Long.toString(Files.size(file)));
        updateDigest(digest, Long.toString(Files.getLastModifiedTime(file).toMillis()));
    }

    /**
     * Delegates to the archive; does nothing when no archive was activated.
     */
    public static void finishClassByteCache() {
        ClassByteArchive cache = classByteArchive;
        if (cache != null) {
            cache.finish();
        }
    }

    /**
     * Feeds a 4-byte big-endian length before the UTF-8 bytes. For example, "ab" feeds 0,0,0,2
     * followed by two bytes, so ("ab","c") and ("a","bc") digest differently.
     */
    private static void updateDigest(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        digest.update((byte) (bytes.length >>> 24));
        digest.update((byte) (bytes.length >>> 16));
        digest.update((byte) (bytes.length >>> 8));
        digest.update((byte) bytes.length);
        digest.update(bytes);
    }

    /**
     * Keeps the path for later writes even when no file exists yet, and merges loaded entries into
     * the existing map. If the read fails, putAll never runs and the map is left as it was. The
     * file is then deleted so it is not read again; a later persist writes a fresh one.
     */
    public static void configureModulePackageCache(Path path) {
        modulePackageIndexPath = path;
        if (!Files.isRegularFile(path)) {
            System.setProperty("dralerix.runtimePatch.modulePackages", "empty");
            return;
        }
        try {
            MODULE_PACKAGES.putAll(ModulePackageIndexStore.read(path));
            System.setProperty("dralerix.runtimePatch.modulePackages", "loaded");
            System.setProperty(
                "dralerix.runtimePatch.modulePackageEntries",
                Integer.toString(MODULE_PACKAGES.size())
            );
        } catch (Throwable throwable) {
            System.setProperty("dralerix.runtimePatch.modulePackages", "invalid");
            try {
                Files.deleteIfExists(path);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns a jar's package set, serving it from the cache when modulePackageKey yields a key.
     * With a null key, the set from getPackages is returned uncopied and not cached. On a miss, an
     * immutable copy is stored with putIfAbsent so concurrent misses share one set, and a
     * debounced write to disk is scheduled.
     */
    @SuppressWarnings("unchecked")
    public static Set<String> modulePackages(Object secureJar, Object metadata) {
        try {
            String key = modulePackageKey(secureJar, metadata);
            if (key != null) {
                Set<String> cached = MODULE_PACKAGES.get(key);
                if (cached != null) {
                    MODULE_PACKAGE_HITS.increment();
                    publishModulePackageStats();
                    return cached;
                }
            }
            Object value = SECURE_JAR_METHODS.get(secureJar.getClass()).packages().invoke(secureJar);
            if (!(value instanceof Set<?> packages)) {
                throw new IllegalStateException("SecureJar packages are not a Set");
            }
            if (key == null) {
                return (Set<String>) packages;
            }
            // Set.copyOf throws on null elements; that exception is a RuntimeException and is
            // rethrown unchanged below.
            Set<String> captured = Set.copyOf((Set<String>) packages);
            Set<String> existing = MODULE_PACKAGES.putIfAbsent(key, captured);
            MODULE_PACKAGE_MISSES.increment();
            publishModulePackageStats();
            scheduleModulePackageWrite();
            // If another thread stored a set first, that set is returned, so every caller sees the
            // same instance for a key.
            return existing == null ? captured : existing;
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Throwable throwable) {
            throw new IllegalStateException("Could not resolve SecureJar packages", throwable);
        }
    }

    /**
     * Completes each module's reads set in place with everything reachable through
     * transitiveGraph, so the readsGraph values must be mutable sets. The fast path applies when a
     * reads set already holds every module named in any transitive set except the owner. In that
     * case the search could add only the owner, so a one-step check replaces it. Example: required
     * is {B,C} and A reads {B}; this falls back, and if B's transitive set is {C}, C is added and
     * then C's set is scanned.
     */
    @SuppressWarnings("unchecked")
    public static void completeTransitiveClosure(Map<?, ?> readsGraph, Map<?, ?> transitiveGraph) {
        // Union of all transitive sets: every module the full search could ever add.
        Set<Object> required = new HashSet<>();
        for (Object value : transitiveGraph.values()) {
            if (value instanceof Set<?> set) {
                required.addAll(set);
            }
        }
        for (Map.Entry<?, ?> entry : readsGraph.entrySet()) {
            Object owner = entry.getKey();
            Set<Object> reads = (Set<Object>) entry.getValue();
            if (containsAllExceptOwner(reads, required, owner)) {
                // Adds the owner only when some direct read's transitive set names it, which is
                // exactly what the full search would add in this case.
                if (!reads.contains(owner) && reachesOwner(reads, transitiveGraph, owner)) {
                    reads.add(owner);
                }
                MODULE_CLOSURE_SKIPS.increment();
                continue;
            }
            MODULE_CLOSURE_FALLBACKS.increment();
            // Breadth-first queue seeded with the current reads. Enqueuing only when reads.add
            // returns true visits each module at most once, so cycles terminate.
            ArrayDeque<Object> pending = new ArrayDeque<>(reads);
            while (!pending.isEmpty()) {
                Object dependency = pending.removeFirst();
                Object value = transitiveGraph.get(dependency);
                if (value instanceof Set<?> transitive) {
                    for (Object candidate : transitive) {
                        if (reads.add(candidate)) {
                            pending.addLast(candidate);
                        }
                    }
                }
            }
        }
        // The published counts are cumulative across calls; the graph size is for this call only.
        System.setProperty(
            "dralerix.runtimePatch.moduleClosureSkips",
            Long.toString(MODULE_CLOSURE_SKIPS.sum())
        );
        System.setProperty(
            "dralerix.runtimePatch.moduleClosureFallbacks",
            Long.toString(MODULE_CLOSURE_FALLBACKS.sum())
        );
        System.setProperty(
            "dralerix.runtimePatch.moduleClosureGraphSize",
            Integer.toString(readsGraph.size())
        );
    }

    /**
     * True when every required module other than the owner is already read. An empty required set
     * returns true, so every entry then takes the fast path.
     */
    private static boolean containsAllExceptOwner(Set<?> reads, Set<?> required, Object owner) {
        for (Object dependency : required) {
            if (!dependency.equals(owner) && !reads.contains(dependency)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks only one step deep: does any direct read's transitive set contain the owner.
     */
    private static boolean reachesOwner(Set<?> reads, Map<?, ?> transitiveGraph, Object owner) {
        for (Object dependency : reads) {
            Object value = transitiveGraph.get(dependency);
            if (value instanceof Set<?> transitive && transitive.contains(owner)) {
                return true;
            }
        }
        return false;
    }

    public static boolean oculusValidPathChar(char value) {
        // Checking the bound first keeps chars at 128 or above from indexing past the array.
        return value < OCULUS_PATH_CHARS.length && OCULUS_PATH_CHARS[value];
    }

    public static boolean oculusValidPath(String path) {
        // "DUMMY" is rejected even though all its chars are valid. An empty string passes the loop
        // and returns true.
        if ("DUMMY".equals(path)) {
            return false;
        }
        for (int i = 0; i < path.length(); i++) {
            if (!oculusValidPathChar(path.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts ASCII digits, letters, underscore, hyphen, slash and dot; everything else stays
     * false.
     */
    private static boolean[] createOculusPathChars() {
        boolean[] valid = new boolean[128];
        for (char value = '0'; value <= '9'; value++) {
            valid[value] = true;
        }
        for (char value = 'a'; value <= 'z'; value++) {
            valid[value] = true;
        }
        for (char value = 'A'; value <= 'Z'; value++) {
            valid[value] = true;
        }
        valid['_'] = true;
        valid['-'] = true;
        valid['/'] = true;
        valid['.'] = true;
        return valid;
    }

    /**
     * Looks up the class in the cached index. On any failure it reports the first fallback and
     * scans instead. The scan reads the class type from each map key directly, while the index
     * reads it from the object that getTarget returns on each value.
     */
    public static boolean containsClassTarget(Map<?, ?> accessTransformers, Object targetClass) {
        reportInvoked();
        try {
            return index(accessTransformers).byClass().containsKey(targetClass);
        } catch (Throwable throwable) {
            reportFallback(throwable);
            return scanContains(accessTransformers, targetClass);
        }
    }

    /**
     * Returns target type to (target name to transformer) for the class, or an empty immutable map
     * when nothing matches. The fallback scan returns a freshly built mutable map instead.
     */
    @SuppressWarnings("unchecked")
    public static Map<?, ?> getTransformersForTarget(
        Map<?, ?> accessTransformers,
        Object targetClass
    ) {
        reportInvoked();
        try {
            Map<?, ?> transformers = index(accessTransformers).byClass().get(targetClass);
            return transformers == null ? Map.of() : transformers;
        } catch (Throwable throwable) {
            reportFallback(throwable);
            return scanTransformers(accessTransformers, targetClass);
        }
    }

    /**
     * Forces the next lookup to rebuild. This is needed when the map changes but its size does
     * not, because index only compares sizes.
     */
    public static void invalidate(Map<?, ?> accessTransformers) {
        INDEXES.remove(accessTransformers);
    }

    /**
     * Maps an opcode to the name of the int constant with that value, caching one array per class
     * and first constant. Values below firstOpcode are never looked up: negatives give "UNKNOWN"
     * and others their decimal form. A value past the array, a missing name, or any reflection
     * failure gives the same numeric result. For example, 300 with a 200-slot array returns "300".
     */
    public static String opcodeName(
        Class<?> opcodeClass,
        int opcode,
        String firstConstant,
        int firstOpcode
    ) {
        if (opcode < firstOpcode) {
            return opcode < 0 ? "UNKNOWN" : Integer.toString(opcode);
        }
        try {
            // If building the array throws, computeIfAbsent stores nothing, so the next call tries
            // again.
            String[] names = OPCODE_NAMES.get(opcodeClass).computeIfAbsent(
                firstConstant,
                ignored -> collectIntegerConstants(opcodeClass, firstConstant)
            );
            String name = opcode < names.length ? names[opcode] : null;
            if (name != null) {
                return name;
            }
        } catch (Throwable ignored) {
        }
        return opcode < 0 ? "UNKNOWN" : Integer.toString(opcode);
    }

    /**
     * Yields at most one config, the owner of the longest matching mixin package prefix, or none.
     * If building the index fails, every config is returned so the caller can do its own full
     * search.
     */
    public static Iterator<?> packageConfigIterator(List<?> configs, String className) {
        try {
            Object owner = mixinIndex(configs).packageOwner(className);
            return owner == null ? Collections.emptyIterator() : Collections.singleton(owner).iterator();
        } catch (Throwable throwable) {
            reportMixinIndexFailure(throwable);
            return configs.iterator();
        }
    }

    /**
     * Yields the configs whose target set contains this class name, in list order. Targets are
     * matched by their String.valueOf form, and an unknown class gives an empty iterator.
     */
    @SuppressWarnings("unchecked")
    public static Iterator<?> targetConfigIterator(List<?> configs, String className) {
        try {
            List<?> candidates = mixinIndex(configs).targetConfigs().get(className);
            return candidates == null ? Collections.emptyIterator() : candidates.iterator();
        } catch (Throwable throwable) {
            reportMixinIndexFailure(throwable);
            return configs.iterator();
        }
    }

    /**
     * When the filter reveals its registry, only that registry's handlers plus the generic ones
     * receive it, specific handlers first. Otherwise every handler does. If the index fails, every
     * handler in set order is used. The handlers are applied after the try block, so a handler's
     * own failure is not treated as an index failure.
     */
    @SuppressWarnings("unchecked")
    public static void applyIndexedObjectHolders(Set<?> handlers, Predicate<?> filter) {
        Object registry = predicateRegistry(filter);
        if (registry == null) {
            applyObjectHolderHandlers(handlers, filter);
            return;
        }
        Iterable<?> work;
        try {
            ObjectHolderIndex index = objectHolderIndex(handlers);
            List<Object> selected = index.byRegistry().get(registry);
            int selectedSize = selected == null ? 0 : selected.size();
            // Sized for the selected handlers plus the generic ones, so adding never reallocates.
            List<Object> candidates = new ArrayList<>(
                selectedSize + index.generic().size()
            );
            if (selected != null) {
                candidates.addAll(selected);
            }
            candidates.addAll(index.generic());
            work = candidates;
            System.setProperty("dralerix.runtimePatch.objectHolders", "indexed");
            System.setProperty(
                "dralerix.runtimePatch.objectHolderCandidates",
                Integer.toString(candidates.size())
            );
            System.setProperty(
                "dralerix.runtimePatch.objectHolderTotal",
                Integer.toString(handlers.size())
            );
        } catch (Throwable throwable) {
            System.setProperty("dralerix.runtimePatch.objectHolders", "fallback");
            work = handlers;
        }
        applyObjectHolderHandlers(work, filter);
    }

    /**
     * Calls every handler even after failures, collecting each Exception as a suppressed entry on
     * one RuntimeException thrown at the end. Nothing is thrown when all succeed. A handler that
     * is not a Consumer fails its cast, which is collected the same way; Errors propagate at once.
     */
    @SuppressWarnings("unchecked")
    private static void applyObjectHolderHandlers(Iterable<?> handlers, Predicate<?> filter) {
        RuntimeException aggregate = new RuntimeException(
            "Failed to apply some object holders, see suppressed exceptions for details"
        );
        for (Object handler : handlers) {
            try {
                ((Consumer<Predicate<?>>) handler).accept(filter);
            } catch (Exception exception) {
                aggregate.addSuppressed(exception);
            }
        }
        if (aggregate.getSuppressed().length > 0) {
            throw aggregate;
        }
    }

    /**
     * Built and looked up under the cache map's lock and reused while the set's size is unchanged.
     * Handlers whose registry cannot be found go to the generic list. The stored maps and lists
     * are immutable copies.
     */
    private static ObjectHolderIndex objectHolderIndex(Set<?> handlers) {
        synchronized (OBJECT_HOLDER_INDEXES) {
            ObjectHolderIndex existing = OBJECT_HOLDER_INDEXES.get(handlers);
            if (existing != null && existing.sourceSize() == handlers.size()) {
                return existing;
            }
            Map<Object, List<Object>> byRegistry = new HashMap<>();
            List<Object> generic = new ArrayList<>();
            for (Object handler : handlers) {
                // Insertion order of each list follows the set's iteration order at build time.
                Object registry = handlerRegistry(handler);
                if (registry == null) {
                    generic.add(handler);
                } else {
                    byRegistry
                        .computeIfAbsent(registry, ignored -> new ArrayList<>())
                        .add(handler);
                }
            }
            Map<Object, List<Object>> immutable = new HashMap<>(byRegistry.size());
            byRegistry.forEach((registryKey, values) -> immutable.put(registryKey, List.copyOf(values)));
            ObjectHolderIndex created = new ObjectHolderIndex(
                handlers.size(),
                Map.copyOf(immutable),
                List.copyOf(generic)
            );
            OBJECT_HOLDER_INDEXES.put(handlers, created);
            System.setProperty(
                "dralerix.runtimePatch.objectHolderIndexed",
                Integer.toString(handlers.size() - generic.size())
            );
            System.setProperty(
                "dralerix.runtimePatch.objectHolderGeneric",
                Integer.toString(generic.size())
            );
            return created;
        }
    }

    /**
     * Only lambdas whose class name has the prefix checked below are inspected; the first captured
     * ResourceLocation becomes the registry key.
     */
    private static Object predicateRegistry(Predicate<?> predicate) {
        String name = predicate.getClass().getName();
        if (!name.startsWith("net.minecraftforge.registries.GameData$$Lambda")) {
            return null;
        }
        return capturedResourceLocation(predicate, false);
    }

    /**
     * Recognizes three handler shapes by class name; any other class returns null and lands in the
     * generic list.
     */
    private static Object handlerRegistry(Object handler) {
        String name = handler.getClass().getName();
        if (name.equals("net.minecraftforge.registries.ObjectHolderRef")) {
            Object registry = declaredFieldValue(handler, "registry");
            return registry == null ? null : registryName(registry);
        }
        if (name.equals("net.minecraftforge.registries.RegistryObject$1")) {
            Object registryName = declaredFieldValue(handler, "val$registryName");
            return isResourceLocation(registryName) ? registryName : null;
        }
        if (name.startsWith("net.minecraftforge.registries.RegistryObject$$Lambda")) {
            return capturedResourceLocation(handler, true);
        }
        return null;
    }

    /**
     * Walks the class and its superclasses, reading each non-static field that can be made
     * accessible, in the order getDeclaredFields returns them. The first ResourceLocation value
     * wins. With resolveRegistry, a non-null field whose getRegistryName returns one also counts.
     */
    private static Object capturedResourceLocation(Object owner, boolean resolveRegistry) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !field.trySetAccessible()) {
                    continue;
                }
                try {
                    Object value = field.get(owner);
                    if (isResourceLocation(value)) {
                        return value;
                    }
                    if (resolveRegistry && value != null) {
                        Object registry = registryName(value);
                        if (registry != null) {
                            return registry;
                        }
                    }
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Looks only on the exact runtime class. A missing or inaccessible field gives null.
     */
    private static Object declaredFieldValue(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            if (!field.trySetAccessible()) {
                return null;
            }
            return field.get(owner);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Any failure, including a missing getRegistryName method, gives null instead of an exception.
     */
    private static Object registryName(Object registry) {
        try {
            Method method = inheritedPublicMethod(registry.getClass(), "getRegistryName", 0);
            Object value = method.invoke(registry);
            return isResourceLocation(value) ? value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Compares the exact class name, so subclasses do not match and no compile-time dependency is
     * needed.
     */
    private static boolean isResourceLocation(Object value) {
        return value != null
            && value.getClass().getName().equals("net.minecraft.resources.ResourceLocation");
    }

    /**
     * Double-checked: an unsynchronized read of the cache first, then a lock on the transformer
     * map itself with a recheck before building. Entries are keyed class type, then target type,
     * then name; a later transformer with the same triple replaces an earlier one. Any exception
     * reaches the caller, which falls back to scanning.
     */
    @SuppressWarnings("unchecked")
    private static Index index(Map<?, ?> accessTransformers) throws Exception {
        Index current = INDEXES.get(accessTransformers);
        int size = accessTransformers.size();
        if (current != null && current.sourceSize() == size) {
            return current;
        }
        synchronized (accessTransformers) {
            current = INDEXES.get(accessTransformers);
            size = accessTransformers.size();
            if (current != null && current.sourceSize() == size) {
                return current;
            }
            Map<Object, Map<Object, Map<String, Object>>> byClass = new HashMap<>();
            for (Object transformer : accessTransformers.values()) {
                Object target = GET_TARGET.get(transformer.getClass()).invoke(transformer);
                TargetMethods methods = TARGET_METHODS.get(target.getClass());
                Object classType = methods.asmType().invoke(target);
                Object targetType = methods.targetType().invoke(target);
                String targetName = String.valueOf(methods.targetName().invoke(target));
                byClass
                    .computeIfAbsent(classType, ignored -> new HashMap<>())
                    .computeIfAbsent(targetType, ignored -> new HashMap<>())
                    .put(targetName, transformer);
            }
            // Map.copyOf makes the returned maps immutable. It also throws on a null key or value,
            // which sends the caller to the scan fallback.
            Map<Object, Map<?, ?>> immutable = new HashMap<>();
            byClass.forEach((classKey, groups) -> {
                Map<Object, Map<String, Object>> immutableGroups = new HashMap<>();
                groups.forEach((targetKey, transformers) -> immutableGroups.put(targetKey, Map.copyOf(transformers)));
                immutable.put(classKey, Map.copyOf(immutableGroups));
            });
            Index created = new Index(size, Map.copyOf(immutable));
            INDEXES.put(accessTransformers, created);
            System.setProperty(
                "dralerix.runtimePatch.indexSize",
                Integer.toString(size)
            );
            return created;
        }
    }

    /**
     * Reused only when the size and the identity of the first and last configs match. For each
     * package, the first config in list order that declares it becomes the owner, and empty
     * package strings are skipped. Each target's string form maps to its configs in list order. A
     * targets value that is not a Set aborts the build, and the caller falls back.
     */
    private static MixinConfigIndex mixinIndex(List<?> configs) throws Exception {
        synchronized (MIXIN_CONFIG_INDEXES) {
            MixinConfigIndex current = MIXIN_CONFIG_INDEXES.get(configs);
            if (current != null && current.matches(configs)) {
                return current;
            }
            Map<String, List<Object>> targets = new HashMap<>();
            Map<String, Object> packages = new HashMap<>();
            for (Object config : configs) {
                MixinConfigMethods methods = MIXIN_CONFIG_METHODS.get(config.getClass());
                String mixinPackage = String.valueOf(methods.mixinPackage().invoke(config));
                if (!mixinPackage.isEmpty()) {
                    packages.putIfAbsent(mixinPackage, config);
                }
                Object targetSet = methods.targets().invoke(config);
                if (targetSet instanceof Set<?> set) {
                    for (Object target : set) {
                        targets.computeIfAbsent(String.valueOf(target), ignored -> new ArrayList<>()).add(config);
                    }
                    continue;
                }
                throw new IllegalStateException(
                    "Mixin targets are not a Set on " + config.getClass().getName()
                );
            }
            Map<String, List<Object>> immutableTargets = new HashMap<>();
            targets.forEach((targetKey, candidates) -> immutableTargets.put(targetKey, List.copyOf(candidates)));
            MixinConfigIndex created = new MixinConfigIndex(
                configs.size(),
                first(configs),
                last(configs),
                Map.copyOf(immutableTargets),
                Map.copyOf(packages)
            );
            MIXIN_CONFIG_INDEXES.put(configs, created);
            System.setProperty(
                "dralerix.runtimePatch.mixinTargetConfigs",
                Integer.toString(configs.size())
            );
            System.setProperty(
                "dralerix.runtimePatch.mixinTargetClasses",
                Integer.toString(immutableTargets.size())
            );
            return created;
        }
    }

    /**
     * Has no further fallback: any failure becomes an IllegalStateException thrown to the caller
     * of containsClassTarget.
     */
    private static boolean scanContains(Map<?, ?> accessTransformers, Object targetClass) {
        try {
            for (Object target : accessTransformers.keySet()) {
                Object candidate = TARGET_METHODS.get(target.getClass()).asmType().invoke(target);
                if (targetClass.equals(candidate)) {
                    return true;
                }
            }
        } catch (Throwable throwable) {
            throw new IllegalStateException("Could not scan access transformers", throwable);
        }
        return false;
    }

    /**
     * Builds the same two-level shape as one class entry of the index, but mutable, and grouped
     * from map keys rather than values.
     */
    @SuppressWarnings("unchecked")
    private static Map<?, ?> scanTransformers(Map<?, ?> accessTransformers, Object targetClass) {
        Map<Object, Map<String, Object>> result = new HashMap<>();
        try {
            for (Map.Entry<?, ?> entry : accessTransformers.entrySet()) {
                Object target = entry.getKey();
                TargetMethods methods = TARGET_METHODS.get(target.getClass());
                if (!targetClass.equals(methods.asmType().invoke(target))) {
                    continue;
                }
                Object targetType = methods.targetType().invoke(target);
                String targetName = String.valueOf(methods.targetName().invoke(target));
                result
                    .computeIfAbsent(targetType, ignored -> new HashMap<>())
                    .put(targetName, entry.getValue());
            }
        } catch (Throwable throwable) {
            throw new IllegalStateException("Could not scan access transformers", throwable);
        }
        return result;
    }

    /**
     * Identifies a jar by normalized path, size, modification time, module name and version,
     * joined with newlines, e.g. "/mods/x.jar\n1024\n5000\nx\n1.0". A path outside the default
     * filesystem, a blank path, or one that is not a regular file gives null, and no caching
     * happens.
     */
    private static String modulePackageKey(Object secureJar, Object metadata) throws Exception {
        SecureJarMethods jarMethods = SECURE_JAR_METHODS.get(secureJar.getClass());
        Object value = jarMethods.primaryPath().invoke(secureJar);
        if (!(value instanceof Path path)
            || path.getFileSystem() != Path.of(".").getFileSystem()
            || path.toString().isBlank()
            || !Files.isRegularFile(path)) {
            return null;
        }
        ModuleMetadataMethods metadataMethods = MODULE_METADATA_METHODS.get(metadata.getClass());
        String name = String.valueOf(metadataMethods.name().invoke(metadata));
        String version = String.valueOf(metadataMethods.version().invoke(metadata));
        Path normalized = path.toAbsolutePath().normalize();
        return normalized
            + "\n"
            + Files.size(normalized)
            + '\n'
            + Files.getLastModifiedTime(normalized).toMillis()
            + '\n'
            + name
            + '\n'
            + version;
    }

    /**
     * Debounces writes: each miss cancels any pending write and schedules a new one 750 ms later,
     * so a burst of misses produces a single write once the misses stop. cancel(false) lets a
     * write that is already running finish.
     */
    private static void scheduleModulePackageWrite() {
        Path path = modulePackageIndexPath;
        if (path == null) {
            return;
        }
        synchronized (MODULE_PACKAGES) {
            if (modulePackageWrite != null) {
                modulePackageWrite.cancel(false);
            }
            modulePackageWrite = MODULE_CACHE_WRITER.schedule(
                RuntimeTransformationHooks::persistModulePackages,
                750,
                TimeUnit.MILLISECONDS
            );
        }
    }

    private static void persistModulePackages() {
        Path path = modulePackageIndexPath;
        if (path == null) {
            return;
        }
        try {
            // Writes a snapshot, so entries added during the write wait for the next scheduled
            // persist. A failure only sets a property.
            ModulePackageIndexStore.write(path, Map.copyOf(MODULE_PACKAGES));
            System.setProperty("dralerix.runtimePatch.modulePackages", "persisted");
            System.setProperty(
                "dralerix.runtimePatch.modulePackageEntries",
                Integer.toString(MODULE_PACKAGES.size())
            );
        } catch (Throwable throwable) {
            System.setProperty("dralerix.runtimePatch.modulePackages", "persist-failed");
        }
    }

    /**
     * Publishes the current sums after every hit or miss.
     */
    private static void publishModulePackageStats() {
        System.setProperty(
            "dralerix.runtimePatch.modulePackageHits",
            Long.toString(MODULE_PACKAGE_HITS.sum())
        );
        System.setProperty(
            "dralerix.runtimePatch.modulePackageMisses",
            Long.toString(MODULE_PACKAGE_MISSES.sum())
        );
    }

    /**
     * Walks from the runtime class upward, skipping non-public classes, and returns the first
     * public no-argument method with the name declared on a public class, so invoke does not fail
     * on a hidden implementation class. Interfaces are not searched. When nothing matches it
     * throws, and ClassValue.get passes that exception to its caller.
     */
    private static Method publicMethod(Class<?> type, String name) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            if (!Modifier.isPublic(current.getModifiers())) {
                continue;
            }
            try {
                Method method = current.getDeclaredMethod(name);
                if (Modifier.isPublic(method.getModifiers())) {
                    return method;
                }
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new IllegalStateException("No public method " + name + " on " + type.getName());
    }

    /**
     * Returns the first matching method in getMethods order, which covers superclasses and
     * interfaces. Throws when no method matches.
     */
    private static Method inheritedPublicMethod(Class<?> type, String name, int parameters) {
        for (Method method : type.getMethods()) {
            if (
                method.getName().equals(name)
                    && method.getParameterCount() == parameters
                    && Modifier.isPublic(method.getModifiers())
            ) {
                return method;
            }
        }
        throw new IllegalStateException("No public method " + name + " on " + type.getName());
    }

    /**
     * Marks, through a property, that an access transformer hook has been called at least once.
     */
    private static void reportInvoked() {
        if (invoked) {
            return;
        }
        invoked = true;
        System.setProperty("dralerix.runtimePatch.invoked", "true");
    }

    /**
     * Records the class and message of a fallback cause, skipping the write once the flag is set.
     */
    private static void reportFallback(Throwable throwable) {
        if (fallbackReported) {
            return;
        }
        fallbackReported = true;
        System.setProperty(
            "dralerix.runtimePatch.fallback",
            throwable.getClass().getName()
                + (throwable.getMessage() == null ? "" : ": " + throwable.getMessage())
        );
    }

    /**
     * The fallback marker is written on every failure, but the failure detail only on the first.
     */
    private static void reportMixinIndexFailure(Throwable throwable) {
        System.setProperty("dralerix.runtimePatch.mixinTargets", "fallback");
        if (!MIXIN_INDEX_FAILURE_REPORTED.compareAndSet(false, true)) {
            return;
        }
        System.setProperty(
            "dralerix.runtimePatch.mixinTargetFailure",
            throwable.getClass().getName()
                + (throwable.getMessage() == null ? "" : ": " + throwable.getMessage())
        );
    }

    /**
     * Scans declared fields in getDeclaredFields order. Collecting starts at the field named
     * firstConstant, and from then on every int field is read as a static value. The first name
     * seen for each value wins, the array is sized to the largest value plus one, and negative
     * values are dropped. Example: A=2, B=5, C=2 gives length 6, slot 2 "A", slot 5 "B". If
     * firstConstant is absent, the result is an empty array.
     */
    private static String[] collectIntegerConstants(Class<?> owner, String firstConstant) {
        Map<Integer, String> names = new HashMap<>();
        boolean collecting = false;
        try {
            for (Field field : owner.getDeclaredFields()) {
                if (!collecting && field.getName().equals(firstConstant)) {
                    collecting = true;
                }
                if (collecting && field.getType() == Integer.TYPE) {
                    names.putIfAbsent(field.getInt(null), field.getName());
                }
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
        int maximum = names.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1);
        String[] indexed = new String[Math.max(0, maximum + 1)];
        names.forEach((opcode, name) -> {
            if (opcode >= 0) {
                indexed[opcode] = name;
            }
        });
        return indexed;
    }

    /**
     * Returns a declared method of the exact class made accessible, or throws when it is missing
     * or cannot be opened.
     */
    private static Method accessibleMethod(Class<?> type, String name) {
        try {
            Method method = type.getDeclaredMethod(name);
            if (!method.trySetAccessible()) {
                throw new IllegalStateException(
                    "Cannot access " + type.getName() + "." + name
                );
            }
            return method;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(
                "No method " + name + " on " + type.getName(),
                exception
            );
        }
    }

    /**
     * Gives null for an empty list, so two empty lists match in MixinConfigIndex.matches.
     */
    private static Object first(List<?> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    private static Object last(List<?> values) {
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    /**
     * The accessors used on transformer targets: class type, target type and target name.
     */
    private record TargetMethods(
        Method asmType,
        Method targetType,
        Method targetName
    ) {
    }

    /**
     * sourceSize is the transformer map's size when the index was built; byClass maps class type
     * to its immutable two-level group.
     */
    private record Index(int sourceSize, Map<Object, Map<?, ?>> byClass) {
    }

    private record MixinConfigMethods(
        Method mixinPackage,
        Method targets
    ) {
    }

    private record SecureJarMethods(Method primaryPath, Method packages) {
    }

    private record ModuleMetadataMethods(Method name, Method version) {
    }

    /**
     * byRegistry holds handlers tied to one registry key; generic holds those with no key, which
     * every filter receives.
     */
    private record ObjectHolderIndex(
        int sourceSize,
        Map<Object, List<Object>> byRegistry,
        List<Object> generic
    ) {
    }

    /**
     * first and last hold the list's end elements at build time, compared by identity in matches.
     */
    private record MixinConfigIndex(
        int sourceSize,
        Object first,
        Object last,
        Map<String, List<Object>> targetConfigs,
        Map<String, Object> packageOwners
    ) {
        /**
         * Uses == on the end elements, so a new config object at either end triggers a rebuild
         * even if it is equal to the old one.
         */
        private boolean matches(List<?> configs) {
            return sourceSize == configs.size()
                && first == RuntimeTransformationHooks.first(configs)
                && last == RuntimeTransformationHooks.last(configs);
        }

        /**
         * Tries prefixes ending in a dot, longest first: "a.b.C" tries "a.b." and then "a.".
         * Stored packages must end with a dot to ever match, and a name with no dot returns null.
         */
        private Object packageOwner(String className) {
            for (int separator = className.length(); separator > 0;) {
                // lastIndexOf from separator minus one finds the next dot to the left of the
                // previous one.
                separator = className.lastIndexOf('.', separator - 1);
                if (separator < 0) {
                    return null;
                }
                Object owner = packageOwners.get(className.substring(0, separator + 1));
                if (owner != null) {
                    return owner;
                }
            }
            return null;
        }
    }
}

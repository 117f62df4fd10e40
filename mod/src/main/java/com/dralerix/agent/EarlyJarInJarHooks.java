/*
 * Caches which nested Jar-in-Jar mods were picked so a later launch can skip the scan. tryLoad
 * fingerprints the top-level mods and compares them with the on-disk index. On a match it rebuilds
 * the selection by reopening each recorded nested path through the locator. Otherwise it starts a
 * per-thread ScanSession and returns null so the normal scan runs. recordLoaded then notes the
 * parent and nested-path chain behind each nested mod, and recordResult maps the final dependency
 * list onto those chains and writes a new index; all three must run on the same thread. Outcomes
 * are reported through the dralerix.agent.cache system properties.
 */
package com.dralerix.agent;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** Hook targets that cache and replay Jar-in-Jar selections through an on-disk index. */
public final class EarlyJarInJarHooks {
  /**
   * Entry that prefetchMetadata reads in full and then discards.
   */
  private static final String METADATA_PATH = "META-INF/jarjar/metadata.json";
  /**
   * Shared by every prefetch pool, so thread names stay distinct across calls.
   */
  private static final AtomicInteger THREAD_ID = new AtomicInteger();
  /**
   * Carries scan state from tryLoad to recordLoaded and recordResult; it is visible only on the
   * thread that set it.
   */
  private static final ThreadLocal<ScanSession> SESSION = new ThreadLocal<>();
  /**
   * Compared by reference to tell jars on disk from paths inside nested jar file systems.
   */
  private static final FileSystem DEFAULT_FILE_SYSTEM = Path.of(".").getFileSystem();
  /**
   * While null, no index is read or written, and recordResult returns without storing anything.
   */
  private static volatile Path indexPath;
  /**
   * Caps the prefetch pool size. A value of zero or less makes pool creation throw once eight or
   * more parents are present.
   */
  private static volatile int threads = 4;
  private static volatile boolean parallelMetadata = true;
  /**
   * Stored in every index written. An index carrying a different value is rejected as a miss.
   */
  private static volatile String targetFingerprint = "unknown";

  private EarlyJarInJarHooks() {}

  /**
   * Must run before tryLoad for the cache to take effect, because tryLoad reads these fields on
   * each call.
   */
  public static void configure(Path path, int workerCount, boolean parallel) {
    indexPath = path;
    threads = workerCount;
    parallelMetadata = parallel;
  }

  public static void setTargetFingerprint(String fingerprint) {
    targetFingerprint = fingerprint;
  }

  /**
   * Returns the rebuilt dependency list on a hit. Returns null on a miss or failure, which leaves
   * the caller to do its own scan while recording is armed.
   */
  public static Object tryLoad(Object locator, Iterable<?> loadedMods) {
    List<ParentFingerprint> parents = null;
    try {
      List<Object> mods = toList(loadedMods);
      parents = fingerprint(mods);
      RuntimeTransformationHooks.activateClassByteCache(targetFingerprint, parents);
      Path path = indexPath;
      // With no index file, the code goes straight to a fresh session and sets no miss reason.
      if (path != null && Files.isRegularFile(path)) {
        JarJarIndex index = JarJarIndexStore.read(path);
        if (!targetFingerprint.equals(index.targetFingerprint())) {
          reportMiss("locator-bytecode-changed");
        } else {
          // On a size difference the shorter length is reported. For example, 10 current and 9
          // stored parents give 9, so the reason becomes "parent-9-changed".
          int mismatch = firstMismatch(parents, index.parents());
          if (mismatch < 0) {
            Object cached = reconstruct(locator, mods, index.dependencies());
            // A hit has no reason, so any earlier reason property is cleared.
            System.setProperty("dralerix.agent.cache", "hit");
            System.clearProperty("dralerix.agent.cache.reason");
            System.out.println(
                "[Dralerix Agent] Reused "
                    + index.dependencies().size()
                    + " Jar-in-Jar selections");
            return cached;
          }
          reportMiss("parent-" + mismatch + "-changed");
        }
      }
      // The session exists only when a fresh scan will follow, so recordResult writes an index
      // only after a miss.
      SESSION.set(new ScanSession(mods, parents));
      if (parallelMetadata) {
        prefetchMetadata(parents);
      }
      System.setProperty("dralerix.agent.cache", "miss");
    } catch (Throwable throwable) {
      try {
        if (indexPath != null) {
          Files.deleteIfExists(indexPath);
        }
        List<Object> mods = toList(loadedMods);
        // Fingerprinting may already have succeeded before the failure, so it is reused rather
        // than repeated.
        if (parents == null) {
          parents = fingerprint(mods);
        }
        SESSION.set(new ScanSession(mods, parents));
        if (parallelMetadata) {
          prefetchMetadata(parents);
        }
      } catch (Throwable recoveryFailure) {
        // If recovery also fails, no session remains, so both record hooks return at once and no
        // index is written this run.
        SESSION.remove();
      }
      System.setProperty("dralerix.agent.cache", "fallback");
      System.setProperty("dralerix.agent.cache.reason", describe(throwable));
      System.err.println(
          "[Dralerix Agent] Jar-in-Jar cache lookup failed; using Forge: " + throwable);
    }
    return null;
  }

  /**
   * Called for each nested load with its parent, nested path and Optional result. Paths chain
   * through nested parents: if a.jar inside top-level mod 3 yields b.jar, then b is stored as (3,
   * [a.jar, b.jar]).
   */
  public static void recordLoaded(Object parent, Object nestedPath, Object optionalResult) {
    ScanSession session = SESSION.get();
    // A missing session or an empty result leaves nothing to record.
    if (session == null || !(optionalResult instanceof Optional<?> optional) || optional.isEmpty()) {
      return;
    }
    try {
      LoadedDependency parentDependency = session.loaded.get(parent);
      Integer parentIndex =
          parentDependency == null
              ? session.parentIndex(parent)
              : Integer.valueOf(parentDependency.parentIndex);
      if (parentIndex == null) {
        System.setProperty("dralerix.agent.cache.recordReason", "unmatched-parent");
        return;
      }
      List<String> nestedPaths =
          parentDependency == null
              ? List.of(nestedPath.toString())
              : appendPath(parentDependency.nestedPaths, nestedPath.toString());
      session.loaded.put(
          optional.get(), new LoadedDependency(parentIndex, nestedPaths));
    } catch (Throwable ignored) {
    }
  }

  /**
   * The session is removed before any work, so the thread starts clean even if the write fails.
   * Each dependency is matched first by object, then by locator identity among nested loads, and
   * then as a top-level mod by index, secure jar, path, identity or unique file identity.
   */
  public static void recordResult(Object locator, Iterable<?> loadedMods, List<?> dependencies) {
    ScanSession session = SESSION.get();
    SESSION.remove();
    if (session == null || indexPath == null) {
      return;
    }
    try {
      List<JarJarIndex.Dependency> stored = new ArrayList<>(dependencies.size());
      for (Object dependency : dependencies) {
        LoadedDependency loaded = session.loaded.get(dependency);
        if (loaded == null) {
          loaded = session.loadedByIdentity(locator, dependency);
        }
        if (loaded == null) {
          Integer sourceIndex = session.parentIndex(dependency);
          if (sourceIndex == null) {
            sourceIndex = session.sourceIndexByIdentity(locator, dependency);
          }
          if (sourceIndex == null) {
            sourceIndex = uniqueSourceIndexByFileIdentity(session.mods, dependency);
          }
          // One unmatched dependency abandons the whole write, so an index never holds a partial
          // list.
          if (sourceIndex == null) {
            String detail = dependencyDetail(locator, dependency);
            System.setProperty(
                "dralerix.agent.cache.recordReason",
                "unmatched-dependency-" + stored.size() + "-" + detail);
            System.out.println(
                "[Dralerix Agent] Jar-in-Jar selections were not persisted: unmatched dependency "
                    + stored.size()
                    + " ("
                    + detail
                    + ")");
            return;
          }
          // A top-level match gets an empty path list, so reconstruct returns the parent mod
          // itself.
          stored.add(
              new JarJarIndex.Dependency(
                  sourceIndex, List.of(), identify(locator, session.mods.get(sourceIndex))));
        } else {
          stored.add(
              new JarJarIndex.Dependency(
                  loaded.parentIndex, loaded.nestedPaths, identify(locator, dependency)));
        }
      }
      // Dependency order is preserved here, and reconstruct replays it in the same order.
      JarJarIndexStore.write(
          indexPath, new JarJarIndex(targetFingerprint, session.parents, stored));
      System.out.println(
          "[Dralerix Agent] Recorded " + stored.size() + " Jar-in-Jar selections");
    } catch (Throwable throwable) {
      System.err.println(
          "[Dralerix Agent] Could not persist Jar-in-Jar selections: " + throwable);
    }
  }

  /**
   * For each dependency, the code starts at its parent mod and passes each nested path in turn to
   * loadModFileFrom, feeding every result into the next call. It then checks the identifyMod
   * string against the stored one. On any failure it closes what it opened, records a miss reason
   * and rethrows to tryLoad.
   */
  private static Object reconstruct(
      Object locator, List<Object> mods, List<JarJarIndex.Dependency> dependencies)
      throws Exception {
    List<Object> loaded = new ArrayList<>(dependencies.size());
    List<Object> opened = new ArrayList<>();
    try {
      Method load = findMethod(locator.getClass(), "loadModFileFrom", 2);
      load.setAccessible(true);
      for (int index = 0; index < dependencies.size(); index++) {
        JarJarIndex.Dependency dependency = dependencies.get(index);
        // Guards against an index whose parent indexes fall outside the current mod list.
        if (dependency.parentIndex() < 0 || dependency.parentIndex() >= mods.size()) {
          throw new IllegalStateException(
              "dependency-" + index + " has invalid parent index " + dependency.parentIndex());
        }
        Object parent = mods.get(dependency.parentIndex());
        Object mod = parent;
        for (String nestedPath : dependency.nestedPaths()) {
          Object value = load.invoke(locator, mod, Path.of(nestedPath));
          if (!(value instanceof Optional<?> optional) || optional.isEmpty()) {
            throw new IllegalStateException(
                "dependency-" + index + " path " + nestedPath + " could not be loaded");
          }
          mod = optional.get();
          // Only mods opened here are tracked. The top-level parents belong to the caller and are
          // never closed.
          opened.add(mod);
        }
        loaded.add(mod);
        String identity = identify(locator, mod);
        if (!dependency.identity().equals(identity)) {
          throw new IllegalStateException(
              "dependency-"
                  + index
                  + " identity changed from "
                  + dependency.identity()
                  + " to "
                  + identity);
        }
      }
      return loaded;
    } catch (Throwable throwable) {
      closeLoaded(opened);
      reportMiss("reconstruct-" + describe(throwable));
      if (throwable instanceof Exception exception) {
        throw exception;
      }
      // Errors and other non-Exception throwables are wrapped to fit the throws clause.
      throw new IllegalStateException(throwable);
    }
  }

  /**
   * Writing and verifying both use this same string. String.valueOf turns a null identity into
   * "null".
   */
  private static String identify(Object locator, Object mod) throws Exception {
    Method identify = findMethod(locator.getClass(), "identifyMod", 1);
    identify.setAccessible(true);
    return String.valueOf(identify.invoke(locator, mod));
  }

  /**
   * Takes the first declared method found with a matching name and parameter count, searching from
   * the subclass upward. Parameter types are ignored, so overloads with equal arity are ambiguous.
   */
  private static Method findMethod(Class<?> type, String name, int parameters)
      throws NoSuchMethodException {
    for (Class<?> current = type; current != null; current = current.getSuperclass()) {
      for (Method method : current.getDeclaredMethods()) {
        if (method.getName().equals(name) && method.getParameterCount() == parameters) {
          return method;
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  /**
   * Copies the iterable so that positions stay stable as parent indexes.
   */
  private static List<Object> toList(Iterable<?> values) {
    List<Object> result = new ArrayList<>();
    values.forEach(result::add);
    return result;
  }

  private static List<String> appendPath(List<String> parentPaths, String nestedPath) {
    List<String> result = new ArrayList<>(parentPaths.size() + 1);
    result.addAll(parentPaths);
    result.add(nestedPath);
    return List.copyOf(result);
  }

  /**
   * A mod on the default file system is keyed by its absolute, normalized path. Any other mod is
   * keyed as "virtual:<index>:<class>:<type>:<name>", so moving it changes its key. Size and
   * timestamp are -1 when the path is not a regular file. Reflection failures propagate to
   * tryLoad.
   */
  private static List<ParentFingerprint> fingerprint(List<Object> mods)
      throws Exception {
    List<ParentFingerprint> result = new ArrayList<>(mods.size());
    for (int index = 0; index < mods.size(); index++) {
      Object mod = mods.get(index);
      Path path = physicalPath(mod);
      ParentFingerprint fileFingerprint = fileFingerprint(path);
      boolean physical =
          path.getFileSystem() == DEFAULT_FILE_SYSTEM
              && !path.toString().isBlank();
      String identity = physical ? path.toString() : virtualIdentity(mod, index);
      result.add(
          new ParentFingerprint(
              identity, fileFingerprint.size(), fileFingerprint.modifiedMillis()));
    }
    return List.copyOf(result);
  }

  /**
   * Only size and timestamp from this result are used by fingerprint, which replaces the path
   * string with its own identity.
   */
  static ParentFingerprint fileFingerprint(Path path) {
    try {
      BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
      // Only regular files carry size and timestamp; anything else gets -1 for both.
      if (attributes.isRegularFile()) {
        return new ParentFingerprint(
            path.toString(), attributes.size(), attributes.lastModifiedTime().toMillis());
      }
    } catch (Exception ignored) {
    }
    return new ParentFingerprint(path.toString(), -1, -1);
  }

  private static Object secureJar(Object mod) throws Exception {
    Method secureJarMethod = findMethod(mod.getClass(), "getSecureJar", 0);
    secureJarMethod.setAccessible(true);
    return secureJarMethod.invoke(mod);
  }

  /**
   * Normalizing makes different spellings of the same jar produce one key. A primary path that is
   * not a Path fails with a cast error.
   */
  private static Path physicalPath(Object mod) throws Exception {
    Object secureJar = secureJar(mod);
    Method primaryPath = findMethod(secureJar.getClass(), "getPrimaryPath", 0);
    primaryPath.setAccessible(true);
    return ((Path) primaryPath.invoke(secureJar)).toAbsolutePath().normalize();
  }

  private static String virtualIdentity(Object mod, int index) {
    return "virtual:" + index + ":" + virtualIdentityBase(mod);
  }

  private static String virtualIdentityBase(Object mod) {
    String name = invokeString(mod, "getFileName");
    String type = invokeString(mod, "getType");
    return mod.getClass().getName() + ":" + type + ":" + name;
  }

  /**
   * Any failure, including a missing method, yields the literal "unknown".
   */
  private static String invokeString(Object target, String methodName) {
    try {
      Method method = findMethod(target.getClass(), methodName, 0);
      method.setAccessible(true);
      return String.valueOf(method.invoke(target));
    } catch (Throwable ignored) {
      return "unknown";
    }
  }

  /**
   * Matches a dependency to a mod by class name, file name and type.
   *
   * <p>Returns null when the file name or type is unknown, or when more than one mod matches.
   */
  static Integer uniqueSourceIndexByFileIdentity(List<?> mods, Object dependency) {
    String fileName = invokeString(dependency, "getFileName");
    String type = invokeString(dependency, "getType");
    // Prevents mods whose names could not be read from all matching one another on "unknown".
    if (fileName.isBlank() || "unknown".equals(fileName) || "unknown".equals(type)) {
      return null;
    }
    String className = dependency.getClass().getName();
    Integer match = null;
    for (int index = 0; index < mods.size(); index++) {
      Object candidate = mods.get(index);
      if (!className.equals(candidate.getClass().getName())
          || !fileName.equals(invokeString(candidate, "getFileName"))
          || !type.equals(invokeString(candidate, "getType"))) {
        continue;
      }
      if (match != null) {
        return null;
      }
      match = index;
    }
    return match;
  }

  /**
   * Line breaks are replaced so the detail fits on one property value and one log line.
   */
  private static String dependencyDetail(Object locator, Object dependency) {
    StringBuilder detail = new StringBuilder();
    try {
      detail.append(identify(locator, dependency));
    } catch (Throwable ignored) {
      detail.append("unknown-id");
    }
    detail.append(':').append(dependency.getClass().getName());
    detail.append(':').append(invokeString(dependency, "getFileName"));
    try {
      detail.append(':').append(physicalPath(dependency));
    } catch (Throwable throwable) {
      detail.append(":no-path-").append(describe(throwable));
    }
    return detail.toString().replace('\n', '_').replace('\r', '_');
  }

  /**
   * Skipped for fewer than eight parents. Otherwise each physical parent's metadata entry is read
   * in parallel and discarded, and the call blocks until all reads end. Read errors inside a jar
   * are ignored.
   */
  private static void prefetchMetadata(List<ParentFingerprint> parents) {
    if (parents.size() < 8) {
      return;
    }
    ExecutorService executor =
        Executors.newFixedThreadPool(
            Math.min(threads, parents.size()),
            runnable -> {
              Thread thread = new Thread(runnable, "Dralerix-JarJar-" + THREAD_ID.incrementAndGet());
              thread.setDaemon(true);
              // Daemon threads at one step below normal priority, so the pool neither holds the
              // JVM open nor competes with startup work.
              thread.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1));
              return thread;
            });
    try {
      CompletableFuture<?>[] futures =
          parents.stream()
              .map(
                  parent -> CompletableFuture.runAsync(
                      () -> {
                        if (parent.path().startsWith("virtual:")) {
                          return;
                        }
                        Path path = Path.of(parent.path());
                        if (!Files.isRegularFile(path)) {
                          return;
                        }
                        // The second argument disables signature verification for this read.
                        try (JarFile jar = new JarFile(path.toFile(), false)) {
                          JarEntry entry = jar.getJarEntry(METADATA_PATH);
                          if (entry != null) {
                            try (InputStream input = jar.getInputStream(entry)) {
                              input.transferTo(OutputSink.INSTANCE);
                            }
                          }
                        } catch (Exception ignored) {
                        }
                      },
                      executor))
              .toArray(CompletableFuture[]::new);
      CompletableFuture.allOf(futures).join();
    } finally {
      // Lets idle pool threads exit, because each call creates a new pool.
      executor.shutdown();
    }
  }

  /**
   * Closes the file systems of nested mods opened by a failed reconstruct. Mods on the default
   * file system are left alone.
   */
  private static void closeLoaded(List<Object> loaded) {
    for (Object mod : loaded) {
      try {
        Method method = findMethod(mod.getClass(), "getFilePath", 0);
        method.setAccessible(true);
        FileSystem fileSystem = ((Path) method.invoke(mod)).getFileSystem();
        if (fileSystem != DEFAULT_FILE_SYSTEM && fileSystem.isOpen()) {
          fileSystem.close();
        }
      } catch (Throwable ignored) {
      }
    }
  }

  /**
   * Returns -1 when both lists have the same length and equal elements; otherwise it returns the
   * first differing position.
   */
  private static int firstMismatch(List<ParentFingerprint> current, List<ParentFingerprint> stored) {
    if (current.size() != stored.size()) {
      return Math.min(current.size(), stored.size());
    }
    for (int index = 0; index < current.size(); index++) {
      if (!current.get(index).equals(stored.get(index))) {
        return index;
      }
    }
    return -1;
  }

  private static void reportMiss(String reason) {
    System.setProperty("dralerix.agent.cache.reason", reason);
    System.out.println("[Dralerix Agent] Jar-in-Jar cache miss: " + reason);
  }

  /**
   * Reports the deepest cause, for example "IllegalStateException-dependency-0 path x could not be
   * loaded". The loop stops on a cause that points to itself.
   */
  private static String describe(Throwable throwable) {
    Throwable current = throwable;
    while (current.getCause() != null && current.getCause() != current) {
      current = current.getCause();
    }
    String message = current.getMessage();
    return current.getClass().getSimpleName()
        + (message == null || message.isBlank() ? "" : "-" + message);
  }

  /**
   * Index maps are filled once in the constructor. The path and virtual maps are plain HashMaps
   * that are only read afterwards.
   */
  private static final class ScanSession {
    private final List<Object> mods;
    private final List<ParentFingerprint> parents;
    private final Map<Object, Integer> parentIndexes =
        Collections.synchronizedMap(new IdentityHashMap<>());
    private final Map<Object, Integer> secureJarIndexes =
        Collections.synchronizedMap(new IdentityHashMap<>());
    private final Map<String, Integer> physicalPathIndexes = new HashMap<>();
    private final Map<String, Integer> virtualIndexes = new HashMap<>();
    /**
     * Holds each nested mod found during the scan, keyed by object identity.
     */
    private final Map<Object, LoadedDependency> loaded =
        Collections.synchronizedMap(new IdentityHashMap<>());

    private ScanSession(List<Object> mods, List<ParentFingerprint> parents) {
      // A copy, so later changes to the caller's list cannot shift indexes.
      this.mods = List.copyOf(mods);
      this.parents = parents;
      for (int index = 0; index < mods.size(); index++) {
        Object mod = mods.get(index);
        parentIndexes.put(mod, index);
        try {
          secureJarIndexes.put(secureJar(mod), index);
          Path path = physicalPath(mod);
          if (path.getFileSystem() == DEFAULT_FILE_SYSTEM && !path.toString().isBlank()) {
            physicalPathIndexes.putIfAbsent(path.toString(), index);
          } else {
            // Mods outside the default file system are keyed by class, type and file name;
            // the first mod with a given key wins.
            virtualIndexes.putIfAbsent(virtualIdentityBase(mod), index);
          }
        } catch (Throwable ignored) {
        }
      }
    }

    /**
     * Looks up a mod's index by object first, then by secure jar, then by path or virtual key. It
     * returns null when nothing matches or reflection fails.
     */
    private Integer parentIndex(Object parent) {
      Integer index = parentIndexes.get(parent);
      if (index != null) {
        return index;
      }
      try {
        // Fall back to the secure jar, then to the physical path or virtual identity.
        index = secureJarIndexes.get(secureJar(parent));
        if (index != null) {
          return index;
        }
        Path path = physicalPath(parent);
        if (path.getFileSystem() == DEFAULT_FILE_SYSTEM && !path.toString().isBlank()) {
          return physicalPathIndexes.get(path.toString());
        }
        return virtualIndexes.get(virtualIdentityBase(parent));
      } catch (Throwable ignored) {
        return null;
      }
    }

    /**
     * A linear search calling identifyMod on every recorded entry, with the map lock held for the
     * iteration as the synchronized wrapper requires.
     */
    private LoadedDependency loadedByIdentity(Object locator, Object dependency) {
      String expected;
      try {
        expected = identify(locator, dependency);
      } catch (Throwable ignored) {
        return null;
      }
      synchronized (loaded) {
        for (Map.Entry<Object, LoadedDependency> entry : loaded.entrySet()) {
          try {
            if (expected.equals(identify(locator, entry.getKey()))) {
              return entry.getValue();
            }
          } catch (Throwable ignored) {
          }
        }
        return null;
      }
    }

    /**
     * Returns the first top-level mod whose identity string equals the dependency's.
     */
    private Integer sourceIndexByIdentity(Object locator, Object dependency) {
      String expected;
      try {
        expected = identify(locator, dependency);
      } catch (Throwable ignored) {
        return null;
      }

      for (int index = 0; index < mods.size(); index++) {
        try {
          if (expected.equals(identify(locator, mods.get(index)))) {
            return index;
          }
        } catch (Throwable ignored) {
        }
      }
      return null;
    }
  }

  /**
   * Position in the session's mod list, plus the nested-path chain to open from that parent.
   */
  private record LoadedDependency(int parentIndex, List<String> nestedPaths) {
  }

  /**
   * Discards all bytes. It is stateless, so one instance serves every prefetch thread.
   */
  private static final class OutputSink extends OutputStream {
    private static final OutputSink INSTANCE = new OutputSink();

    @Override
    public void write(int value) {}

    @Override
    public void write(byte[] bytes, int offset, int length) {}
  }
}

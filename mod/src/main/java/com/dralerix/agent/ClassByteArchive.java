/*
 * Keeps class file bytes per module between runs in a compressed on-disk archive with two
 * generations, "a" and "b", chosen by a small pointer file. open loads the generation the pointer
 * names when its fingerprint matches; lookups through cached then serve copies out of one inflated
 * buffer, and recording stays off. Otherwise open returns an empty instance that gathers bytes
 * through record, and finish writes them to the other generation and only then flips the pointer.
 * Modules are keyed by descriptor name plus a normalized location. Status, entry counts, sizes,
 * hits and misses are published as system properties.
 */
package com.dralerix.agent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.module.ModuleReference;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

/**
 * An instance is either loaded (read passes recordingEnabled false) or recording (open's fallback
 * passes true with an empty cache), never both.
 */
final class ClassByteArchive {

    /**
     * Checked as the first two big-endian ints of the file; read rejects a file where either
     * differs.
     */
    private static final int MAGIC = 1280066370;
    private static final int SCHEMA = 3;
    /**
     * Caps the on-disk size read accepts, the summed raw class bytes in read, and the recorded
     * total in record; being below Integer.MAX_VALUE it keeps the (int) cast of the summed length
     * in read within range.
     */
    private static final int MAX_FILE_BYTES = 1_500_000_000;
    private static final int MAX_MODULES = 16_384;
    private static final int MAX_ENTRIES = 500_000;
    private static final int MAX_STRING_BYTES = 1_048_576;
    private static final int MAX_CLASS_BYTES = 64 * 1024 * 1024;
    private static final byte[] EMPTY_BYTES = new byte[0];

    private final Path basePath;
    private final String fingerprint;
    /**
     * Module key to class name to a segment of expanded; Map.of() for a recording instance, so
     * expanded is never touched there.
     */
    private final Map<String, Map<String, Segment>> cached;
    /**
     * All stored class bytes concatenated in entry order; null when recording.
     */
    private final byte[] expanded;
    /**
     * Module key to class name to bytes; putIfAbsent in record keeps the first bytes seen for a
     * class.
     */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, byte[]>> recorded = new ConcurrentHashMap<>();
    /**
     * Identity map, so each ModuleReference object builds its key string once.
     */
    private final Map<ModuleReference, String> moduleKeys = Collections.synchronizedMap(new IdentityHashMap<>());
    private final LongAdder hits = new LongAdder();
    private final LongAdder misses = new LongAdder();
    /**
     * Sum of lengths of distinct recorded entries, compared against MAX_FILE_BYTES.
     */
    private final LongAdder recordedBytes = new LongAdder();
    /**
     * Volatile because record may run on several threads while record or finish switches it off.
     */
    private volatile boolean recordingEnabled;

    private ClassByteArchive(
        Path basePath,
        String fingerprint,
        Map<String, Map<String, Segment>> cached,
        byte[] expanded,
        boolean recordingEnabled
    ) {
        this.basePath = basePath;
        this.fingerprint = fingerprint;
        this.cached = cached;
        this.expanded = expanded;
        this.recordingEnabled = recordingEnabled;
    }

    /**
     * Status ends as "loaded" on success, "stale" on fingerprint mismatch, "invalid" on any other
     * failure (including buffer underflow from a short header), or "recording" when no pointer or
     * file exists.
     */
    static ClassByteArchive open(Path basePath, String fingerprint) {
        String status = "recording";
        Path selected = selectedArchive(basePath);
        if (selected != null && Files.isRegularFile(selected)) {
            try {
                ClassByteArchive archive = read(basePath, selected, fingerprint);
                System.setProperty("dralerix.runtimePatch.classArchiveBytes", Long.toString(Files.size(selected)));
                archive.publish("loaded");
                // Runs only after a successful load, so a failed load never deletes the other
                // generation.
                deleteStaleGeneration(basePath, selected);
                return archive;
            } catch (FingerprintMismatch ignored) {
                status = "stale";
            } catch (Throwable throwable) {
                status = "invalid";
                System.setProperty("dralerix.runtimePatch.classArchiveDetail", throwable.toString());
            }
        }
        ClassByteArchive archive = new ClassByteArchive(basePath, fingerprint, Map.of(), null, true);
        archive.publish(status);
        return archive;
    }

    /**
     * Returns null on a miss and otherwise a fresh copy, so callers cannot alter the shared
     * buffer; every call republishes both counters.
     */
    byte[] cached(ModuleReference reference, String className) {
        Map<String, Segment> classes = cached.get(moduleKey(reference));
        Segment segment = classes == null ? null : classes.get(className);
        if (segment == null) {
            misses.increment();
            publishCounters();
            return null;
        }
        hits.increment();
        publishCounters();
        // A zero-length class gets the shared empty array instead of a copy.
        if (segment.length == 0) {
            return EMPTY_BYTES;
        }
        byte[] result = new byte[segment.length];
        System.arraycopy(expanded, segment.offset, result, 0, result.length);
        return result;
    }

    /**
     * Skips single classes over MAX_CLASS_BYTES without disabling recording.
     */
    void record(ModuleReference reference, String className, byte[] bytes) {
        if (!recordingEnabled || bytes.length > MAX_CLASS_BYTES) {
            return;
        }
        long current = recordedBytes.sum();
        // Example: 1,450,000,000 bytes recorded plus a 60,000,000-byte class gives 1,510,000,000,
        // which exceeds the limit; recording switches off, so finish then returns early and
        // nothing from this run is persisted.
        if (current + bytes.length > MAX_FILE_BYTES) {
            recordingEnabled = false;
            System.setProperty("dralerix.runtimePatch.classArchive", "record-limit");
            return;
        }
        // The clone keeps later changes to the caller's array out of what gets written.
        byte[] stable = bytes.length == 0 ? EMPTY_BYTES : bytes.clone();
        byte[] previous = recorded
            .computeIfAbsent(moduleKey(reference), ignored -> new ConcurrentHashMap<>())
            .putIfAbsent(className, stable);
        // Only a newly stored class adds to the byte total; a duplicate name in the same module
        // adds nothing.
        if (previous == null) {
            recordedBytes.add(stable.length);
        }
    }

    /**
     * Synchronized, and recording is switched off before writing, so a second call returns at once
     * and later record calls are dropped; a loaded instance never writes.
     */
    synchronized void finish() {
        if (!recordingEnabled || recorded.isEmpty()) {
            return;
        }
        recordingEnabled = false;
        try {
            writeAlternate();
            publish("persisted");
            recorded.clear();
        } catch (Throwable throwable) {
            publish("persist-failed");
            System.setProperty("dralerix.runtimePatch.classArchiveDetail", throwable.toString());
        }
    }

    long hitCount() {
        return hits.sum();
    }

    long missCount() {
        return misses.sum();
    }

    int cachedEntryCount() {
        return cached.values().stream().mapToInt(Map::size).sum();
    }

    private int recordedEntryCount() {
        return recorded.values().stream().mapToInt(Map::size).sum();
    }

    /**
     * Layout: magic, schema, fingerprint, module count, module keys, entry count, then per entry
     * module index, class name and length, then one raw deflate stream of all class bytes in entry
     * order.
     */
    private static ClassByteArchive read(Path basePath, Path path, String expectedFingerprint) throws IOException {
        long size = Files.size(path);
        // Sixteen bytes is the four ints that come before any variable data: magic, schema,
        // fingerprint length and module count.
        if (size < 16 || size > MAX_FILE_BYTES) {
            throw new IOException("Invalid class archive size: " + size);
        }
        // ByteBuffer defaults to big-endian, which matches what DataOutputStream writes.
        byte[] archive = Files.readAllBytes(path);
        ByteBuffer input = ByteBuffer.wrap(archive);
        if (input.getInt() != MAGIC || input.getInt() != SCHEMA) {
            throw new IOException("Unsupported class byte archive");
        }
        String storedFingerprint = readString(input);
        if (!storedFingerprint.equals(expectedFingerprint)) {
            // A separate exception type lets open report "stale" rather than "invalid".
            throw new FingerprintMismatch();
        }

        int moduleCount = checked(input.getInt(), MAX_MODULES, "module");
        List<String> modules = new ArrayList<>(moduleCount);
        for (int index = 0; index < moduleCount; index++) modules.add(readString(input));

        int entryCount = checked(input.getInt(), MAX_ENTRIES, "entry");
        List<PendingSegment> pending = new ArrayList<>(entryCount);
        long dataBytes = 0;
        for (int index = 0; index < entryCount; index++) {
            int module = checkedIndex(input.getInt(), moduleCount, "module");
            String className = readString(input);
            int length = checked(input.getInt(), MAX_CLASS_BYTES, "class byte");
            // Summed as a long and checked per entry, so the total cannot wrap before the limit
            // test.
            dataBytes += length;
            if (dataBytes > MAX_FILE_BYTES) throw new IOException("Class byte archive is too large");
            pending.add(new PendingSegment(module, className, length));
        }

        int dataStart = input.position();
        if (dataStart >= archive.length && dataBytes != 0) throw new IOException("Missing class byte data");
        byte[] expanded = inflate(archive, dataStart, archive.length - dataStart, (int) dataBytes);
        Map<String, Map<String, Segment>> modulesByKey = new HashMap<>(moduleCount);
        // Offsets are relative to expanded; lengths 100 then 50 give segments (0,100) and
        // (100,50).
        int offset = dataStart;
        for (PendingSegment entry : pending) {
            modulesByKey
                .computeIfAbsent(normalizeStoredModuleKey(modules.get(entry.module)), ignored -> new HashMap<>())
                .put(entry.className, new Segment(offset - dataStart, entry.length));
            offset += entry.length;
        }
        Map<String, Map<String, Segment>> immutable = new HashMap<>(modulesByKey.size());
        modulesByKey.forEach((key, classes) -> immutable.put(key, Map.copyOf(classes)));
        return new ClassByteArchive(basePath, expectedFingerprint, Map.copyOf(immutable), expanded, false);
    }

    /**
     * The target is the generation opposite the pointer, and "a" when no valid pointer exists.
     */
    private void writeAlternate() throws IOException {
        Files.createDirectories(basePath.getParent());
        String current = readPointer(basePath);
        String next = "a".equals(current) ? "b" : "a";
        Path target = archivePath(basePath, next);
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        List<ModuleRecord> modules = new ArrayList<>(recorded.size());
        recorded.forEach((key, classes) -> {
            List<ClassRecord> records = new ArrayList<>(classes.size());
            classes.forEach((className, bytes) -> records.add(new ClassRecord(className, bytes)));
            // Both sorts make the write order deterministic whatever the hash map iteration order.
            records.sort(Comparator.comparing(ClassRecord::className));
            modules.add(new ModuleRecord(key, records));
        });
        modules.sort(Comparator.comparing(ModuleRecord::moduleKey));
        int entries = modules.stream().mapToInt(module -> module.classes.size()).sum();
        if (entries > MAX_ENTRIES) throw new IOException("Too many class archive entries: " + entries);

        try {
            try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temporary)))) {
                output.writeInt(MAGIC);
                output.writeInt(SCHEMA);
                writeString(output, fingerprint);
                output.writeInt(modules.size());
                for (ModuleRecord module : modules) writeString(output, module.moduleKey);
                output.writeInt(entries);
                // Entries must be listed in exactly the order writeCompressedData emits bytes,
                // since read derives each offset by summing the preceding lengths.
                for (int moduleIndex = 0; moduleIndex < modules.size(); moduleIndex++) {
                    for (ClassRecord record : modules.get(moduleIndex).classes) {
                        output.writeInt(moduleIndex);
                        writeString(output, record.className);
                        output.writeInt(record.bytes.length);
                    }
                }
                writeCompressedData(output, modules);
            }
            // The pointer moves only after the archive is in place, so a failure in between leaves
            // the pointer on the previous generation.
            moveReplacing(temporary, target);
            writePointer(basePath, next);
            System.setProperty("dralerix.runtimePatch.classArchiveEntries", Integer.toString(entries));
            System.setProperty("dralerix.runtimePatch.classArchiveBytes", Long.toString(Files.size(target)));
        } finally {
            // After a successful move the temporary file is gone already; this removes a partial
            // file after a failure.
            Files.deleteIfExists(temporary);
        }
    }

    private void publish(String status) {
        System.setProperty("dralerix.runtimePatch.classArchive", status);
        System.setProperty("dralerix.runtimePatch.classArchiveEntries", Integer.toString(cachedEntryCount() + recordedEntryCount()));
        publishCounters();
    }

    private void publishCounters() {
        System.setProperty("dralerix.runtimePatch.classArchiveHits", Long.toString(hits.sum()));
        System.setProperty("dralerix.runtimePatch.classArchiveMisses", Long.toString(misses.sum()));
    }

    private static void writeCompressedData(DataOutputStream output, List<ModuleRecord> modules) throws IOException {
        // Raw deflate with no header (nowrap true), matching Inflater(true) in inflate.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        // Closing this stream finishes the deflate data and closes the underlying output; a
        // supplied Deflater is not ended by the stream, hence the explicit end.
        try (DeflaterOutputStream compressed = new DeflaterOutputStream(output, deflater, 8192)) {
            for (ModuleRecord module : modules) {
                for (ClassRecord record : module.classes) compressed.write(record.bytes);
            }
        } finally {
            deflater.end();
        }
    }

    /**
     * Inflates into an array of exactly rawLength and fails unless the stream ends exactly there
     * with no input left over.
     */
    private static byte[] inflate(byte[] archive, int offset, int length, int rawLength) throws IOException {
        // With no class bytes any trailing data is not inspected.
        if (rawLength == 0) return new byte[0];
        Inflater inflater = new Inflater(true);
        try {
            inflater.setInput(archive, offset, length);
            byte[] result = new byte[rawLength];
            int cursor = 0;
            while (!inflater.finished()) {
                // The buffer is full but the stream has not ended, so it holds more bytes than the
                // entries declare.
                if (cursor == result.length) throw new IOException("Class archive expands beyond metadata");
                final int count;
                try {
                    count = inflater.inflate(result, cursor, result.length - cursor);
                } catch (DataFormatException exception) {
                    throw new IOException("Invalid compressed class archive", exception);
                }
                // No output while more input or a dictionary is needed means the data stops early.
                if (count == 0 && (inflater.needsDictionary() || inflater.needsInput())) {
                    throw new IOException("Truncated compressed class archive");
                }
                cursor += count;
            }
            if (cursor != rawLength || inflater.getRemaining() != 0) {
                throw new IOException("Compressed class archive length mismatch");
            }
            return result;
        } finally {
            inflater.end();
        }
    }

    /**
     * The key is the descriptor name, a newline, then the normalized location, or an empty
     * location when none exists; two threads racing here build the same string.
     */
    private String moduleKey(ModuleReference reference) {
        String existing = moduleKeys.get(reference);
        if (existing != null) return existing;
        String created = reference.descriptor().name()
            + '\n'
            + normalizeLocation(reference.location().map(Object::toString).orElse(""));
        moduleKeys.put(reference, created);
        return created;
    }

    private static String normalizeStoredModuleKey(String key) {
        int separator = key.indexOf('\n');
        // A stored key without a newline is used unchanged.
        if (separator < 0) return key;
        return key.substring(0, separator + 1) + normalizeLocation(key.substring(separator + 1));
    }

    // Strips "#<digits>[_]" and "%23<digits>[_]" markers from a module location.
    private static String normalizeLocation(String location) {
        StringBuilder normalized = null;
        int copied = 0;
        for (int index = 0; index < location.length(); index++) {
            final int digits;
            // A bare "#" with no digits after it is left in place by the check below.
            if (location.charAt(index) == '#') {
                digits = index + 1;
            } else if (index + 2 < location.length()
                && location.charAt(index) == '%'
                && location.charAt(index + 1) == '2'
                && location.charAt(index + 2) == '3') {
                digits = index + 3;
            } else {
                continue;
            }
            int end = digits;
            while (end < location.length()) {
                char value = location.charAt(end);
                if (value < '0' || value > '9') break;
                end++;
            }
            if (end == digits) continue;
            // One optional underscore after the digits is removed with them; "a#12_b" becomes "ab"
            // and "x.jar%2342" becomes "x.jar".
            if (end < location.length() && location.charAt(end) == '_') end++;
            if (normalized == null) normalized = new StringBuilder(location.length());
            normalized.append(location, copied, index);
            copied = end;
            // Resumes scanning just after the removed marker, since the loop increments index.
            index = end - 1;
        }
        if (normalized == null) return location;
        return normalized.append(location, copied, location.length()).toString();
    }

    /**
     * Null when the pointer file is missing, unreadable or holds neither "a" nor "b".
     */
    private static Path selectedArchive(Path basePath) {
        String selected = readPointer(basePath);
        return selected == null ? null : archivePath(basePath, selected);
    }

    private static String readPointer(Path basePath) {
        try {
            Path pointer = pointerPath(basePath);
            if (!Files.isRegularFile(pointer)) return null;
            // Whitespace is trimmed, so a trailing newline in the pointer file is accepted.
            String value = Files.readString(pointer, StandardCharsets.US_ASCII).trim();
            return "a".equals(value) || "b".equals(value) ? value : null;
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Written to a temporary file and moved over the pointer, so readers see either the old or the
     * new value.
     */
    private static void writePointer(Path basePath, String value) throws IOException {
        Path pointer = pointerPath(basePath);
        Path temporary = pointer.resolveSibling(pointer.getFileName() + ".tmp");
        try {
            Files.writeString(temporary, value, StandardCharsets.US_ASCII);
            moveReplacing(temporary, pointer);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Tries an atomic replace first; any IOException from it, including an unsupported atomic
     * move, falls back to a plain replacing move.
     */
    static void moveReplacing(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException unsupportedAtomicMove) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Path pointerPath(Path basePath) {
        // For a base path ending in "cache" this is "cache.current"; archivePath below gives
        // "cache-a.bin" and "cache-b.bin".
        return basePath.resolveSibling(basePath.getFileName() + ".current");
    }

    private static Path archivePath(Path basePath, String generation) {
        return basePath.resolveSibling(basePath.getFileName().toString() + "-" + generation + ".bin");
    }

    /**
     * Deletes the generation the pointer does not name; a selected name matching neither suffix
     * deletes nothing, and delete errors are ignored.
     */
    private static void deleteStaleGeneration(Path basePath, Path selected) {
        String name = selected.getFileName().toString();
        String stale = name.endsWith("-a.bin") ? "b" : name.endsWith("-b.bin") ? "a" : null;
        if (stale == null) return;
        try { Files.deleteIfExists(archivePath(basePath, stale)); } catch (IOException ignored) {}
    }

    private static String readString(ByteBuffer input) throws IOException {
        int length = checked(input.getInt(), MAX_STRING_BYTES, "string byte");
        // Checked against the remaining bytes so a bad length fails with an IOException instead of
        // a buffer underflow.
        if (length > input.remaining()) throw new IOException("Truncated class archive string");
        byte[] bytes = new byte[length];
        input.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The mirror of readString: a UTF-8 byte count, then the bytes, with the same length limit.
     */
    private static void writeString(DataOutputStream output, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_STRING_BYTES) throw new IOException("Class archive string is too long");
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    private static int checked(int value, int maximum, String kind) throws IOException {
        // The maximum itself is allowed, unlike checkedIndex below, where it is excluded.
        if (value < 0 || value > maximum) throw new IOException("Invalid " + kind + " count: " + value);
        return value;
    }

    private static int checkedIndex(int value, int maximum, String kind) throws IOException {
        if (value < 0 || value >= maximum) throw new IOException("Invalid " + kind + " index: " + value);
        return value;
    }

    /**
     * Offset into expanded, not into the file.
     */
    private record Segment(int offset, int length) {}

    private record PendingSegment(int module, String className, int length) {}

    private record ClassRecord(String className, byte[] bytes) {}

    private record ModuleRecord(String moduleKey, List<ClassRecord> classes) {}

    /**
     * Carries no message; open only uses its type.
     */
    private static final class FingerprintMismatch extends IOException {}
}

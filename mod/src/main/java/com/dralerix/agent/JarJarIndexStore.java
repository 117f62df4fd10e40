package com.dralerix.agent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Reads and writes the Jar-in-Jar index; any damage surfaces as an IOException. */
final class JarJarIndexStore {

    private static final int MAGIC = 1246906954;
    private static final int SCHEMA = 1;
    private static final int MAX_PARENTS = 65_536;
    private static final int MAX_DEPENDENCIES = 65_536;
    private static final int MAX_NESTED_PATHS = 64;
    private static final int MAX_STRING_BYTES = 1_048_576;

    private JarJarIndexStore() {
    }

    static JarJarIndex read(Path path) throws IOException {
        DataInputStream input = open(path, MAGIC, SCHEMA);
        String targetFingerprint = readString(input);
        int parentCount = checked(input.readInt(), MAX_PARENTS, "parent");
        List<ParentFingerprint> parents = new ArrayList<>(parentCount);
        for (int index = 0; index < parentCount; index++) {
            parents.add(new ParentFingerprint(readString(input), input.readLong(), input.readLong()));
        }
        int dependencyCount = checked(input.readInt(), MAX_DEPENDENCIES, "dependency");
        List<JarJarIndex.Dependency> dependencies = new ArrayList<>(dependencyCount);
        for (int index = 0; index < dependencyCount; index++) {
            int parentIndex = input.readInt();
            if (parentIndex < 0 || parentIndex >= parentCount) {
                throw new IOException("Invalid parent index: " + parentIndex);
            }
            int pathCount = checked(input.readInt(), MAX_NESTED_PATHS, "nested path");
            List<String> nestedPaths = new ArrayList<>(pathCount);
            for (int item = 0; item < pathCount; item++) nestedPaths.add(readString(input));
            dependencies.add(new JarJarIndex.Dependency(parentIndex, List.copyOf(nestedPaths), readString(input)));
        }
        return new JarJarIndex(targetFingerprint, List.copyOf(parents), List.copyOf(dependencies));
    }

    static void write(Path path, JarJarIndex index) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        output.writeInt(MAGIC);
        output.writeInt(SCHEMA);
        writeString(output, index.targetFingerprint());
        output.writeInt(checked(index.parents().size(), MAX_PARENTS, "parent"));
        for (ParentFingerprint parent : index.parents()) {
            writeString(output, parent.path());
            output.writeLong(parent.size());
            output.writeLong(parent.modifiedMillis());
        }
        output.writeInt(checked(index.dependencies().size(), MAX_DEPENDENCIES, "dependency"));
        for (JarJarIndex.Dependency dependency : index.dependencies()) {
            output.writeInt(dependency.parentIndex());
            output.writeInt(checked(dependency.nestedPaths().size(), MAX_NESTED_PATHS, "nested path"));
            for (String nestedPath : dependency.nestedPaths()) writeString(output, nestedPath);
            writeString(output, dependency.identity());
        }
        replace(path, bytes.toByteArray());
    }

    static DataInputStream open(Path path, int magic, int schema) throws IOException {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(path)));
        if (input.readInt() != magic || input.readInt() != schema) {
            throw new IOException("Unsupported index file: " + path.getFileName());
        }
        return input;
    }

    static String readString(DataInputStream input) throws IOException {
        byte[] bytes = new byte[checked(input.readInt(), MAX_STRING_BYTES, "string byte")];
        input.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static void writeString(DataOutputStream output, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        output.writeInt(checked(bytes.length, MAX_STRING_BYTES, "string byte"));
        output.write(bytes);
    }

    static int checked(int value, int maximum, String kind) throws IOException {
        if (value < 0 || value > maximum) throw new IOException("Invalid " + kind + " count: " + value);
        return value;
    }

    // Writes beside the target, then moves the finished file over it.
    static void replace(Path path, byte[] content) throws IOException {
        Files.createDirectories(path.toAbsolutePath().getParent());
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            Files.write(temporary, content);
            ClassByteArchive.moveReplacing(temporary, path);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}

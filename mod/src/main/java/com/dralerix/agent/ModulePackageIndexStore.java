package com.dralerix.agent;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Reads and writes the module package index: module jar key to its packages. */
final class ModulePackageIndexStore {

    private static final int MAGIC = 1296125513;
    private static final int SCHEMA = 1;
    private static final int MAX_MODULES = 65_536;
    private static final int MAX_PACKAGES = 1_048_576;

    private ModulePackageIndexStore() {
    }

    static Map<String, Set<String>> read(Path path) throws IOException {
        DataInputStream input = JarJarIndexStore.open(path, MAGIC, SCHEMA);
        int moduleCount = JarJarIndexStore.checked(input.readInt(), MAX_MODULES, "module");
        Map<String, Set<String>> modules = new HashMap<>(moduleCount);
        for (int index = 0; index < moduleCount; index++) {
            String key = JarJarIndexStore.readString(input);
            int packageCount = JarJarIndexStore.checked(input.readInt(), MAX_PACKAGES, "package");
            Set<String> packages = new HashSet<>(packageCount);
            for (int item = 0; item < packageCount; item++) packages.add(JarJarIndexStore.readString(input));
            modules.put(key, Set.copyOf(packages));
        }
        return Map.copyOf(modules);
    }

    static void write(Path path, Map<String, Set<String>> modules) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        output.writeInt(MAGIC);
        output.writeInt(SCHEMA);
        output.writeInt(JarJarIndexStore.checked(modules.size(), MAX_MODULES, "module"));
        for (Map.Entry<String, Set<String>> module : modules.entrySet()) {
            JarJarIndexStore.writeString(output, module.getKey());
            output.writeInt(JarJarIndexStore.checked(module.getValue().size(), MAX_PACKAGES, "package"));
            for (String name : module.getValue()) JarJarIndexStore.writeString(output, name);
        }
        JarJarIndexStore.replace(path, bytes.toByteArray());
    }
}

package com.dralerix.agent;

import java.util.List;

/** The Jar-in-Jar selections of one scan, keyed by the locator's bytecode and its parent mod files. */
record JarJarIndex(String targetFingerprint, List<ParentFingerprint> parents, List<Dependency> dependencies) {

    /** A selected mod: its parent, the nested jar paths that lead to it, and the identity the locator gave it. */
    record Dependency(int parentIndex, List<String> nestedPaths, String identity) {
    }
}

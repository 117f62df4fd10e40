package com.dralerix.agent;

/** A parent mod file as the Jar-in-Jar index and the class byte archive see it. */
record ParentFingerprint(String path, long size, long modifiedMillis) {
}

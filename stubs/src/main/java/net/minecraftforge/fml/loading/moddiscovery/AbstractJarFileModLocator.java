// Stand-in for FML's AbstractJarFileModLocator: only what Dralerix and the example host call.
package net.minecraftforge.fml.loading.moddiscovery;

import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraftforge.forgespi.locating.IModLocator;

public abstract class AbstractJarFileModLocator implements IModLocator {
    public abstract Stream<Path> scanCandidates();
}

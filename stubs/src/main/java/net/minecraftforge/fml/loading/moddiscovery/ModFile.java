// Stand-in for FML's ModFile: a mod file around its SecureJar. Only what Dralerix and the example host call.
package net.minecraftforge.fml.loading.moddiscovery;

import cpw.mods.jarhandling.SecureJar;
import java.nio.file.Path;
import net.minecraftforge.forgespi.locating.IModFile;

public class ModFile implements IModFile {
    private final SecureJar jar;

    public ModFile(SecureJar jar) {
        this.jar = jar;
    }

    @Override
    public SecureJar getSecureJar() {
        return jar;
    }

    @Override
    public String getFileName() {
        return jar.getPrimaryPath().getFileName().toString();
    }

    @Override
    public Type getType() {
        return Type.MOD;
    }

    @Override
    public Path getFilePath() {
        return jar.getPrimaryPath();
    }
}

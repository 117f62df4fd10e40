// Stand-in for Forge's IModFile (forgespi): only what Dralerix and the example host call.
package net.minecraftforge.forgespi.locating;

import cpw.mods.jarhandling.SecureJar;
import java.nio.file.Path;

public interface IModFile {
    SecureJar getSecureJar();

    String getFileName();

    Type getType();

    Path getFilePath();

    enum Type {
        MOD
    }
}

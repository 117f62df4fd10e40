// Stand-in for Forge's IModLocator (forgespi): only what Dralerix and the example host call.
package net.minecraftforge.forgespi.locating;

import java.util.Map;

public interface IModLocator {
    String name();

    void initArguments(Map<String, ?> arguments);
}

// Stand-in for Forge's GameData: the vanilla block and item registries, each with its default entry
// "minecraft:air", and the object holder pass that applies the holders once per registry.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public final class GameData {
    private static final Map<ResourceLocation, ForgeRegistry> REGISTRIES = new LinkedHashMap<>();

    static {
        for (String name : new String[] {"minecraft:block", "minecraft:item"}) {
            ForgeRegistry registry = new ForgeRegistry(new ResourceLocation(name));
            registry.register(new ResourceLocation("minecraft:air"), name + "/minecraft:air");
            REGISTRIES.put(registry.getRegistryName(), registry);
        }
    }

    private GameData() {
    }

    public static ForgeRegistry getRegistry(ResourceLocation name) {
        return REGISTRIES.get(name);
    }

    public static void applyObjectHolders() {
        for (ResourceLocation name : REGISTRIES.keySet()) {
            ObjectHolderRegistry.applyObjectHolders(name::equals);
        }
    }
}

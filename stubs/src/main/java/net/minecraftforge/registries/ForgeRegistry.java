// Stand-in for Forge's ForgeRegistry: named entries of one registry.
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry {
    private final ResourceLocation registryName;
    private final Map<ResourceLocation, Object> entries = new HashMap<>();

    public ForgeRegistry(ResourceLocation registryName) {
        this.registryName = registryName;
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }

    public void register(ResourceLocation name, Object value) {
        entries.put(name, value);
    }

    public Object getValue(ResourceLocation name) {
        return entries.get(name);
    }
}

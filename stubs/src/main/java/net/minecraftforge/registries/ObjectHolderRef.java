// Stand-in for Forge's ObjectHolderRef: fills one @ObjectHolder field when its registry is applied.
package net.minecraftforge.registries;

import java.lang.reflect.Field;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

class ObjectHolderRef implements Consumer<Predicate<ResourceLocation>> {
    private final Field field;
    private final ResourceLocation injectedObject;
    private final ForgeRegistry registry;

    ObjectHolderRef(Field field, ObjectHolder holder) {
        this.field = field;
        this.injectedObject = new ResourceLocation(holder.value());
        this.registry = GameData.getRegistry(new ResourceLocation(holder.registryName()));
    }

    @Override
    public void accept(Predicate<ResourceLocation> filter) {
        if (registry == null || !filter.test(registry.getRegistryName())) {
            return;
        }
        Object value = registry.getValue(injectedObject);
        if (value == null) {
            return;
        }
        try {
            field.set(null, value);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot fill " + field, exception);
        }
    }
}

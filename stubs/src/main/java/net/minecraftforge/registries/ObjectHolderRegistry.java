// Stand-in for Forge's ObjectHolderRegistry: the @ObjectHolder handlers and their application.
package net.minecraftforge.registries;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public final class ObjectHolderRegistry {
    private static final Set<Consumer<Predicate<ResourceLocation>>> objectHolders = new HashSet<>();

    private ObjectHolderRegistry() {
    }

    public static void addHandler(Consumer<Predicate<ResourceLocation>> handler) {
        objectHolders.add(handler);
    }

    public static void findObjectHolders(Class<?> type) {
        for (Field field : type.getDeclaredFields()) {
            ObjectHolder holder = field.getAnnotation(ObjectHolder.class);
            if (holder != null && Modifier.isStatic(field.getModifiers())) {
                addHandler(new ObjectHolderRef(field, holder));
            }
        }
    }

    public static void applyObjectHolders(Predicate<ResourceLocation> filter) {
        RuntimeException aggregate = new RuntimeException("Failed to apply some object holders, see suppressed exceptions for details");
        for (Consumer<Predicate<ResourceLocation>> handler : objectHolders) {
            try {
                handler.accept(filter);
            } catch (Exception exception) {
                aggregate.addSuppressed(exception);
            }
        }
        if (aggregate.getSuppressed().length > 0) {
            throw aggregate;
        }
    }
}

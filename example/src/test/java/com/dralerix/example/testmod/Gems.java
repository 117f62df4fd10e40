package com.dralerix.example.testmod;

import net.minecraftforge.registries.ObjectHolder;

/** The class of the end-to-end test's mod jar: object holders and an access-transformed field. */
public class Gems {
    @ObjectHolder(registryName = "minecraft:item", value = "minecraft:air")
    public static Object air;

    @ObjectHolder(registryName = "minecraft:block", value = "testmod:gem")
    public static Object gem;

    private int size;
}

package com.dralerix.example.testmod.mixin;

import com.dralerix.example.testmod.Gems;
import org.spongepowered.asm.mixin.Mixin;

/** The end-to-end test mod's mixin: adds a field to {@link Gems}. */
@Mixin(Gems.class)
public class GemsMixin {
    private int polish;
}

// Stand-in for Minecraft's Bootstrap (the game cannot be had here): puts the vanilla entries in the registries.
package net.minecraft.server;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public final class Bootstrap {
    private static boolean hecho;

    private Bootstrap() {}

    /**
     * Minecraft's also freezes the built-in registries and redirects standard output; this only
     * initializes the classes named below.
     */
    public static synchronized void bootStrap() {
        if (hecho) return;
        hecho = true;
        touch(Blocks.AIR, Fluids.EMPTY);
        Items.touch();
        touch(Attributes.MAX_HEALTH, MobEffects.MOVEMENT_SPEED, EntityType.PLAYER);
        touch(RecipeType.SMELTING, RecipeSerializer.SMELTING_RECIPE, MenuType.GENERIC_9x1);
        CriteriaTriggers.bootstrap(BuiltInRegistries.TRIGGER_TYPES);
    }

    private static void touch(Object... vanilla) {
    }
}

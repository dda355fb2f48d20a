// Stand-in for Minecraft's ClientPacketListener (the game cannot be had here): the client's connection
// state the mod reads (recipes, registries, level).
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.crafting.RecipeManager;

public class ClientPacketListener {
    private final RegistryAccess.Frozen registryAccess;
    private final RecipeManager recipeManager;

    public ClientPacketListener(RegistryAccess.Frozen registryAccess, RecipeManager recipeManager) {
        this.registryAccess = registryAccess;
        this.recipeManager = recipeManager;
    }

    public RegistryAccess.Frozen registryAccess() { return registryAccess; }

    public RecipeManager getRecipeManager() { return recipeManager; }
}

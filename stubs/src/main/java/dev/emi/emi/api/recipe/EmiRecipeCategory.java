// Stand-in for EMI's EmiRecipeCategory (EMI cannot be had here): a category's id, icons and name.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.render.EmiRenderable;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class EmiRecipeCategory {
    public final ResourceLocation id;
    public final EmiRenderable icon;
    public final EmiRenderable simplified;

    public EmiRecipeCategory(ResourceLocation id, EmiRenderable icon) {
        this(id, icon, icon);
    }

    public EmiRecipeCategory(ResourceLocation id, EmiRenderable icon, EmiRenderable simplified) {
        this.id = id;
        this.icon = icon;
        this.simplified = simplified;
    }

    public ResourceLocation getId() {
        return id;
    }

    public Component getName() {
        return Component.translatable("emi.category." + id.getNamespace() + "." + id.getPath().replace('/', '.'));
    }
}

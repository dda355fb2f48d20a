// Stand-in for EMI's BasicEmiRecipe (EMI cannot be had here): a recipe with its stack lists as fields.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;

public abstract class BasicEmiRecipe implements EmiRecipe {
    protected EmiRecipeCategory category;
    protected ResourceLocation id;
    protected int width, height;
    protected List<EmiIngredient> inputs = new ArrayList<>();
    protected List<EmiIngredient> catalysts = new ArrayList<>();
    protected List<EmiStack> outputs = new ArrayList<>();

    public BasicEmiRecipe(EmiRecipeCategory category, ResourceLocation id, int width, int height) {
        this.category = category;
        this.id = id;
        this.width = width;
        this.height = height;
    }

    @Override public EmiRecipeCategory getCategory() { return category; }

    @Override public ResourceLocation getId() { return id; }

    @Override public List<EmiIngredient> getInputs() { return inputs; }

    @Override public List<EmiIngredient> getCatalysts() { return catalysts; }

    @Override public List<EmiStack> getOutputs() { return outputs; }

    @Override public int getDisplayWidth() { return width; }

    @Override public int getDisplayHeight() { return height; }
}

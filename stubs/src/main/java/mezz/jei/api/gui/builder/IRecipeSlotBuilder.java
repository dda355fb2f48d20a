// Stand-in for JEI's IRecipeSlotBuilder (JEI cannot be had here): one recipe slot being laid out; it keeps what is set on it.
package mezz.jei.api.gui.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotRichTooltipCallback;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.RecipeIngredientRole;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

public class IRecipeSlotBuilder implements IRecipeSlotView {
    public final RecipeIngredientRole role;
    public final int x, y;
    /** Alternatives in the order added; the first is the one displayed. */
    public final List<ITypedIngredient<?>> ingredients = new ArrayList<>();
    public final List<IRecipeSlotRichTooltipCallback> tooltipCallbacks = new ArrayList<>();
    public IIngredientRenderer<?> customRenderer;
    public IDrawable overlay;
    public int overlayX, overlayY;
    /** Fluid gauge: capacity, whether it is shown, and the gauge size (0 = none). */
    public long fluidCapacity;
    public boolean showCapacity;
    public int width = 16, height = 16;

    public IRecipeSlotBuilder(RecipeIngredientRole role, int x, int y) {
        this.role = role;
        this.x = x;
        this.y = y;
    }

    public IRecipeSlotBuilder addItemStack(ItemStack stack) {
        return addIngredients(VanillaTypes.ITEM_STACK, List.of(stack));
    }

    public IRecipeSlotBuilder addItemStacks(List<ItemStack> stacks) {
        return addIngredients(VanillaTypes.ITEM_STACK, stacks);
    }

    public <T> IRecipeSlotBuilder addIngredients(IIngredientType<T> type, List<T> values) {
        for (T v : values) ingredients.add(new ITypedIngredient<>(type, v));
        return this;
    }

    /**
     * The type argument is ignored, so this renderer draws whatever the slot shows; JEI uses it
     * only for ingredients of that type.
     */
    public <T> IRecipeSlotBuilder setCustomRenderer(IIngredientType<T> type, IIngredientRenderer<T> renderer) {
        this.customRenderer = renderer;
        return this;
    }

    public IRecipeSlotBuilder setOverlay(IDrawable overlay, int xOffset, int yOffset) {
        this.overlay = overlay;
        this.overlayX = xOffset;
        this.overlayY = yOffset;
        return this;
    }

    public IRecipeSlotBuilder setFluidRenderer(long capacity, boolean showCapacity, int width, int height) {
        this.fluidCapacity = capacity;
        this.showCapacity = showCapacity;
        this.width = width;
        this.height = height;
        return this;
    }

    public IRecipeSlotBuilder addRichTooltipCallback(IRecipeSlotRichTooltipCallback callback) {
        tooltipCallbacks.add(callback);
        return this;
    }

    @Override
    public <T> Optional<T> getDisplayedIngredient(IIngredientType<T> type) {
        return ingredients.isEmpty() ? Optional.empty()
                : Optional.ofNullable(type.castIngredient(ingredients.get(0).getIngredient()));
    }

    /** The slot's tooltip extras, as JEI gathers them when the mouse is over it. */
    public ITooltipBuilder tooltip() {
        ITooltipBuilder t = new ITooltipBuilder();
        // Only the callbacks add lines here; JEI's tooltip also holds the ingredient's own lines.
        tooltipCallbacks.forEach(c -> c.onRichTooltip(this, t));
        return t;
    }

    /** Draws the slot at its place: the custom renderer or the item, or a fluid gauge, then the overlay. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void draw(GuiGraphics g) {
        // Only the first alternative is drawn; JEI cycles through them.
        Object shown = ingredients.isEmpty() ? null : ingredients.get(0).getIngredient();
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        if (shown != null && customRenderer != null) {
            ((IIngredientRenderer) customRenderer).render(g, shown);
        } else if (shown instanceof ItemStack s) {
            g.renderItem(s, 0, 0);
        } else if (shown instanceof FluidStack f && fluidCapacity > 0) {
            // Fluids show as a flat blue bar of amount over capacity, not JEI's fluid texture.
            int h = (int) Math.min(height, (long) height * f.getAmount() / fluidCapacity);
            g.fill(0, height - h, width, height, 0xFF3F76E4);
        }
        if (overlay != null) overlay.draw(g, overlayX, overlayY);
        g.pose().popPose();
    }
}

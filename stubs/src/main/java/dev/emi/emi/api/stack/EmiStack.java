// Stand-in for EMI's EmiStack (EMI cannot be had here): an item or fluid stack EMI shows.
package dev.emi.emi.api.stack;

import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

public class EmiStack implements EmiIngredient {
    public static final EmiStack EMPTY = new EmiStack(ItemStack.EMPTY, FluidStack.EMPTY);

    private final ItemStack item;
    private final FluidStack fluid;

    private EmiStack(ItemStack item, FluidStack fluid) {
        this.item = item;
        this.fluid = fluid;
    }

    public static EmiStack of(ItemStack stack) {
        return stack.isEmpty() ? EMPTY : new EmiStack(stack.copy(), FluidStack.EMPTY);
    }

    public static EmiStack of(ItemLike item) {
        return of(new ItemStack(item));
    }

    public static EmiStack of(Fluid fluid, DataComponentPatch components, long amount) {
        // Amounts past int range wrap in this cast; EMI keeps a long.
        return new EmiStack(ItemStack.EMPTY, new FluidStack(fluid, (int) amount, components));
    }

    /** The item stack, or EMPTY for a fluid. */
    public ItemStack getItemStack() {
        return item;
    }

    /** The Item or Fluid this stack is of. */
    public Object getKey() {
        return fluid.isEmpty() ? item.getItem() : fluid.getFluid();
    }

    public long getAmount() {
        return fluid.isEmpty() ? item.getCount() : fluid.getAmount();
    }

    /** The fluid stack (EMPTY for an item); a stand-in convenience for hosts. */
    public FluidStack fluido() {
        return fluid;
    }

    @Override
    public boolean isEmpty() {
        return item.isEmpty() && fluid.isEmpty();
    }

    @Override
    public List<EmiStack> getEmiStacks() {
        return List.of(this);
    }

    @Override
    public void render(GuiGraphics draw, int x, int y, float delta) {
        if (!item.isEmpty()) draw.renderItem(item, x, y);
        else if (!fluid.isEmpty()) draw.fill(x, y, x + 16, y + 16, 0xFF3F76E4);
    }

    @Override
    public String toString() {
        return fluid.isEmpty() ? item.toString() : fluid.toString();
    }
}

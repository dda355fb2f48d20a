// Stand-in for Minecraft's FluidState (the game cannot be had here): one state of a fluid (source or flowing amount).
package net.minecraft.world.level.material;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.fluids.FluidType;

public final class FluidState extends StateHolder<Fluid, FluidState> {
    public static final int AMOUNT_MAX = 9;
    public static final int AMOUNT_FULL = 8;

    public FluidState(Fluid owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Fluid getType() { return owner; }

    public int getAmount() { return owner.getAmount(this); }

    public boolean isSource() { return owner.isSource(this); }

    public boolean isSourceOfType(Fluid fluid) { return owner == fluid && isSource(); }

    public boolean isEmpty() { return owner.isEmpty(); }

    public float getHeight(BlockGetter level, BlockPos pos) { return owner.getHeight(this, level, pos); }

    public float getOwnHeight() { return owner.getOwnHeight(this); }

    public boolean is(TagKey<Fluid> tag) { return owner.is(tag); }

    public boolean is(Fluid fluid) { return owner == fluid; }

    public BlockState createLegacyBlock() { return owner.createLegacyBlock(this); }

    public FluidType getFluidType() { return owner.getFluidType(); }
}

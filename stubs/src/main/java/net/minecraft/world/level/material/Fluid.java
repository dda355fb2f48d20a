// Stand-in for Minecraft's Fluid (the game cannot be had here): a fluid with its states, tags and NeoForge type.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.neoforged.neoforge.fluids.FluidType;

public abstract class Fluid {
    protected final StateDefinition<Fluid, FluidState> stateDefinition;
    private FluidState defaultFluidState;

    protected Fluid() {
        StateDefinition.Builder<Fluid, FluidState> builder = new StateDefinition.Builder<>(this);
        createFluidStateDefinition(builder);
        this.stateDefinition = builder.create(Fluid::defaultFluidState, FluidState::new);
        registerDefaultState(stateDefinition.any());
    }

    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {}

    public StateDefinition<Fluid, FluidState> getStateDefinition() { return stateDefinition; }

    protected final void registerDefaultState(FluidState state) { this.defaultFluidState = state; }

    public final FluidState defaultFluidState() { return defaultFluidState; }

    public abstract boolean isSource(FluidState state);

    public abstract int getAmount(FluidState state);

    /**
     * This gives air unless overridden, while in Minecraft every fluid must supply its own bucket.
     */
    public Item getBucket() { return Items.AIR; }

    public boolean isSame(Fluid fluid) { return fluid == this; }

    public boolean is(TagKey<Fluid> tag) { return builtInRegistryHolder().is(tag); }

    public Holder<Fluid> builtInRegistryHolder() { return BuiltInRegistries.FLUID.wrapAsHolder(this); }

    protected boolean isEmpty() { return false; }

    /** Height of the surface in the block: full under the same fluid, else by amount out of nine. */
    public float getHeight(FluidState state, BlockGetter level, BlockPos pos) {
        return isSame(level.getFluidState(pos.above()).getType()) ? 1.0F : getOwnHeight(state);
    }

    public float getOwnHeight(FluidState state) { return state.getAmount() / 9.0F; }

    protected BlockState createLegacyBlock(FluidState state) { return Blocks.AIR.defaultBlockState(); }

    protected boolean canBeReplacedWith(FluidState state, BlockGetter level, BlockPos pos, Fluid fluid, Direction direction) { return false; }

    public int getTickDelay(LevelReader level) { return 5; }

    protected float getExplosionResistance() { return 100.0F; }

    /** NeoForge's type of the fluid; every concrete fluid gives its own. */
    public FluidType getFluidType() {
        throw new UnsupportedOperationException("No FluidType for " + BuiltInRegistries.FLUID.getKey(this));
    }
}

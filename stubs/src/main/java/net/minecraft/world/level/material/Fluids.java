// Stand-in for Minecraft's Fluids (the game cannot be had here): empty, water and lava, with their NeoForge types.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.fluids.FluidType;

public class Fluids {
    public static final Fluid EMPTY = register("empty", new Vacio());
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new Corriente(false));
    public static final FlowingFluid WATER = register("water", new Vanilla(false));
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", new Corriente(true));
    public static final FlowingFluid LAVA = register("lava", new Vanilla(true));

    private static <T extends Fluid> T register(String id, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(id), fluid);
    }

    private static final class Vacio extends Fluid {
        @Override public boolean isSource(FluidState state) { return false; }
        @Override public int getAmount(FluidState state) { return 0; }
        @Override protected boolean isEmpty() { return true; }
        @Override public float getOwnHeight(FluidState state) { return 0.0F; }
        @Override public float getHeight(FluidState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return 0.0F; }

        @Override
        public FluidType getFluidType() { return NeoForgeMod.EMPTY_TYPE.value(); }
    }

    /** Water or lava, source or flowing; neither spreads in the stand-in world. */
    private static class Vanilla extends FlowingFluid {
        /**
         * Water's canConvertToSource stays false here; in the game it follows the
         * waterSourceConversion rule.
         */
        final boolean fuente;
        final boolean lava;

        Vanilla(boolean lava) {
            this.fuente = !(this instanceof Corriente);
            this.lava = lava;
        }

        @Override public Fluid getFlowing() { return lava ? FLOWING_LAVA : FLOWING_WATER; }
        @Override public Fluid getSource() { return lava ? LAVA : WATER; }
        @Override public boolean isSource(FluidState state) { return fuente; }
        @Override public int getAmount(FluidState state) { return fuente ? 8 : state.getValue(LEVEL); }
        @Override public boolean isSame(Fluid fluid) { return fluid == getSource() || fluid == getFlowing(); }
        @Override public net.minecraft.world.item.Item getBucket() { return lava ? net.minecraft.world.item.Items.LAVA_BUCKET : net.minecraft.world.item.Items.WATER_BUCKET; }
        /**
         * Lava waits 30 ticks in every dimension here; in the game it waits 10 in ultra-warm
         * dimensions.
         */
        @Override public int getTickDelay(net.minecraft.world.level.LevelReader level) { return lava ? 30 : 5; }

        @Override
        protected BlockState createLegacyBlock(FluidState state) {
            LiquidBlock b = lava ? Blocks.LAVA : Blocks.WATER;
            // Every falling flowing state maps to level 8 here; the game adds 8 to 8 minus the
            // amount when falling, so falling amount 7 gives 9.
            int nivel = fuente ? 0 : state.getValue(FALLING) ? 8 : 8 - state.getValue(LEVEL);
            return b.defaultBlockState().setValue(LiquidBlock.LEVEL, nivel);
        }

        @Override
        public FluidType getFluidType() { return (lava ? NeoForgeMod.LAVA_TYPE : NeoForgeMod.WATER_TYPE).value(); }
    }

    /** The flowing form keeps an amount of 1..8; the source is always full. */
    private static final class Corriente extends Vanilla {
        Corriente(boolean lava) {
            super(lava);
            registerDefaultState(stateDefinition.any().setValue(LEVEL, 7));
        }

        @Override
        protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
            super.createFluidStateDefinition(builder);
            builder.add(LEVEL);
        }
    }
}

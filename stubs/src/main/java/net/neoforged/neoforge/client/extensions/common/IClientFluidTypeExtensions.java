// Stand-in for NeoForge's IClientFluidTypeExtensions (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;

/** How a fluid type looks on the client: its tint and its still/flowing textures. */
public interface IClientFluidTypeExtensions {
  IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {};

  static IClientFluidTypeExtensions of(FluidState state) { return of(state.getType()); }
  static IClientFluidTypeExtensions of(Fluid fluid) { return of(fluid.getFluidType()); }
  static IClientFluidTypeExtensions of(FluidType type) { return ClientExtensionsManager.fluidType(type); }

  default int getTintColor() { return 0xFFFFFFFF; }
  default ResourceLocation getStillTexture() { return null; }
  default ResourceLocation getFlowingTexture() { return null; }
  default ResourceLocation getOverlayTexture() { return null; }

  default int getTintColor(FluidStack stack) { return getTintColor(); }
  default int getTintColor(FluidState state, BlockAndTintGetter getter, BlockPos pos) { return getTintColor(); }
  default ResourceLocation getStillTexture(FluidStack stack) { return getStillTexture(); }
  default ResourceLocation getFlowingTexture(FluidStack stack) { return getFlowingTexture(); }
  default ResourceLocation getStillTexture(FluidState state, BlockAndTintGetter getter, BlockPos pos) { return getStillTexture(); }
  default ResourceLocation getFlowingTexture(FluidState state, BlockAndTintGetter getter, BlockPos pos) { return getFlowingTexture(); }
}

// Stand-in for Create's KineticBlockEntityRenderer (Create cannot be had here): only what CelesTech calls.
package com.simibubi.create.content.kinetics.base;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class KineticBlockEntityRenderer<T extends KineticBlockEntity> implements BlockEntityRenderer<T> {
  @Override public void render(T be, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {}

  /**
   * The shaft angle (radians) of a kinetic block entity now: speed (rpm) times game time, plus a
   * half-tooth offset on every other position along the axis so neighbouring shafts mesh.
   */
  public static float getAngleForBe(KineticBlockEntity be, BlockPos pos, Direction.Axis axis) {
    // Whole ticks here; Create's render time adds the partial tick.
    float time = be.getLevel() == null ? 0 : be.getLevel().getGameTime();
    float offset = getRotationOffsetForPosition(pos, axis);
    return ((time * be.getSpeed() * 3f / 10 + offset) % 360) / 180 * (float) Math.PI;
  }

  protected static float getRotationOffsetForPosition(BlockPos pos, Direction.Axis axis) {
    int sum = (axis == Direction.Axis.X ? 0 : pos.getX()) + (axis == Direction.Axis.Y ? 0 : pos.getY()) + (axis == Direction.Axis.Z ? 0 : pos.getZ());
    return Math.floorMod(sum, 2) == 0 ? 22.5f : 0;
  }
}

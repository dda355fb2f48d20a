// Stand-in for GeckoLib's GeoBlockRenderer (GeckoLib cannot be had here): animates and walks the model at the block; no GL.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoBlockRenderer<T extends BlockEntity & GeoAnimatable> implements GeoRenderer<T>, BlockEntityRenderer<T> {
  protected final GeoModel<T> model;
  protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
  protected T animatable;

  public GeoBlockRenderer(GeoModel<T> model) { this.model = model; }

  @Override public GeoModel<T> getGeoModel() { return model; }
  @Override public T getAnimatable() { return animatable; }
  @Override public List<GeoRenderLayer<T>> getRenderLayers() { return renderLayers; }
  public GeoBlockRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) { renderLayers.add(layer); return this; }
  @Override public long getInstanceId(T animatable) { return animatable.getBlockPos().hashCode(); }

  @Override public void render(T animatable, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
    this.animatable = animatable;
    defaultRender(poseStack, animatable, bufferSource, null, null, 0, partialTick, packedLight);
  }

  @Override public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, @Nullable MultiBufferSource bufferSource,
      @Nullable VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
    poseStack.translate(0.5, 0, 0.5);
  }

  @Override public void actuallyRender(PoseStack poseStack, T animatable, BakedGeoModel model, @Nullable RenderType renderType,
      MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
      int packedOverlay, int colour) {
    poseStack.pushPose();
    if (!isReRender)
      getGeoModel().handleAnimations(animatable, getInstanceId(animatable), new AnimationState<>(animatable, 0, 0, partialTick, false), partialTick);
    rotateBlock(getFacing(animatable), poseStack);
    GeoRenderer.super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    poseStack.popPose();
  }

  /** Turns the model (made facing north) to the block's facing. */
  protected void rotateBlock(Direction facing, PoseStack poseStack) {
    switch (facing) {
      case SOUTH -> poseStack.mulPose(Axis.YP.rotationDegrees(180));
      case WEST -> poseStack.mulPose(Axis.YP.rotationDegrees(90));
      case EAST -> poseStack.mulPose(Axis.YP.rotationDegrees(-90));
      case UP -> poseStack.mulPose(Axis.XP.rotationDegrees(90));
      case DOWN -> poseStack.mulPose(Axis.XN.rotationDegrees(90));
      default -> {}
    }
  }
  protected Direction getFacing(T block) {
    BlockState state = block.getBlockState();
    if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return state.getValue(BlockStateProperties.HORIZONTAL_FACING);
    if (state.hasProperty(BlockStateProperties.FACING)) return state.getValue(BlockStateProperties.FACING);
    return Direction.NORTH;
  }
}

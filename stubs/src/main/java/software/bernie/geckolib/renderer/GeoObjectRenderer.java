// Stand-in for GeckoLib's GeoObjectRenderer (GeckoLib cannot be had here): animates and walks the model of any object; no GL.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import org.joml.Matrix4f;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoObjectRenderer<T extends GeoAnimatable> implements GeoRenderer<T> {
  protected final GeoModel<T> model;
  protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
  protected T animatable;
  /** The pose the object was drawn at (set by preRender). */
  protected Matrix4f objectRenderTranslations = new Matrix4f();

  public GeoObjectRenderer(GeoModel<T> model) { this.model = model; }

  @Override public GeoModel<T> getGeoModel() { return model; }
  @Override public T getAnimatable() { return animatable; }
  @Override public List<GeoRenderLayer<T>> getRenderLayers() { return renderLayers; }
  public GeoObjectRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) { renderLayers.add(layer); return this; }

  public void render(PoseStack poseStack, T animatable, @Nullable MultiBufferSource bufferSource, @Nullable RenderType renderType,
      @Nullable VertexConsumer buffer, int packedLight, float partialTick) {
    this.animatable = animatable;
    MultiBufferSource buffers = bufferSource != null ? bufferSource : Minecraft.getInstance().renderBuffers().bufferSource();
    defaultRender(poseStack, animatable, buffers, renderType, buffer, 0, partialTick, packedLight);
  }

  @Override public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, @Nullable MultiBufferSource bufferSource,
      @Nullable VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
    objectRenderTranslations = new Matrix4f(poseStack.last().pose());
    // Unlike GeckoLib's preRender, this stub does not scale the model with scaleModelForRender
    // first.
    poseStack.translate(0.5f, 0.51f, 0.5f);
  }

  @Override public void actuallyRender(PoseStack poseStack, T animatable, BakedGeoModel model, @Nullable RenderType renderType,
      MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
      int packedOverlay, int colour) {
    poseStack.pushPose();
    // Unlike GeckoLib, this stub does not set the TICK data on this state before animating.
    if (!isReRender)
      getGeoModel().handleAnimations(animatable, getInstanceId(animatable), new AnimationState<>(animatable, 0, 0, partialTick, false), partialTick);
    GeoRenderer.super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    poseStack.popPose();
  }
}

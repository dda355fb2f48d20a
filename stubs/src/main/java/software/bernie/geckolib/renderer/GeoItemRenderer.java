// Stand-in for GeckoLib's GeoItemRenderer (GeckoLib cannot be had here): animates and walks an item's model; no GL.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoItemRenderer<T extends Item & GeoAnimatable> extends BlockEntityWithoutLevelRenderer implements GeoRenderer<T> {
  protected final GeoModel<T> model;
  protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
  protected T animatable;
  protected ItemStack currentItemStack;
  protected ItemDisplayContext renderPerspective;

  /** Sets the lighting before an item is drawn in a GUI: nothing is lit here. */
  public void setupLightingForGuiRender() {}

  public GeoItemRenderer(GeoModel<T> model) { this.model = model; }

  @Override public GeoModel<T> getGeoModel() { return model; }
  @Override public T getAnimatable() { return animatable; }
  @Override public List<GeoRenderLayer<T>> getRenderLayers() { return renderLayers; }
  public GeoItemRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) { renderLayers.add(layer); return this; }
  public ItemStack getCurrentItemStack() { return currentItemStack; }
  /** Stacks carry no GeckoLib id here: they all share one animation instance. */
  @Override public long getInstanceId(T animatable) { return Long.MAX_VALUE; }

  @SuppressWarnings("unchecked")
  public void renderByItem(ItemStack stack, ItemDisplayContext transformType, PoseStack poseStack, MultiBufferSource bufferSource,
      int packedLight, int packedOverlay) {
    this.animatable = (T) stack.getItem();
    this.currentItemStack = stack;
    this.renderPerspective = transformType;
    // Every display context, the GUI included, goes straight to defaultRender with partialTick 0
    // here; GeckoLib's renderByItem sends GUI draws through its own lighting path and passes the
    // frame's partial tick.
    defaultRender(poseStack, animatable, bufferSource, null, null, 0, 0, packedLight);
  }

  @Override public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, @Nullable MultiBufferSource bufferSource,
      @Nullable VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
    poseStack.translate(0.5f, 0.51f, 0.5f);
  }

  @Override public void actuallyRender(PoseStack poseStack, T animatable, BakedGeoModel model, @Nullable RenderType renderType,
      MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
      int packedOverlay, int colour) {
    if (!isReRender)
      getGeoModel().handleAnimations(animatable, getInstanceId(animatable), new AnimationState<>(animatable, 0, 0, partialTick, false), partialTick);
    GeoRenderer.super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
  }
}

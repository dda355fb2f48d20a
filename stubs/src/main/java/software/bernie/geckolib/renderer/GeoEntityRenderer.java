// Stand-in for GeckoLib's GeoEntityRenderer (GeckoLib cannot be had here): animates and walks an entity's model; no GL.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> implements GeoRenderer<T> {
  protected final GeoModel<T> model;
  protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
  protected T animatable;

  public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
    super(context);
    this.model = model;
  }

  @Override public GeoModel<T> getGeoModel() { return model; }
  @Override public T getAnimatable() { return animatable; }
  @Override public List<GeoRenderLayer<T>> getRenderLayers() { return renderLayers; }
  public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) { renderLayers.add(layer); return this; }
  @Override public ResourceLocation getTextureLocation(T animatable) { return GeoRenderer.super.getTextureLocation(animatable); }
  @Override public long getInstanceId(T animatable) { return animatable.getId(); }
  @Override public int getPackedOverlay(T animatable, float u, float partialTick) {
    return animatable instanceof LivingEntity e ? OverlayTexture.pack(u, e.hurtTime > 0 || e.deathTime > 0) : OverlayTexture.NO_OVERLAY;
  }

  @Override public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
    this.animatable = entity;
    // No name tag or leash is drawn here, since EntityRenderer.render is never called; GeckoLib's
    // renderer ends its draw by handing back to EntityRenderer.render.
    defaultRender(poseStack, entity, bufferSource, null, null, entityYaw, partialTick, packedLight);
  }

  @Override public void actuallyRender(PoseStack poseStack, T animatable, BakedGeoModel model, @Nullable RenderType renderType,
      MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
      int packedOverlay, int colour) {
    poseStack.pushPose();
    float bodyYaw = animatable instanceof LivingEntity e ? e.yBodyRotO + (e.yBodyRot - e.yBodyRotO) * partialTick : animatable.getYRot();
    applyRotations(animatable, poseStack, animatable.tickCount + partialTick, bodyYaw, partialTick, 1);
    if (!isReRender) {
      // Limb swing is always 0 and "moving" comes from horizontal speed here; GeckoLib takes both
      // from the living entity's walk animation.
      boolean moving = animatable.getDeltaMovement().horizontalDistanceSqr() > 1.0E-6;
      getGeoModel().handleAnimations(animatable, getInstanceId(animatable), new AnimationState<>(animatable, 0, 0, partialTick, moving), partialTick);
    }
    poseStack.translate(0, 0.01f, 0);
    GeoRenderer.super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    poseStack.popPose();
  }

  /** Turns the model (made facing south) to the entity's body yaw. */
  protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
    // Only the yaw turn is applied here; GeckoLib's version also tilts dying entities, lays
    // sleeping ones down and flips entities named upside down.
    poseStack.mulPose(Axis.YP.rotationDegrees(180f - rotationYaw));
  }
}

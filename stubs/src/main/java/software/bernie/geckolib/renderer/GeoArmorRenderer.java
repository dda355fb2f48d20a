// Stand-in for GeckoLib's GeoArmorRenderer (GeckoLib cannot be had here): a humanoid model that animates and walks an armour item's model; no GL.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

@SuppressWarnings("rawtypes")
public class GeoArmorRenderer<T extends Item & GeoItem> extends HumanoidModel implements GeoRenderer<T> {
  protected final GeoModel<T> model;
  protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
  protected T animatable;
  @Nullable protected Entity currentEntity;
  @Nullable protected ItemStack currentStack;
  @Nullable protected EquipmentSlot currentSlot;
  @Nullable protected HumanoidModel<?> baseModel;
  @Nullable protected MultiBufferSource bufferSource;
  protected float partialTick;

  @SuppressWarnings("unchecked")
  public GeoArmorRenderer(GeoModel<T> model) {
    // GeckoLib bakes the player inner-armour layer here; this stub passes an empty part.
    super(new ModelPart(List.of(), Map.of()));
    this.model = model;
  }

  @Override public GeoModel<T> getGeoModel() { return model; }
  @Override public T getAnimatable() { return animatable; }
  @Override public List<GeoRenderLayer<T>> getRenderLayers() { return renderLayers; }
  public GeoArmorRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) { renderLayers.add(layer); return this; }
  @Nullable public Entity getCurrentEntity() { return currentEntity; }
  @Nullable public ItemStack getCurrentStack() { return currentStack; }
  @Nullable public EquipmentSlot getCurrentSlot() { return currentSlot; }
  /**
   * GeckoLib adds the stack's id to the entity id; here the entity id is used alone, or
   * Long.MAX_VALUE without an entity.
   */
  @Override public long getInstanceId(T animatable) { return currentEntity == null ? Long.MAX_VALUE : currentEntity.getId(); }

  /** Takes what is worn, by whom and in which slot, before renderToBuffer draws it. */
  @SuppressWarnings("unchecked")
  public void prepForRender(@Nullable Entity entity, ItemStack stack, @Nullable EquipmentSlot slot, @Nullable HumanoidModel<?> baseModel,
      @Nullable MultiBufferSource bufferSource, float partialTick, float limbSwing, float limbSwingAmount, float netHeadYaw, float headPitch) {
    // Unlike GeckoLib, there is no early return on a null entity, slot or base model, and the base
    // model's pose is not copied.
    this.currentEntity = entity;
    this.currentStack = stack;
    this.currentSlot = slot;
    this.baseModel = baseModel;
    this.bufferSource = bufferSource;
    this.partialTick = partialTick;
    this.animatable = (T) stack.getItem();
  }

  @Override public void renderToBuffer(PoseStack poseStack, @Nullable VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
    MultiBufferSource buffers = bufferSource != null ? bufferSource : Minecraft.getInstance().renderBuffers().bufferSource();
    RenderType type = getRenderType(animatable, getTextureLocation(animatable), buffers, partialTick);
    // GeckoLib draws through the armour foil buffer; this uses the plain one, so there is no
    // glint.
    defaultRender(poseStack, animatable, buffers, type, buffers.getBuffer(type), 0, partialTick, packedLight);
  }

  @Override public void actuallyRender(PoseStack poseStack, T animatable, BakedGeoModel model, @Nullable RenderType renderType,
      MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
      int packedOverlay, int colour) {
    poseStack.pushPose();
    poseStack.translate(0, 24 / 16f, 0);
    poseStack.scale(-1, -1, 1);
    if (!isReRender)
      getGeoModel().handleAnimations(animatable, getInstanceId(animatable), new AnimationState<>(animatable, 0, 0, partialTick, false), partialTick);
    GeoRenderer.super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    poseStack.popPose();
  }
}

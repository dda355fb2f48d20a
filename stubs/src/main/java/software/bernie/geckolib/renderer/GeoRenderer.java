// Stand-in for GeckoLib's GeoRenderer (GeckoLib cannot be had here): the render walk over bones and cubes; vertices go to the given VertexConsumer, no GL.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.Color;
import software.bernie.geckolib.util.RenderUtil;

public interface GeoRenderer<T extends GeoAnimatable> {
  GeoModel<T> getGeoModel();
  T getAnimatable();
  List<GeoRenderLayer<T>> getRenderLayers();

  default ResourceLocation getTextureLocation(T animatable) { return getGeoModel().getTextureResource(animatable); }
  default RenderType getRenderType(T animatable, ResourceLocation texture, @Nullable MultiBufferSource bufferSource, float partialTick) {
    return getGeoModel().getRenderType(animatable, texture);
  }
  default Color getRenderColor(T animatable, float partialTick, int packedLight) { return Color.WHITE; }
  default int getPackedOverlay(T animatable, float u, float partialTick) { return OverlayTexture.NO_OVERLAY; }
  default long getInstanceId(T animatable) { return animatable.hashCode(); }

  /** The whole draw: the model, preRender, the bones (animated first), the layers, postRender. */
  default void defaultRender(PoseStack poseStack, T animatable, MultiBufferSource bufferSource, @Nullable RenderType renderType,
      @Nullable VertexConsumer buffer, float yaw, float partialTick, int packedLight) {
    poseStack.pushPose();
    int overlay = getPackedOverlay(animatable, 0, partialTick);
    int colour = getRenderColor(animatable, partialTick, packedLight).argbInt();
    BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(animatable));
    if (renderType == null) renderType = getRenderType(animatable, getTextureLocation(animatable), bufferSource, partialTick);
    if (buffer == null && renderType != null) buffer = bufferSource.getBuffer(renderType);
    preRender(poseStack, animatable, model, bufferSource, buffer, false, partialTick, packedLight, overlay, colour);
    actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, false, partialTick, packedLight, overlay, colour);
    applyRenderLayers(poseStack, animatable, model, renderType, bufferSource, buffer, partialTick, packedLight, overlay);
    // No render events fire and no final step follows postRender here; GeckoLib's defaultRender
    // fires pre- and post-render events and ends with renderFinal.
    postRender(poseStack, animatable, model, bufferSource, buffer, false, partialTick, packedLight, overlay, colour);
    poseStack.popPose();
  }

  default void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, @Nullable MultiBufferSource bufferSource,
      @Nullable VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {}
  default void postRender(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource bufferSource,
      @Nullable VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {}

  default void actuallyRender(PoseStack poseStack, T animatable, BakedGeoModel model, @Nullable RenderType renderType,
      MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
      int packedOverlay, int colour) {
    if (buffer == null && renderType != null) buffer = bufferSource.getBuffer(renderType);
    if (buffer == null) return;
    for (GeoBone bone : model.topLevelBones())
      renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
  }

  /** Draws the model again with another render type (glow and overlay layers). */
  default void reRender(BakedGeoModel model, PoseStack poseStack, MultiBufferSource bufferSource, T animatable, RenderType renderType,
      VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay, int colour) {
    poseStack.pushPose();
    preRender(poseStack, animatable, model, bufferSource, buffer, true, partialTick, packedLight, packedOverlay, colour);
    actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, true, partialTick, packedLight, packedOverlay, colour);
    postRender(poseStack, animatable, model, bufferSource, buffer, true, partialTick, packedLight, packedOverlay, colour);
    poseStack.popPose();
  }

  default void applyRenderLayers(PoseStack poseStack, T animatable, BakedGeoModel model, @Nullable RenderType renderType,
      MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
    for (GeoRenderLayer<T> layer : getRenderLayers())
      layer.render(poseStack, animatable, model, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
  }
  default void applyRenderLayersForBone(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
      MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
    for (GeoRenderLayer<T> layer : getRenderLayers())
      layer.renderForBone(poseStack, animatable, bone, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
  }

  /** The buffer to keep drawing into: the given one, or a fresh one of the render type when there is none. */
  default VertexConsumer checkAndRefreshBuffer(boolean isReRender, @Nullable VertexConsumer buffer, MultiBufferSource bufferSource,
      RenderType renderType) {
    return buffer != null ? buffer : bufferSource.getBuffer(renderType);
  }

  default void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource,
      VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
    poseStack.pushPose();
    RenderUtil.prepMatrixForBone(poseStack, bone);
    renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
    if (!isReRender) applyRenderLayersForBone(poseStack, animatable, bone, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
    renderChildBones(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    poseStack.popPose();
  }
  default void renderChildBones(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource,
      VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
    if (bone.isHidingChildren()) return;
    for (GeoBone child : bone.getChildBones())
      renderRecursively(poseStack, animatable, child, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
  }
  default void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
    if (bone.isHidden()) return;
    for (GeoCube cube : bone.getCubes()) {
      poseStack.pushPose();
      renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
      poseStack.popPose();
    }
  }
  default void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
    RenderUtil.translateToPivotPoint(poseStack, cube);
    RenderUtil.rotateMatrixAroundCube(poseStack, cube);
    RenderUtil.translateAwayFromPivotPoint(poseStack, cube);
    Matrix3f normals = poseStack.last().normal();
    Matrix4f pose = new Matrix4f(poseStack.last().pose());
    for (GeoQuad quad : cube.quads()) {
      if (quad == null) continue;
      Vector3f normal = normals.transform(new Vector3f(quad.normal()));
      createVerticesOfQuad(quad, pose, normal, buffer, packedLight, packedOverlay, colour);
    }
  }
  default void createVerticesOfQuad(GeoQuad quad, Matrix4f poseState, Vector3f normal, VertexConsumer buffer, int packedLight,
      int packedOverlay, int colour) {
    for (GeoVertex vertex : quad.vertices()) {
      Vector3f p = vertex.position();
      Vector4f v = poseState.transform(new Vector4f(p.x(), p.y(), p.z(), 1.0f));
      buffer.addVertex(v.x(), v.y(), v.z(), colour, vertex.texU(), vertex.texV(), packedOverlay, packedLight, normal.x(), normal.y(), normal.z());
    }
  }
}

// Stand-in for GeckoLib's AutoGlowingGeoLayer (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.renderer.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;

/** Draws the model again, full bright, with its "_glowmask" texture. */
public class AutoGlowingGeoLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
  public AutoGlowingGeoLayer(GeoRenderer<T> renderer) { super(renderer); }

  protected RenderType getRenderType(T animatable) {
    ResourceLocation texture = getTextureResource(animatable);
    String path = texture.getPath();
    int dot = path.lastIndexOf('.');
    // This stub draws the "_glowmask" file directly with vanilla's eyes render type, where
    // GeckoLib goes through its AutoGlowingTexture.
    return RenderType.eyes(texture.withPath((dot < 0 ? path : path.substring(0, dot)) + "_glowmask" + (dot < 0 ? "" : path.substring(dot))));
  }

  @Override public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, RenderType renderType,
      MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
    RenderType glow = getRenderType(animatable);
    getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glow, bufferSource.getBuffer(glow), partialTick,
        0xF00000, OverlayTexture.NO_OVERLAY, getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
  }
}

// Stand-in for GeckoLib's DefaultedGeoModel (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;

/** A model whose files follow GeckoLib's layout: geo/<sub>/<path>.geo.json, textures/<sub>/<path>.png, animations/<sub>/<path>.animation.json. */
public abstract class DefaultedGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
  private final ResourceLocation model, texture, animations;

  protected DefaultedGeoModel(ResourceLocation assetSubpath) {
    String p = assetSubpath.getPath();
    this.model = assetSubpath.withPath("geo/" + subtype() + "/" + p + ".geo.json");
    this.texture = assetSubpath.withPath("textures/" + subtype() + "/" + p + ".png");
    this.animations = assetSubpath.withPath("animations/" + subtype() + "/" + p + ".animation.json");
  }

  protected abstract String subtype();

  @Override public ResourceLocation getModelResource(T animatable) { return model; }
  @Override public ResourceLocation getTextureResource(T animatable) { return texture; }
  @Override public ResourceLocation getAnimationResource(T animatable) { return animations; }
}

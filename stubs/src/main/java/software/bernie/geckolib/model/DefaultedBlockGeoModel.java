// Stand-in for GeckoLib's DefaultedBlockGeoModel (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;

public class DefaultedBlockGeoModel<T extends GeoAnimatable> extends DefaultedGeoModel<T> {
  public DefaultedBlockGeoModel(ResourceLocation assetSubpath) { super(assetSubpath); }

  @Override protected String subtype() { return "block"; }
}

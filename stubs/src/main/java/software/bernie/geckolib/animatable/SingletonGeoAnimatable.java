// Stand-in for GeckoLib's SingletonGeoAnimatable (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.animatable;

import java.util.function.Consumer;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.util.RenderUtil;

/** One object (an item) animated once per instance id. */
public interface SingletonGeoAnimatable extends GeoAnimatable {
  /** The client hands its renderer provider here; nothing renders in this stand-in. */
  default void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {}
  @Override default double getTick(Object object) { return RenderUtil.getCurrentTick(); }
}

// Stand-in for GeckoLib's GeckoLibCache (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.cache;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.object.BakedGeoModel;

/** Baked models by resource id (the host puts whatever it loads here; none are baked from art). */
public final class GeckoLibCache {
  private static final Map<ResourceLocation, BakedGeoModel> MODELS = new HashMap<>();

  private GeckoLibCache() {}

  public static Map<ResourceLocation, BakedGeoModel> getBakedModels() { return MODELS; }
}

// Stand-in for GeckoLib's AnimationProcessor (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.animation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/** The bones of the model a GeoModel last baked, by name. */
public class AnimationProcessor<T extends GeoAnimatable> {
  private final Map<String, GeoBone> bones = new LinkedHashMap<>();
  public boolean reloadAnimations;

  /** Takes the bones of a model (all of them, children included) and saves their initial snapshot. */
  public void setActiveModel(BakedGeoModel model) {
    bones.clear();
    model.topLevelBones().forEach(this::register);
  }
  private void register(GeoBone b) {
    b.saveInitialSnapshot();
    bones.put(b.getName(), b);
    b.getChildBones().forEach(this::register);
  }

  @Nullable public GeoBone getBone(String name) { return bones.get(name); }
  public Collection<GeoBone> getRegisteredBones() { return bones.values(); }
}

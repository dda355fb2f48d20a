// Stand-in for GeckoLib's BakedGeoModel (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.cache.object;

import java.util.List;
import java.util.Optional;

/** A loaded model: its top-level bones (each with children and cubes). */
public record BakedGeoModel(List<GeoBone> topLevelBones) {
  public Optional<GeoBone> getBone(String name) {
    for (GeoBone b : topLevelBones) {
      GeoBone r = search(b, name);
      if (r != null) return Optional.of(r);
    }
    return Optional.empty();
  }
  private static GeoBone search(GeoBone b, String name) {
    if (b.getName().equals(name)) return b;
    for (GeoBone c : b.getChildBones()) {
      GeoBone r = search(c, name);
      if (r != null) return r;
    }
    return null;
  }
}

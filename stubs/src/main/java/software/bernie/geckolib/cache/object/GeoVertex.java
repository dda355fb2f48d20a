// Stand-in for GeckoLib's GeoVertex (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

/** A corner of a quad: position (model units) and texture coordinates. */
public record GeoVertex(Vector3f position, float texU, float texV) {
  public GeoVertex(double x, double y, double z) { this(new Vector3f((float) x, (float) y, (float) z), 0, 0); }
}

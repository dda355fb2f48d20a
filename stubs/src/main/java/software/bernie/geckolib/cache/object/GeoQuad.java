// Stand-in for GeckoLib's GeoQuad (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.cache.object;

import net.minecraft.core.Direction;
import org.joml.Vector3f;

/** One face of a cube: four vertices, its normal and the side it faces. */
public record GeoQuad(GeoVertex[] vertices, Vector3f normal, Direction direction) {}

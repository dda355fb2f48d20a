// Stand-in for GeckoLib's GeoItem (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.animatable;

public interface GeoItem extends SingletonGeoAnimatable {
}

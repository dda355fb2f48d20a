// Stand-in for GeckoLib's BoneSnapshot (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.animation.state;

import software.bernie.geckolib.cache.object.GeoBone;

/** A bone's rotation, offset and scale at one moment. */
public class BoneSnapshot {
  private final GeoBone bone;
  private final float rotX, rotY, rotZ, offsetX, offsetY, offsetZ, scaleX, scaleY, scaleZ;

  public BoneSnapshot(GeoBone bone) {
    this.bone = bone;
    rotX = bone.getRotX(); rotY = bone.getRotY(); rotZ = bone.getRotZ();
    offsetX = bone.getPosX(); offsetY = bone.getPosY(); offsetZ = bone.getPosZ();
    scaleX = bone.getScaleX(); scaleY = bone.getScaleY(); scaleZ = bone.getScaleZ();
  }

  public GeoBone getBone() { return bone; }
  public float getRotX() { return rotX; }
  public float getRotY() { return rotY; }
  public float getRotZ() { return rotZ; }
  public float getOffsetX() { return offsetX; }
  public float getOffsetY() { return offsetY; }
  public float getOffsetZ() { return offsetZ; }
  public float getScaleX() { return scaleX; }
  public float getScaleY() { return scaleY; }
  public float getScaleZ() { return scaleZ; }
}

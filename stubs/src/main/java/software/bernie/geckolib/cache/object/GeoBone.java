// Stand-in for GeckoLib's GeoBone (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector4f;
import software.bernie.geckolib.animation.state.BoneSnapshot;

/** A named part of a model: cubes, child bones and its live pivot/rotation/position/scale. */
public class GeoBone {
  @Nullable private final GeoBone parent;
  private final String name;
  private final List<GeoBone> children = new ArrayList<>();
  private final List<GeoCube> cubes = new ArrayList<>();
  private final Boolean mirror;
  @Nullable private final Double inflate;
  @Nullable private final Boolean dontRender;
  @Nullable private final Boolean reset;
  private BoneSnapshot initialSnapshot;
  private boolean hidden, childrenHidden, trackingMatrices;
  private float scaleX = 1, scaleY = 1, scaleZ = 1;
  private float positionX, positionY, positionZ;
  private float pivotX, pivotY, pivotZ;
  private float rotX, rotY, rotZ;
  private boolean positionChanged, rotationChanged, scaleChanged;
  private final Matrix4f modelSpaceMatrix = new Matrix4f(), localSpaceMatrix = new Matrix4f(), worldSpaceMatrix = new Matrix4f();

  public GeoBone(@Nullable GeoBone parent, String name, Boolean mirror, @Nullable Double inflate, @Nullable Boolean dontRender, @Nullable Boolean reset) {
    this.parent = parent; this.name = name; this.mirror = mirror; this.inflate = inflate; this.dontRender = dontRender; this.reset = reset;
  }

  public String getName() { return name; }
  @Nullable public GeoBone getParent() { return parent; }
  public List<GeoBone> getChildBones() { return children; }
  public List<GeoCube> getCubes() { return cubes; }
  public Boolean getMirror() { return mirror; }
  @Nullable public Double getInflate() { return inflate; }
  @Nullable public Boolean shouldNeverRender() { return dontRender; }
  @Nullable public Boolean getReset() { return reset; }

  public float getRotX() { return rotX; }
  public float getRotY() { return rotY; }
  public float getRotZ() { return rotZ; }
  public float getPosX() { return positionX; }
  public float getPosY() { return positionY; }
  public float getPosZ() { return positionZ; }
  public float getScaleX() { return scaleX; }
  public float getScaleY() { return scaleY; }
  public float getScaleZ() { return scaleZ; }
  public float getPivotX() { return pivotX; }
  public float getPivotY() { return pivotY; }
  public float getPivotZ() { return pivotZ; }
  public void setRotX(float v) { rotX = v; markRotationAsChanged(); }
  public void setRotY(float v) { rotY = v; markRotationAsChanged(); }
  public void setRotZ(float v) { rotZ = v; markRotationAsChanged(); }
  public void updateRotation(float x, float y, float z) { setRotX(x); setRotY(y); setRotZ(z); }
  public void setPosX(float v) { positionX = v; markPositionAsChanged(); }
  public void setPosY(float v) { positionY = v; markPositionAsChanged(); }
  public void setPosZ(float v) { positionZ = v; markPositionAsChanged(); }
  public void updatePosition(float x, float y, float z) { setPosX(x); setPosY(y); setPosZ(z); }
  public void setScaleX(float v) { scaleX = v; markScaleAsChanged(); }
  public void setScaleY(float v) { scaleY = v; markScaleAsChanged(); }
  public void setScaleZ(float v) { scaleZ = v; markScaleAsChanged(); }
  public void updateScale(float x, float y, float z) { setScaleX(x); setScaleY(y); setScaleZ(z); }
  public void setPivotX(float v) { pivotX = v; }
  public void setPivotY(float v) { pivotY = v; }
  public void setPivotZ(float v) { pivotZ = v; }
  public void updatePivot(float x, float y, float z) { pivotX = x; pivotY = y; pivotZ = z; }

  public boolean isHidden() { return hidden; }
  public void setHidden(boolean h) { hidden = h; setChildrenHidden(h); }
  public boolean isHidingChildren() { return childrenHidden; }
  public void setChildrenHidden(boolean h) { childrenHidden = h; }

  public void markScaleAsChanged() { scaleChanged = true; }
  public void markRotationAsChanged() { rotationChanged = true; }
  public void markPositionAsChanged() { positionChanged = true; }
  public boolean isScaleChanged() { return scaleChanged; }
  public boolean isRotationChanged() { return rotationChanged; }
  public boolean isPositionChanged() { return positionChanged; }
  public void resetStateChanges() { scaleChanged = rotationChanged = positionChanged = false; }

  public BoneSnapshot getInitialSnapshot() { return initialSnapshot; }
  public void saveInitialSnapshot() { if (initialSnapshot == null) initialSnapshot = new BoneSnapshot(this); }
  public BoneSnapshot saveSnapshot() { return new BoneSnapshot(this); }

  public boolean isTrackingMatrices() { return trackingMatrices; }
  public void setTrackingMatrices(boolean t) { trackingMatrices = t; }
  public Matrix4f getModelSpaceMatrix() { setTrackingMatrices(true); return modelSpaceMatrix; }
  public void setModelSpaceMatrix(Matrix4f m) { modelSpaceMatrix.set(m); }
  public Matrix4f getLocalSpaceMatrix() { setTrackingMatrices(true); return localSpaceMatrix; }
  public void setLocalSpaceMatrix(Matrix4f m) { localSpaceMatrix.set(m); }
  public Matrix4f getWorldSpaceMatrix() { setTrackingMatrices(true); return worldSpaceMatrix; }
  public void setWorldSpaceMatrix(Matrix4f m) { worldSpaceMatrix.set(m); }
  /**
   * Reads the matrix fields directly, so asking for a position here never switches matrix tracking
   * on, unlike GeckoLib, whose position getters go through the matrix getters.
   */
  public Vector3d getLocalPosition() { return translation(localSpaceMatrix); }
  public Vector3d getModelPosition() { return translation(modelSpaceMatrix).mul(-16, 16, 16); }
  public Vector3d getWorldPosition() { return translation(worldSpaceMatrix); }
  private static Vector3d translation(Matrix4f m) {
    Vector4f v = m.transform(new Vector4f(0, 0, 0, 1));
    return new Vector3d(v.x(), v.y(), v.z());
  }

  @Override public String toString() { return "GeoBone{" + name + "}"; }
}

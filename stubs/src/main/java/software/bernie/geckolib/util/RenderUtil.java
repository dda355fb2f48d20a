// Stand-in for GeckoLib's RenderUtil (GeckoLib cannot be had here): only what CelesTech calls.
package software.bernie.geckolib.util;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.world.phys.Vec3;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;

/** Pose helpers for bones and cubes (model units are sixteenths of a block). */
public final class RenderUtil {
  private static final long START = System.nanoTime();

  private RenderUtil() {}

  /** Ticks (20 a second) since the game started, as the render clock. */
  public static double getCurrentTick() { return (System.nanoTime() - START) / 5.0E7; }

  public static void translateMatrixToBone(PoseStack poseStack, GeoBone bone) {
    poseStack.translate(-bone.getPosX() / 16f, bone.getPosY() / 16f, bone.getPosZ() / 16f);
  }
  public static void rotateMatrixAroundBone(PoseStack poseStack, GeoBone bone) {
    if (bone.getRotZ() != 0) poseStack.mulPose(Axis.ZP.rotation(bone.getRotZ()));
    if (bone.getRotY() != 0) poseStack.mulPose(Axis.YP.rotation(bone.getRotY()));
    if (bone.getRotX() != 0) poseStack.mulPose(Axis.XP.rotation(bone.getRotX()));
  }
  public static void rotateMatrixAroundCube(PoseStack poseStack, GeoCube cube) {
    Vec3 r = cube.rotation();
    poseStack.mulPose(Axis.ZP.rotation((float) r.z()));
    poseStack.mulPose(Axis.YP.rotation((float) r.y()));
    poseStack.mulPose(Axis.XP.rotation((float) r.x()));
  }
  public static void scaleMatrixForBone(PoseStack poseStack, GeoBone bone) {
    poseStack.scale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
  }
  public static void translateToPivotPoint(PoseStack poseStack, GeoCube cube) {
    Vec3 p = cube.pivot();
    poseStack.translate(p.x() / 16f, p.y() / 16f, p.z() / 16f);
  }
  public static void translateToPivotPoint(PoseStack poseStack, GeoBone bone) {
    poseStack.translate(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
  }
  public static void translateAwayFromPivotPoint(PoseStack poseStack, GeoCube cube) {
    Vec3 p = cube.pivot();
    poseStack.translate(-p.x() / 16f, -p.y() / 16f, -p.z() / 16f);
  }
  public static void translateAwayFromPivotPoint(PoseStack poseStack, GeoBone bone) {
    poseStack.translate(-bone.getPivotX() / 16f, -bone.getPivotY() / 16f, -bone.getPivotZ() / 16f);
  }
  /** Moves the pose into a bone's space: its position, then its rotation and scale about its pivot. */
  public static void prepMatrixForBone(PoseStack poseStack, GeoBone bone) {
    translateMatrixToBone(poseStack, bone);
    translateToPivotPoint(poseStack, bone);
    rotateMatrixAroundBone(poseStack, bone);
    scaleMatrixForBone(poseStack, bone);
    translateAwayFromPivotPoint(poseStack, bone);
  }
}

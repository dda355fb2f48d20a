// Stand-in for Minecraft's Vec3 (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.phys;

import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;
import org.joml.Vector3f;

public class Vec3 implements Position {
  public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);
  public final double x, y, z;

  public Vec3(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
  public Vec3(Vector3f v) { this(v.x(), v.y(), v.z()); }

  public static Vec3 atLowerCornerWithOffset(Vec3i v, double dx, double dy, double dz) {
    return new Vec3(v.getX() + dx, v.getY() + dy, v.getZ() + dz);
  }
  public static Vec3 atCenterOf(Vec3i v) { return atLowerCornerWithOffset(v, 0.5, 0.5, 0.5); }
  public static Vec3 atBottomCenterOf(Vec3i v) { return atLowerCornerWithOffset(v, 0.5, 0.0, 0.5); }
  /** Unit look vector for a pitch (xRot) and yaw (yRot) in degrees. */
  public static Vec3 directionFromRotation(float xRot, float yRot) {
    // Computed in double with Math.sin and Math.cos, where Minecraft uses its float lookup-table
    // trigonometry (Mth), so results differ from the game in the low digits; xRot 0 and yRot 0
    // give yaw -π and c -1, so about (0, 0, 1).
    double yaw = Math.toRadians(-yRot) - Math.PI, pitch = Math.toRadians(-xRot);
    double c = -Math.cos(pitch);
    return new Vec3(Math.sin(yaw) * c, Math.sin(pitch), Math.cos(yaw) * c);
  }

  public Vec3 normalize() {
    double l = length();
    return l < 1.0E-5 ? ZERO : new Vec3(x / l, y / l, z / l);
  }
  public double dot(Vec3 o) { return x * o.x + y * o.y + z * o.z; }
  public Vec3 cross(Vec3 o) { return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }
  public Vec3 subtract(Vec3 o) { return subtract(o.x, o.y, o.z); }
  public Vec3 subtract(double dx, double dy, double dz) { return add(-dx, -dy, -dz); }
  public Vec3 add(Vec3 o) { return add(o.x, o.y, o.z); }
  public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }
  public boolean closerThan(Position p, double d) { return distanceToSqr(p.x(), p.y(), p.z()) < d * d; }
  public double distanceTo(Vec3 o) { return Math.sqrt(distanceToSqr(o)); }
  public double distanceToSqr(Vec3 o) { return distanceToSqr(o.x, o.y, o.z); }
  public double distanceToSqr(double px, double py, double pz) {
    double dx = px - x, dy = py - y, dz = pz - z;
    return dx * dx + dy * dy + dz * dz;
  }
  public Vec3 scale(double f) { return multiply(f, f, f); }
  public Vec3 reverse() { return scale(-1.0); }
  public Vec3 multiply(Vec3 o) { return multiply(o.x, o.y, o.z); }
  public Vec3 multiply(double fx, double fy, double fz) { return new Vec3(x * fx, y * fy, z * fz); }
  public double length() { return Math.sqrt(lengthSqr()); }
  public double lengthSqr() { return x * x + y * y + z * z; }
  public double horizontalDistance() { return Math.sqrt(horizontalDistanceSqr()); }
  public double horizontalDistanceSqr() { return x * x + z * z; }
  public Vec3 lerp(Vec3 o, double t) { return new Vec3(x + (o.x - x) * t, y + (o.y - y) * t, z + (o.z - z) * t); }
  /** Rotation about the X axis by an angle in radians. */
  public Vec3 xRot(float a) {
    // Exact double trigonometry here as well, unlike the game's float Mth.sin and Mth.cos, so yRot
    // and zRot below also differ from Minecraft in the last digits.
    double c = Math.cos(a), s = Math.sin(a);
    return new Vec3(x, y * c + z * s, z * c - y * s);
  }
  public Vec3 yRot(float a) {
    double c = Math.cos(a), s = Math.sin(a);
    return new Vec3(x * c + z * s, y, z * c - x * s);
  }
  public Vec3 zRot(float a) {
    double c = Math.cos(a), s = Math.sin(a);
    return new Vec3(x * c + y * s, y * c - x * s, z);
  }
  public double get(Direction.Axis a) { return a.choose(x, y, z); }
  public Vec3 with(Direction.Axis a, double v) {
    return new Vec3(a == Direction.Axis.X ? v : x, a == Direction.Axis.Y ? v : y, a == Direction.Axis.Z ? v : z);
  }
  public Vec3 relative(Direction d, double n) { return add(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n); }
  public Vec3 align(java.util.EnumSet<Direction.Axis> axes) {
    return new Vec3(axes.contains(Direction.Axis.X) ? Math.floor(x) : x,
        axes.contains(Direction.Axis.Y) ? Math.floor(y) : y, axes.contains(Direction.Axis.Z) ? Math.floor(z) : z);
  }
  @Override public double x() { return x; }
  @Override public double y() { return y; }
  @Override public double z() { return z; }

  @Override public boolean equals(Object o) {
    return this == o || o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0;
  }
  @Override public int hashCode() { return java.util.Objects.hash(x, y, z); }
  @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}

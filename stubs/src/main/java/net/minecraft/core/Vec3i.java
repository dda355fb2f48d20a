// Stand-in for Minecraft's Vec3i (the game cannot be had here): only what CelesTech calls.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
  public static final Vec3i ZERO = new Vec3i(0, 0, 0);
  protected int x, y, z;

  public Vec3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

  public int getX() { return x; }
  public int getY() { return y; }
  public int getZ() { return z; }

  /**
   * Always a new vector, where Minecraft returns this for a zero step; equals is unaffected.
   */
  public Vec3i offset(int dx, int dy, int dz) { return new Vec3i(x + dx, y + dy, z + dz); }
  public Vec3i offset(Vec3i o) { return offset(o.getX(), o.getY(), o.getZ()); }
  public Vec3i subtract(Vec3i o) { return offset(-o.getX(), -o.getY(), -o.getZ()); }
  public Vec3i multiply(int f) { return new Vec3i(x * f, y * f, z * f); }
  public Vec3i above() { return relative(Direction.UP, 1); }
  public Vec3i below() { return relative(Direction.DOWN, 1); }
  public Vec3i relative(Direction d, int n) { return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n); }
  public Vec3i cross(Vec3i o) {
    return new Vec3i(y * o.getZ() - z * o.getY(), z * o.getX() - x * o.getZ(), x * o.getY() - y * o.getX());
  }

  public double distSqr(Vec3i o) {
    double dx = x - o.getX(), dy = y - o.getY(), dz = z - o.getZ();
    return dx * dx + dy * dy + dz * dz;
  }
  public double distToCenterSqr(double px, double py, double pz) {
    double dx = x + 0.5 - px, dy = y + 0.5 - py, dz = z + 0.5 - pz;
    return dx * dx + dy * dy + dz * dz;
  }
  public double distToCenterSqr(net.minecraft.core.Position p) { return distToCenterSqr(p.x(), p.y(), p.z()); }
  public boolean closerThan(Vec3i o, double d) { return distSqr(o) < d * d; }
  public int get(Direction.Axis a) { return a.choose(x, y, z); }

  public String toShortString() { return x + ", " + y + ", " + z; }

  @Override public boolean equals(Object o) {
    return this == o || o instanceof Vec3i v && v.getX() == x && v.getY() == y && v.getZ() == z;
  }
  @Override public int hashCode() { return (y + z * 31) * 31 + x; }
  /**
   * Gives -1, 0 or 1 where Minecraft returns the coordinate difference; same y, z, x order.
   */
  @Override public int compareTo(Vec3i o) {
    return y != o.getY() ? Integer.compare(y, o.getY()) : z != o.getZ() ? Integer.compare(z, o.getZ()) : Integer.compare(x, o.getX());
  }
  @Override public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}

// Stand-in for Minecraft's AABB (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
  public static final AABB INFINITE = new AABB(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
      Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
  private static final double EPSILON = 1.0E-7;
  public final double minX, minY, minZ, maxX, maxY, maxZ;

  public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
    minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
    maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
  }
  public AABB(BlockPos p) { this(p.getX(), p.getY(), p.getZ(), p.getX() + 1, p.getY() + 1, p.getZ() + 1); }
  public AABB(Vec3 a, Vec3 b) { this(a.x, a.y, a.z, b.x, b.y, b.z); }


  public double min(Direction.Axis a) { return a.choose(minX, minY, minZ); }
  public double max(Direction.Axis a) { return a.choose(maxX, maxY, maxZ); }
  public double getXsize() { return maxX - minX; }
  public double getYsize() { return maxY - minY; }
  public double getZsize() { return maxZ - minZ; }
  public double getSize() { return (getXsize() + getYsize() + getZsize()) / 3.0; }
  public Vec3 getCenter() { return new Vec3((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2); }
  public Vec3 getBottomCenter() { return new Vec3((minX + maxX) / 2, minY, (minZ + maxZ) / 2); }
  public boolean isInfinite() {
    return Double.isInfinite(minX) || Double.isInfinite(minY) || Double.isInfinite(minZ)
        || Double.isInfinite(maxX) || Double.isInfinite(maxY) || Double.isInfinite(maxZ);
  }

  /** Grows the box on the side each component points to. */
  public AABB expandTowards(double dx, double dy, double dz) {
    return new AABB(dx < 0 ? minX + dx : minX, dy < 0 ? minY + dy : minY, dz < 0 ? minZ + dz : minZ,
        dx > 0 ? maxX + dx : maxX, dy > 0 ? maxY + dy : maxY, dz > 0 ? maxZ + dz : maxZ);
  }
  public AABB expandTowards(Vec3 v) { return expandTowards(v.x, v.y, v.z); }
  public AABB contract(double dx, double dy, double dz) {
    return new AABB(dx < 0 ? minX - dx : minX, dy < 0 ? minY - dy : minY, dz < 0 ? minZ - dz : minZ,
        dx > 0 ? maxX - dx : maxX, dy > 0 ? maxY - dy : maxY, dz > 0 ? maxZ - dz : maxZ);
  }
  public AABB inflate(double dx, double dy, double dz) {
    return new AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz);
  }
  public AABB inflate(double d) { return inflate(d, d, d); }
  public AABB deflate(double d) { return inflate(-d); }
  public AABB intersect(AABB o) {
    return new AABB(Math.max(minX, o.minX), Math.max(minY, o.minY), Math.max(minZ, o.minZ),
        Math.min(maxX, o.maxX), Math.min(maxY, o.maxY), Math.min(maxZ, o.maxZ));
  }
  public AABB minmax(AABB o) {
    return new AABB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
        Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
  }
  public AABB move(double dx, double dy, double dz) {
    return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
  }
  public AABB move(BlockPos p) { return move(p.getX(), p.getY(), p.getZ()); }
  public AABB move(Vec3 v) { return move(v.x, v.y, v.z); }

  public boolean intersects(AABB o) { return intersects(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ); }
  public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) {
    return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
  }
  public boolean intersects(Vec3 a, Vec3 b) {
    return intersects(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z), Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
  }
  public boolean contains(Vec3 v) { return contains(v.x, v.y, v.z); }
  public boolean contains(double x, double y, double z) {
    return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
  }
  public double distanceToSqr(Vec3 v) {
    double dx = Math.max(Math.max(minX - v.x, v.x - maxX), 0.0);
    double dy = Math.max(Math.max(minY - v.y, v.y - maxY), 0.0);
    double dz = Math.max(Math.max(minZ - v.z, v.z - maxZ), 0.0);
    return dx * dx + dy * dy + dz * dz;
  }

  /** First point where the segment from a to b enters this box (slab test). */
  public Optional<Vec3> clip(Vec3 a, Vec3 b) {
    Hit h = hit(a, b);
    return h == null ? Optional.empty() : Optional.of(h.point);
  }

  record Hit(double t, Vec3 point, Direction face) {}

  /** Entry of the segment a-b into this box: its fraction, point and face; null if it misses. */
  Hit hit(Vec3 a, Vec3 b) {
    double tEnter = Double.NEGATIVE_INFINITY, tExit = Double.POSITIVE_INFINITY;
    Direction face = null;
    double[] from = {a.x, a.y, a.z}, d = {b.x - a.x, b.y - a.y, b.z - a.z};
    double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
    Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};
    for (int i = 0; i < 3; i++) {
      if (Math.abs(d[i]) < EPSILON) {
        if (from[i] < lo[i] || from[i] > hi[i]) return null;
        continue;
      }
      boolean pos = d[i] > 0;
      double tNear = ((pos ? lo[i] : hi[i]) - from[i]) / d[i], tFar = ((pos ? hi[i] : lo[i]) - from[i]) / d[i];
      if (tNear > tEnter) { tEnter = tNear; face = faces[i][pos ? 0 : 1]; }
      tExit = Math.min(tExit, tFar);
    }
    if (face == null || tEnter > tExit || tEnter < 0.0 || tEnter > 1.0) return null;
    return new Hit(tEnter, new Vec3(a.x + d[0] * tEnter, a.y + d[1] * tEnter, a.z + d[2] * tEnter), face);
  }

  /** Vanilla-style helper: nearest box of the list the segment enters, as a block hit at pos. */
  @javax.annotation.Nullable
  public static BlockHitResult clip(Iterable<AABB> boxes, Vec3 a, Vec3 b, BlockPos pos) {
    Hit best = null;
    for (AABB box : boxes) {
      Hit h = box.move(pos).hit(a, b);
      if (h != null && (best == null || h.t < best.t)) best = h;
    }
    return best == null ? null : new BlockHitResult(best.point, best.face, pos, false);
  }

  @Override public boolean equals(Object o) {
    // Compares bounds with ==, whereas Minecraft's AABB uses Double.compare, so here a box with a
    // -0.0 bound equals one with 0.0 there, and a box with a NaN bound equals only itself.
    return this == o || o instanceof AABB b && b.minX == minX && b.minY == minY && b.minZ == minZ
        && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
  }
  @Override public int hashCode() { return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ); }
  @Override public String toString() { return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]"; }
}

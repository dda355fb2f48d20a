// Stand-in for Minecraft's Shapes (the game cannot be had here): box-list shapes, only what CelesTech calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
  private static final VoxelShape EMPTY = new VoxelShape(List.of());
  private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

  private Shapes() {}

  public static VoxelShape empty() { return EMPTY; }
  public static VoxelShape block() { return BLOCK; }
  public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
    if (x1 > x2 || y1 > y2 || z1 > z2) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
    return create(x1, y1, z1, x2, y2, z2);
  }
  public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) {
    return x2 - x1 < 1.0E-7 || y2 - y1 < 1.0E-7 || z2 - z1 < 1.0E-7 ? EMPTY : new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
  }
  public static VoxelShape create(AABB b) { return create(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ); }

  public static VoxelShape or(VoxelShape a, VoxelShape b) {
    // Minecraft merges both shapes into one voxel grid and derives fresh boxes from it, whereas
    // this only concatenates the lists, so overlapping or touching boxes stay separate and
    // duplicates stay in toAabbs.
    List<AABB> l = new ArrayList<>(a.toAabbs());
    l.addAll(b.toAabbs());
    return new VoxelShape(l);
  }
  public static VoxelShape or(VoxelShape a, VoxelShape... rest) {
    VoxelShape r = a;
    for (VoxelShape s : rest) r = or(r, s);
    return r;
  }
  /** OR keeps both box lists; AND keeps the overlaps of every pair; other operations are not modelled. */
  public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) {
    if (op == BooleanOp.OR) return or(a, b);
    if (op != BooleanOp.AND) throw new UnsupportedOperationException("Shapes.join stand-in: only OR and AND");
    List<AABB> l = new ArrayList<>();
    for (AABB x : a.toAabbs()) for (AABB y : b.toAabbs()) if (x.intersects(y)) l.add(x.intersect(y));
    return new VoxelShape(l);
  }
}

// Stand-in for Minecraft's VoxelShape (the game cannot be had here): a list of boxes, only what CelesTech calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
  private final List<AABB> boxes;

  VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

  public boolean isEmpty() { return boxes.isEmpty(); }
  public List<AABB> toAabbs() { return Collections.unmodifiableList(boxes); }
  public AABB bounds() {
    if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
    AABB r = boxes.get(0);
    for (AABB b : boxes) r = r.minmax(b);
    return r;
  }
  public double min(Direction.Axis a) { return boxes.isEmpty() ? Double.POSITIVE_INFINITY : bounds().min(a); }
  public double max(Direction.Axis a) { return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : bounds().max(a); }
  public VoxelShape move(double dx, double dy, double dz) {
    List<AABB> l = new ArrayList<>(boxes.size());
    for (AABB b : boxes) l.add(b.move(dx, dy, dz));
    return new VoxelShape(l);
  }
  /**
   * Returns the same shape here; the game builds a new, merged one.
   */
  public VoxelShape optimize() { return this; }

  /** Block hit where the segment from..to first enters one of the boxes placed at pos; null if none. */
  @Nullable public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
    if (boxes.isEmpty()) return null;
    Vec3 rel = from.subtract(pos.getX(), pos.getY(), pos.getZ());
    for (AABB b : boxes)
      if (b.contains(rel)) return new BlockHitResult(from, Direction.getNearest(to.subtract(from).reverse()), pos, true);
    return AABB.clip(boxes, from, to, pos);
  }

  @Override public String toString() { return "VoxelShape" + boxes; }
}

// Stand-in for Minecraft's BlockPos (the game cannot be had here): only what CelesTech calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
  public static final BlockPos ZERO = new BlockPos(0, 0, 0);
  /**
   * A list shorter than three throws here, and extra numbers are ignored; the game's codec reads a
   * fixed-size int stream, reports a wrong length as a decode error and writes an int array to
   * NBT, not a list.
   */
  public static final Codec<BlockPos> CODEC = Codec.INT.listOf().xmap(
      l -> new BlockPos(l.get(0), l.get(1), l.get(2)), p -> List.of(p.getX(), p.getY(), p.getZ()));
  public static final StreamCodec<ByteBuf, BlockPos> STREAM_CODEC = new StreamCodec<>() {
    @Override public BlockPos decode(ByteBuf buf) { return BlockPos.of(buf.readLong()); }
    @Override public void encode(ByteBuf buf, BlockPos pos) { buf.writeLong(pos.asLong()); }
  };
  // 26 bits x, 26 bits z, 12 bits y
  private static final int XZ_BITS = 26, Y_BITS = 12;
  private static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;

  public BlockPos(int x, int y, int z) { super(x, y, z); }
  public BlockPos(Vec3i v) { this(v.getX(), v.getY(), v.getZ()); }

  public static BlockPos containing(double x, double y, double z) {
    return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
  }
  public static BlockPos containing(Position p) { return containing(p.x(), p.y(), p.z()); }

  public static long asLong(int x, int y, int z) {
    return ((x & XZ_MASK) << (XZ_BITS + Y_BITS)) | ((z & XZ_MASK) << Y_BITS) | (y & Y_MASK);
  }
  public static int getX(long l) { return (int) (l << 0 >> (XZ_BITS + Y_BITS)); }
  public static int getY(long l) { return (int) (l << (64 - Y_BITS) >> (64 - Y_BITS)); }
  public static int getZ(long l) { return (int) (l << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS)); }
  public static BlockPos of(long l) { return new BlockPos(getX(l), getY(l), getZ(l)); }
  public long asLong() { return asLong(getX(), getY(), getZ()); }
  public static long offset(long l, Direction d) {
    return asLong(getX(l) + d.getStepX(), getY(l) + d.getStepY(), getZ(l) + d.getStepZ());
  }

  @Override public BlockPos offset(int dx, int dy, int dz) {
    return dx == 0 && dy == 0 && dz == 0 ? immutable() : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
  }
  @Override public BlockPos offset(Vec3i o) { return offset(o.getX(), o.getY(), o.getZ()); }
  @Override public BlockPos subtract(Vec3i o) { return offset(-o.getX(), -o.getY(), -o.getZ()); }
  @Override public BlockPos multiply(int f) { return new BlockPos(getX() * f, getY() * f, getZ() * f); }
  @Override public BlockPos above() { return relative(Direction.UP); }
  public BlockPos above(int n) { return relative(Direction.UP, n); }
  @Override public BlockPos below() { return relative(Direction.DOWN); }
  public BlockPos below(int n) { return relative(Direction.DOWN, n); }
  public BlockPos north() { return relative(Direction.NORTH); }
  public BlockPos south() { return relative(Direction.SOUTH); }
  public BlockPos east() { return relative(Direction.EAST); }
  public BlockPos west() { return relative(Direction.WEST); }
  public BlockPos relative(Direction d) { return relative(d, 1); }
  @Override public BlockPos relative(Direction d, int n) {
    return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n);
  }
  public BlockPos relative(Direction.Axis a, int n) {
    return offset(a == Direction.Axis.X ? n : 0, a == Direction.Axis.Y ? n : 0, a == Direction.Axis.Z ? n : 0);
  }
  @Override public BlockPos cross(Vec3i o) { return new BlockPos(super.cross(o)); }

  public BlockPos rotate(Rotation r) {
    return switch (r) {
      case CLOCKWISE_90 -> new BlockPos(-getZ(), getY(), getX());
      case CLOCKWISE_180 -> new BlockPos(-getX(), getY(), -getZ());
      case COUNTERCLOCKWISE_90 -> new BlockPos(getZ(), getY(), -getX());
      default -> this;
    };
  }

  public Vec3 getCenter() { return Vec3.atCenterOf(this); }
  public BlockPos immutable() { return this; }
  public MutableBlockPos mutable() { return new MutableBlockPos(getX(), getY(), getZ()); }

  /** Every position of the box, each one its own immutable value. */
  public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
    return betweenClosed(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
        Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
  }
  public static Iterable<BlockPos> betweenClosed(int x0, int y0, int z0, int x1, int y1, int z1) {
    List<BlockPos> l = new ArrayList<>();
    // Builds the whole list up front, x fastest, then z, then y; the game iterates lazily, x then
    // y then z, and returns one reused mutable position that callers must copy with immutable().
    for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) for (int x = x0; x <= x1; x++) l.add(new BlockPos(x, y, z));
    return l;
  }

  public static class MutableBlockPos extends BlockPos {
    public MutableBlockPos() { this(0, 0, 0); }
    public MutableBlockPos(int x, int y, int z) { super(x, y, z); }
    public MutableBlockPos(double x, double y, double z) { this((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }

    public MutableBlockPos set(int x, int y, int z) { this.x = x; this.y = y; this.z = z; return this; }
    public MutableBlockPos set(double x, double y, double z) { return set((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    public MutableBlockPos set(Vec3i v) { return set(v.getX(), v.getY(), v.getZ()); }
    public MutableBlockPos set(long l) { return set(getX(l), getY(l), getZ(l)); }
    public MutableBlockPos setWithOffset(Vec3i v, Direction d) {
      return set(v.getX() + d.getStepX(), v.getY() + d.getStepY(), v.getZ() + d.getStepZ());
    }
    public MutableBlockPos setWithOffset(Vec3i v, int dx, int dy, int dz) { return set(v.getX() + dx, v.getY() + dy, v.getZ() + dz); }
    public MutableBlockPos setWithOffset(Vec3i v, Vec3i o) { return setWithOffset(v, o.getX(), o.getY(), o.getZ()); }
    public MutableBlockPos move(Direction d) { return move(d, 1); }
    public MutableBlockPos move(Direction d, int n) { return set(x + d.getStepX() * n, y + d.getStepY() * n, z + d.getStepZ() * n); }
    public MutableBlockPos move(int dx, int dy, int dz) { return set(x + dx, y + dy, z + dz); }
    public MutableBlockPos move(Vec3i o) { return move(o.getX(), o.getY(), o.getZ()); }
    public MutableBlockPos setY(int v) { y = v; return this; }
    @Override public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
    @Override public BlockPos immutable() { return new BlockPos(x, y, z); }
  }
}

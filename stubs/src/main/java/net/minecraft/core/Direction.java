// Stand-in for Minecraft's Direction (the game cannot be had here): only what CelesTech calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;

public enum Direction implements StringRepresentable {
  // 3D value, opposite's 3D value, 2D value, name, axis direction, axis, step
  DOWN(0, 1, -1, "down", AxisDirection.NEGATIVE, Axis.Y, new Vec3i(0, -1, 0)),
  UP(1, 0, -1, "up", AxisDirection.POSITIVE, Axis.Y, new Vec3i(0, 1, 0)),
  NORTH(2, 3, 2, "north", AxisDirection.NEGATIVE, Axis.Z, new Vec3i(0, 0, -1)),
  SOUTH(3, 2, 0, "south", AxisDirection.POSITIVE, Axis.Z, new Vec3i(0, 0, 1)),
  WEST(4, 5, 1, "west", AxisDirection.NEGATIVE, Axis.X, new Vec3i(-1, 0, 0)),
  EAST(5, 4, 3, "east", AxisDirection.POSITIVE, Axis.X, new Vec3i(1, 0, 0));

  public static final Codec<Direction> CODEC = StringRepresentable.fromEnum(Direction::values);
  public static final StreamCodec<ByteBuf, Direction> STREAM_CODEC = new StreamCodec<>() {
    @Override public Direction decode(ByteBuf buf) { return from3DDataValue(buf.readByte()); }
    @Override public void encode(ByteBuf buf, Direction d) { buf.writeByte(d.get3DDataValue()); }
  };
  private static final Direction[] BY_3D = values();
  private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

  private final int data3d, opposite, data2d;
  private final String name;
  private final AxisDirection axisDirection;
  private final Axis axis;
  private final Vec3i normal;

  Direction(int data3d, int opposite, int data2d, String name, AxisDirection ad, Axis axis, Vec3i normal) {
    this.data3d = data3d; this.opposite = opposite; this.data2d = data2d; this.name = name;
    this.axisDirection = ad; this.axis = axis; this.normal = normal;
  }

  public int get3DDataValue() { return data3d; }
  public int get2DDataValue() { return data2d; }
  public AxisDirection getAxisDirection() { return axisDirection; }
  public Axis getAxis() { return axis; }
  public Direction getOpposite() { return BY_3D[opposite]; }
  public Vec3i getNormal() { return normal; }
  public int getStepX() { return normal.getX(); }
  public int getStepY() { return normal.getY(); }
  public int getStepZ() { return normal.getZ(); }
  public String getName() { return name; }
  @Override public String getSerializedName() { return name; }
  @Override public String toString() { return name; }
  public float toYRot() { return (data2d & 3) * 90.0F; }

  /** Turn about the Y axis; up and down have no horizontal turn. */
  public Direction getClockWise() {
    return switch (this) {
      case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
      default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
    };
  }
  public Direction getCounterClockWise() {
    return switch (this) {
      case NORTH -> WEST; case WEST -> SOUTH; case SOUTH -> EAST; case EAST -> NORTH;
      default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
    };
  }
  public Direction getClockWise(Axis a) {
    return switch (a) {
      case Y -> this.axis == Axis.Y ? this : getClockWise();
      case X -> switch (this) {
        case UP -> NORTH; case NORTH -> DOWN; case DOWN -> SOUTH; case SOUTH -> UP; default -> this; };
      case Z -> switch (this) {
        case UP -> EAST; case EAST -> DOWN; case DOWN -> WEST; case WEST -> UP; default -> this; };
    };
  }
  public Direction getCounterClockWise(Axis a) { return getClockWise(a).getClockWise(a).getClockWise(a); }

  /**
   * A negative index wraps with floorMod in both lookups, so -1 gives EAST from each; the game
   * takes the absolute remainder, so -1 gives UP from this one and WEST from the 2D one.
   */
  public static Direction from3DDataValue(int i) { return BY_3D[Math.floorMod(i, 6)]; }
  public static Direction from2DDataValue(int i) { return BY_2D[Math.floorMod(i, 4)]; }
  public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3); }
  @Nullable public static Direction byName(@Nullable String n) {
    if (n == null) return null;
    for (Direction d : BY_3D) if (d.name.equals(n.toLowerCase(Locale.ROOT))) return d;
    return null;
  }
  public static Direction fromAxisAndDirection(Axis a, AxisDirection ad) {
    for (Direction d : BY_3D) if (d.axis == a && d.axisDirection == ad) return d;
    throw new IllegalArgumentException("No such direction: " + ad + " " + a);
  }
  public static Direction get(AxisDirection ad, Axis a) { return fromAxisAndDirection(a, ad); }
  /** The direction whose step points most along (x, y, z). */
  public static Direction getNearest(double x, double y, double z) { return getNearest((float) x, (float) y, (float) z); }
  public static Direction getNearest(float x, float y, float z) {
    Direction best = NORTH;
    float max = Float.MIN_VALUE;
    for (Direction d : BY_3D) {
      float dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
      if (dot > max) { max = dot; best = d; }
    }
    return best;
  }
  public static Direction getNearest(Vec3 v) { return getNearest(v.x, v.y, v.z); }
  public static Stream<Direction> stream() { return Stream.of(BY_3D); }

  public enum Axis implements StringRepresentable, Predicate<Direction> {
    X("x"), Y("y"), Z("z");
    public static final Codec<Axis> CODEC = StringRepresentable.fromEnum(Axis::values);
    private final String name;
    Axis(String name) { this.name = name; }
    public String getName() { return name; }
    @Override public String getSerializedName() { return name; }
    @Override public String toString() { return name; }
    public boolean isVertical() { return this == Y; }
    public boolean isHorizontal() { return this != Y; }
    public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
    public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
    @Override public boolean test(@Nullable Direction d) { return d != null && d.getAxis() == this; }
    @Nullable public static Axis byName(String n) {
      for (Axis a : values()) if (a.name.equals(n)) return a;
      return null;
    }
  }

  public enum AxisDirection {
    POSITIVE(1, "Towards positive"), NEGATIVE(-1, "Towards negative");
    private final int step;
    private final String name;
    AxisDirection(int step, String name) { this.step = step; this.name = name; }
    public int getStep() { return step; }
    public String getName() { return name; }
    public AxisDirection opposite() { return this == POSITIVE ? NEGATIVE : POSITIVE; }
    @Override public String toString() { return name; }
  }

  public enum Plane implements Iterable<Direction>, Predicate<Direction> {
    HORIZONTAL(new Direction[] {NORTH, EAST, SOUTH, WEST}),
    VERTICAL(new Direction[] {UP, DOWN});
    private final Direction[] faces;
    Plane(Direction[] faces) { this.faces = faces; }
    @Override public Iterator<Direction> iterator() { return Arrays.asList(faces).iterator(); }
    public Stream<Direction> stream() { return Arrays.stream(faces); }
    @Override public boolean test(@Nullable Direction d) { return d != null && Arrays.asList(faces).contains(d); }
    public int length() { return faces.length; }
  }
}

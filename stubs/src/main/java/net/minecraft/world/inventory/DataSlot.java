// Stand-in for Minecraft's DataSlot (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.inventory;

/** One synced integer; remembers the last value looked at, to tell when it changed. */
public abstract class DataSlot {
  private int prevValue;

  public static DataSlot forContainer(ContainerData data, int index) {
    return new DataSlot() {
      @Override
      public int get() { return data.get(index); }

      @Override
      public void set(int value) { data.set(index, value); }
    };
  }

  public static DataSlot standalone() {
    return new DataSlot() {
      private int value;

      @Override
      public int get() { return value; }

      @Override
      public void set(int value) { this.value = value; }
    };
  }

  public abstract int get();

  public abstract void set(int value);

  public boolean checkAndClearUpdateFlag() {
    int now = get();
    boolean changed = now != prevValue;
    prevValue = now;
    return changed;
  }
}

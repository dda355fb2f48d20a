// Stand-in for Minecraft's ItemCooldowns (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Per-item waits of a player, counted in its ticks. */
public class ItemCooldowns {
  private final Map<Item, long[]> cooldowns = new HashMap<>();
  private int tickCount;

  public boolean isOnCooldown(Item item) { return getCooldownPercent(item, 0F) > 0F; }

  /** The part of the wait still left, 1 just after it starts and 0 when it is over. */
  public float getCooldownPercent(Item item, float partialTick) {
    long[] c = cooldowns.get(item);
    if (c == null) return 0F;
    float total = c[1] - c[0];
    float left = c[1] - (tickCount + partialTick);
    return Math.max(0F, Math.min(1F, left / total));
  }

  public void tick() {
    tickCount++;
    cooldowns.values().removeIf(c -> c[1] <= tickCount);
  }

  public void addCooldown(Item item, int ticks) {
    // Waits of 0 or fewer ticks are dropped; Minecraft stores them.
    if (ticks > 0) cooldowns.put(item, new long[] {tickCount, tickCount + ticks});
  }

  public void removeCooldown(Item item) { cooldowns.remove(item); }
}

// Stand-in for NeoForge's PlayerMainInvWrapper (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.entity.player.Inventory;

/** The 36 main slots (hotbar and backpack) of a player's inventory. */
public class PlayerMainInvWrapper extends RangedWrapper {
  private final Inventory inventoryPlayer;

  /**
   * Unlike NeoForge's, inserting here sets no pop time.
   */
  public PlayerMainInvWrapper(Inventory inv) {
    super(new InvWrapper(inv), 0, inv.items.size());
    this.inventoryPlayer = inv;
  }

  public Inventory getInventoryPlayer() { return inventoryPlayer; }
}

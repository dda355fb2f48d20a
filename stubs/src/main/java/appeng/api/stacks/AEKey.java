// Stand-in for AE2's AEKey (AE2 cannot be had here): only what CelesTech calls.
package appeng.api.stacks;

import net.minecraft.network.chat.Component;

/** What is stored in a network, without an amount. */
public abstract class AEKey {
  public abstract Component getDisplayName();
}

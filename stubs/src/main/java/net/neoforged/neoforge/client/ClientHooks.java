// Stand-in for NeoForge's ClientHooks (the game cannot be had here): only what CelesTech and the host's client call.
package net.neoforged.neoforge.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientHooks {
  private ClientHooks() {}

  /** Far plane of the GUI projection with no extra GUI layers open. */
  public static float getGuiFarPlane() { return 11_000.0F; }

  /** A click of the attack or use key, for one hand: InteractionKeyMappingTriggered on the game bus, as posted. */
  public static InputEvent.InteractionKeyMappingTriggered onClickInput(int button, KeyMapping keyMapping, InteractionHand hand) {
    return NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(button, keyMapping, hand));
  }
}

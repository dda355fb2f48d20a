// Stand-in for NeoForge's ClientHooks (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.client;

public final class ClientHooks {
  private ClientHooks() {}

  /** Far plane of the GUI projection with no extra GUI layers open. */
  public static float getGuiFarPlane() { return 11_000.0F; }
}

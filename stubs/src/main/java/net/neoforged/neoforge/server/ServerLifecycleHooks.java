// Stand-in for NeoForge's ServerLifecycleHooks (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

/** The running server, set by the host when it starts one and cleared when it stops. */
public final class ServerLifecycleHooks {
  private static volatile MinecraftServer currentServer;

  private ServerLifecycleHooks() {}

  public static MinecraftServer getCurrentServer() { return currentServer; }
  public static void setCurrentServer(MinecraftServer server) { currentServer = server; }
}

// Stand-in for NeoForge's FakePlayer (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A server player with no client behind it (machines acting as a player). */
public class FakePlayer extends ServerPlayer {
  public FakePlayer(ServerLevel level, GameProfile name) {
    // Overrides nothing, unlike NeoForge's FakePlayer, which is invulnerable.
    super(level.getServer(), level, name);
  }
}

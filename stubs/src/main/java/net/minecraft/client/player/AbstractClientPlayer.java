// Stand-in for Minecraft's AbstractClientPlayer (the game cannot be had here): a player as the client sees it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;
    /** The game mode the server gave this player. */
    protected GameType modo = GameType.SURVIVAL;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, net.minecraft.core.BlockPos.ZERO, 0.0F, profile);
        this.clientLevel = level;
    }

    public void ponerModo(GameType mode) { this.modo = mode; }

    @Override public boolean isSpectator() { return modo == GameType.SPECTATOR; }

    @Override public boolean isCreative() { return modo == GameType.CREATIVE; }

    public PlayerSkin getSkin() {
        // The skin is always Steve here; Minecraft uses the player's listed skin.
        return new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), null, null, null,
                PlayerSkin.Model.WIDE, true);
    }
}

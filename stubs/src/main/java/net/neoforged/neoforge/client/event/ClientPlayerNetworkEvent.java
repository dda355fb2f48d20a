// Stand-in for NeoForge's ClientPlayerNetworkEvent (the loader cannot be had here): the local player joins or leaves a server.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.Event;
import org.jetbrains.annotations.Nullable;

/**
 * Carries no network connection, unlike NeoForge's event, which also gives the connection the
 * player joined or left through.
 */
public abstract class ClientPlayerNetworkEvent extends Event {
    @Nullable
    private final MultiPlayerGameMode multiPlayerGameMode;
    @Nullable
    private final LocalPlayer player;

    protected ClientPlayerNetworkEvent(@Nullable MultiPlayerGameMode multiPlayerGameMode, @Nullable LocalPlayer player) {
        this.multiPlayerGameMode = multiPlayerGameMode;
        this.player = player;
    }

    @Nullable
    public MultiPlayerGameMode getMultiPlayerGameMode() { return multiPlayerGameMode; }

    @Nullable
    public LocalPlayer getPlayer() { return player; }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(MultiPlayerGameMode multiPlayerGameMode, LocalPlayer player) { super(multiPlayerGameMode, player); }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(@Nullable MultiPlayerGameMode multiPlayerGameMode, @Nullable LocalPlayer player) {
            super(multiPlayerGameMode, player);
        }
    }
}

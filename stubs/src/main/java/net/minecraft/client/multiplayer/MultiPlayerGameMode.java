// Stand-in for Minecraft's MultiPlayerGameMode (the game cannot be had here): the client's actions that go
// to the server; the host plugs the link (what the packets would carry) into `servidor`.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private GameType localPlayerMode = GameType.SURVIVAL;
    /** Where the actions go (the host's loopback to the server); the default drops them. */
    public Enlace servidor = new Enlace() {};

    public MultiPlayerGameMode(Minecraft minecraft) { this.minecraft = minecraft; }

    public GameType getPlayerMode() { return localPlayerMode; }

    public void setLocalMode(GameType mode) {
        this.localPlayerMode = mode;
        if (minecraft.player != null) minecraft.player.ponerModo(mode);
    }

    public boolean hasInfiniteItems() { return localPlayerMode == GameType.CREATIVE; }

    public void handleInventoryButtonClick(int containerId, int buttonId) { servidor.botonMenu(containerId, buttonId); }

    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        servidor.clicRanura(containerId, slotId, button, type);
    }

    public boolean destroyBlock(BlockPos pos) {
        servidor.romper(pos);
        return true;
    }

    /** The client closed menu containerId (ServerboundContainerClosePacket). */
    public void cerrarMenu(int containerId) { servidor.cerrarMenu(containerId); }

    /** What the client sends the server; each default does nothing. */
    public interface Enlace {
        default void botonMenu(int containerId, int buttonId) {}

        default void clicRanura(int containerId, int slotId, int button, ClickType type) {}

        default void romper(BlockPos pos) {}

        default void cerrarMenu(int containerId) {}
    }
}

// Stand-in for Minecraft's ServerGamePacketListenerImpl (sockets cannot be had here): a server player's link; the host plugs in where packets, payloads and opened menus go.
package net.minecraft.server.network;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    /** Adonde van los paquetes (el anfitrión lo conecta al cliente). */
    public Consumer<Packet<?>> salida = p -> {};
    /** Adonde van los payloads personalizados. */
    public Consumer<CustomPacketPayload> salidaPayload = p -> {};
    /** Aviso de menú abierto en el servidor, con los datos extra escritos para el cliente (o null). */
    public MenuAbierto alAbrirMenu = (menu, titulo, extra) -> {};
    /** Aviso de menú cerrado por el servidor. */
    public Consumer<AbstractContainerMenu> alCerrarMenu = m -> {};
    /** Sincroniza las ranuras de los menús con el cliente; null = sin cliente. */
    @Nullable public ContainerSynchronizer sincronizador;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
    }

    public ServerPlayer getPlayer() { return player; }
    public void send(Packet<?> paquete) { salida.accept(paquete); }
    public void send(CustomPacketPayload payload) { salidaPayload.accept(payload); }
    /**
     * Unlike the game, no disconnect packet is sent and the link is not closed; the player only
     * leaves the player list.
     */
    public void disconnect(Component motivo) { server.getPlayerList().remove(player); }
    public void teleport(double x, double y, double z, float yRot, float xRot) { player.moveTo(x, y, z, yRot, xRot); }

    @FunctionalInterface
    public interface MenuAbierto {
        void abierto(AbstractContainerMenu menu, Component titulo, @Nullable byte[] extra);
    }
}

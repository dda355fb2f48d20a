// Stand-in for Minecraft's ServerPlayer (the game cannot be had here): a player on the server, with menus, messages, permissions and a link the host plugs in.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends net.minecraft.world.entity.player.Player implements net.minecraft.commands.CommandSource {
    public final MinecraftServer server;
    @Nullable public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private GameType gameType = GameType.SURVIVAL;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0f, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID id, String nombre) {
        this(server, level, new GameProfile(id, nombre));
    }

    /** Para el anfitrión: jugador sin conexión de Mojang, UUID "OfflinePlayer:" + nombre como el juego. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, String nombre) {
        this(server, level, new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + nombre).getBytes(java.nio.charset.StandardCharsets.UTF_8)), nombre));
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    // ─── modo de juego ───
    public GameType gameType() { return gameType; }

    public boolean setGameMode(GameType tipo) {
        if (tipo == gameType) return false;
        gameType = tipo;
        var a = getAbilities();
        a.instabuild = tipo == GameType.CREATIVE;
        a.invulnerable = a.mayfly = tipo == GameType.CREATIVE || tipo == GameType.SPECTATOR;
        if (!a.mayfly) a.flying = false;
        a.mayBuild = tipo != GameType.ADVENTURE && tipo != GameType.SPECTATOR;
        return true;
    }

    @Override public boolean isCreative() { return gameType == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameType == GameType.SPECTATOR; }

    // ─── permisos y progreso ───
    @Override public int getPermissionLevel() { return server.getProfilePermissions(this); }
    public PlayerAdvancements getAdvancements() { return server.getPlayerList().getPlayerAdvancements(this); }

    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(this, position(), new net.minecraft.world.phys.Vec2(getXRot(), getYRot()),
                serverLevel(), getPermissionLevel(), getName().getString(), getDisplayName(), server, this);
    }

    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return true; }

    // ─── mensajes ───
    @Override public void sendSystemMessage(Component mensaje) { sendSystemMessage(mensaje, false); }

    public void sendSystemMessage(Component mensaje, boolean barra) {
        if (connection != null) connection.send(new ClientboundSystemChatPacket(mensaje, barra));
    }

    @Override public void displayClientMessage(Component mensaje, boolean barra) { sendSystemMessage(mensaje, barra); }

    // ─── menús ───
    public int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    @Override
    public OptionalInt openMenu(@Nullable MenuProvider proveedor) { return abrir(proveedor, null); }

    /** NeoForge: abre el menú y escribe los datos extra que el cliente leerá al crear el suyo. */
    public OptionalInt openMenu(MenuProvider proveedor, Consumer<RegistryFriendlyByteBuf> extra) { return abrir(proveedor, extra); }

    public OptionalInt openMenu(MenuProvider proveedor, BlockPos pos) { return abrir(proveedor, b -> b.writeBlockPos(pos)); }

    private OptionalInt abrir(@Nullable MenuProvider proveedor, @Nullable Consumer<RegistryFriendlyByteBuf> extra) {
        if (proveedor == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        int id = nextContainerCounter();
        AbstractContainerMenu menu = proveedor.createMenu(id, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        byte[] datos = null;
        if (extra != null) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
            extra.accept(buf);
            datos = new byte[buf.readableBytes()];
            buf.readBytes(datos);
        }
        containerMenu = menu;
        // The client hears of the menu first, then gets its contents.
        if (connection != null) connection.alAbrirMenu.abierto(menu, proveedor.getDisplayName(), datos);
        initMenu(menu);
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        return OptionalInt.of(id);
    }

    public void initMenu(AbstractContainerMenu menu) {
        if (connection != null && connection.sincronizador != null) menu.setSynchronizer(connection.sincronizador);
    }

    @Override
    public void closeContainer() {
        if (connection != null) connection.alCerrarMenu.accept(containerMenu);
        doCloseContainer();
    }

    public void doCloseContainer() {
        AbstractContainerMenu abierto = containerMenu;
        abierto.removed(this);
        containerMenu = inventoryMenu;
        if (abierto != inventoryMenu) NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, abierto));
    }

    // ─── movimiento entre niveles ───
    public void teleportTo(ServerLevel nivel, double x, double y, double z, float yRot, float xRot) {
        ServerLevel antes = serverLevel();
        if (nivel == antes) {
            moveTo(x, y, z, yRot, xRot);
            return;
        }
        antes.removePlayerImmediately(this, Entity.RemovalReason.CHANGED_DIMENSION);
        unsetRemoved();
        setLevel(nivel);
        moveTo(x, y, z, yRot, xRot);
        nivel.addNewPlayer(this);
        ResourceKey<Level> desde = antes.dimension(), hasta = nivel.dimension();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, desde, hasta));
    }

    /** Caída de un jugador que mueve su cliente: acumula la distancia y hace el daño al tocar suelo. */
    public void doCheckFallDamage(double dx, double dy, double dz, boolean suelo) {
        if (suelo) {
            if (fallDistance > 0f) causeFallDamage(fallDistance, 1f, damageSources().fall());
            resetFallDistance();
        } else if (dy < 0) {
            fallDistance -= (float) dy;
        }
        setOnGround(suelo);
    }

    /** Lo que el servidor hace por la conexión cada tick: enviar los cambios del menú abierto. */
    @Override
    public void tick() {
        // Only the open menu's changes are sent here, unlike the game's ServerPlayer.tick, which
        // also ticks the game mode (block breaking in progress) and does other per-tick player
        // work.
        if (!isRemoved()) containerMenu.broadcastChanges();
    }

    /** El tick de jugador completo (vida, efectos, comida, inventario, eventos de tick). */
    public void doTick() {
        super.tick();
        tick();
    }
}

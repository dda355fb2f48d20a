// Stand-in for Minecraft's MultiPlayerGameMode (the game cannot be had here): the client's actions that go
// to the server; the host plugs the link (what the packets would carry) into `servidor`.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;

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
        // Always true, and nothing breaks on the client; Minecraft predicts the break locally and
        // can return false.
        servidor.romper(pos);
        return true;
    }

    /** Left click on a block: the server starts digging it (ServerboundPlayerActionPacket, START). */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        servidor.picar(pos, face);
        return true;
    }

    /** Right click on a block: the block's and the item's use, done by the server (the client reads its blocks); its answer. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult result) {
        return servidor.usarEn(hand, result);
    }

    /** Right click with the item in hand: its use runs on the client, then the server runs it too (ServerboundUseItemPacket). */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        // Item cooldowns are not checked; Minecraft returns PASS without using a cooling item.
        if (localPlayerMode == GameType.SPECTATOR) return InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        InteractionResultHolder<ItemStack> r = stack.use(minecraft.level, player, hand);
        if (r.getObject() != stack) player.setItemInHand(hand, r.getObject());
        servidor.usar(hand);
        return r.getResult();
    }

    /** The client closed menu containerId (ServerboundContainerClosePacket). */
    public void cerrarMenu(int containerId) { servidor.cerrarMenu(containerId); }

    /** What the client sends the server; each default does nothing. */
    public interface Enlace {
        default void botonMenu(int containerId, int buttonId) {}

        default void clicRanura(int containerId, int slotId, int button, ClickType type) {}

        default void romper(BlockPos pos) {}

        default void picar(BlockPos pos, Direction face) {}

        default InteractionResult usarEn(InteractionHand hand, BlockHitResult result) { return InteractionResult.PASS; }

        default void usar(InteractionHand hand) {}

        default void cerrarMenu(int containerId) {}
    }
}

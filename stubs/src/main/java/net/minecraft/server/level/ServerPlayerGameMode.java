// Stand-in for Minecraft's ServerPlayerGameMode (the game cannot be had here): a player's block breaking and using, with NeoForge's events.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private BlockPos picando;
    private long inicioPicar;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return player.gameType(); }

    public boolean isCreative() { return player.gameType().isCreative(); }

    public boolean isSurvival() { return player.gameType().isSurvival(); }

    /**
     * The player breaks the block at pos: BreakEvent (listeners may cancel), playerWillDestroy, the
     * block removed, and its drops unless in creative (and only with the right tool where one is needed).
     */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState estado = level.getBlockState(pos);
        if (estado.isAir()) return false;
        // The game also refuses here when adventure mode restricts the block; this stub checks
        // only spectator.
        if (player.gameType() == GameType.SPECTATOR) return false;
        BlockEvent.BreakEvent evento = new BlockEvent.BreakEvent(level, pos, estado, player);
        if (NeoForge.EVENT_BUS.post(evento).isCanceled()) return false;
        BlockEntity be = level.getBlockEntity(pos);
        Block bloque = estado.getBlock();
        BlockState antes = bloque.playerWillDestroy(level, pos, estado, player);
        boolean quitado = level.removeBlock(pos, false);
        if (quitado) bloque.destroy(level, pos, antes);
        if (isCreative()) return quitado;
        // Drops only come with the right tool when the block asks for one.
        boolean cosecha = player.hasCorrectToolForDrops(antes);
        // Unlike the game, the tool in hand takes no wear from the break here.
        ItemStack copia = player.getMainHandItem().copy();
        if (quitado && cosecha) bloque.playerDestroy(level, player, pos, antes, be, copia);
        return quitado;
    }

    /**
     * Digging starts at pos (a START action): LeftClickBlock first (cancelled = no dig); creative
     * breaks at once, and so does a block the player takes in one hit.
     */
    public boolean empezarAPicar(BlockPos pos, Direction cara) {
        ServerLevel level = player.serverLevel();
        PlayerInteractEvent.LeftClickBlock evento = new PlayerInteractEvent.LeftClickBlock(player, pos, cara,
                PlayerInteractEvent.LeftClickBlock.Action.START);
        if (NeoForge.EVENT_BUS.post(evento).isCanceled()) return false;
        if (isCreative()) return destroyBlock(pos);
        BlockState estado = level.getBlockState(pos);
        if (estado.isAir()) return false;
        if (evento.getUseBlock() != TriState.FALSE) estado.attack(level, pos, player);
        if (estado.getDestroyProgress(player, level, pos) >= 1.0F) return destroyBlock(pos);
        picando = pos.immutable();
        inicioPicar = level.getGameTime();
        return true;
    }

    /** Digging stops at pos (a STOP action): the block breaks if enough ticks went by for the tool in hand. */
    public boolean terminarDePicar(BlockPos pos) {
        if (!pos.equals(picando)) return false;
        picando = null;
        ServerLevel level = player.serverLevel();
        BlockState estado = level.getBlockState(pos);
        float hecho = estado.getDestroyProgress(player, level, pos) * (level.getGameTime() - inicioPicar + 1);
        return hecho >= 0.7F && destroyBlock(pos);
    }

    /** Right click with an item: the item's own use. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        // Unlike the game's useItem, this one checks no item cooldown and posts no RightClickItem
        // event before the item's use.
        if (player.gameType() == GameType.SPECTATOR || stack.isEmpty()) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> r = stack.use(level, player, hand);
        ItemStack resultado = r.getObject();
        if (resultado != stack || resultado.getCount() != stack.getCount()) player.setItemInHand(hand, resultado);
        return r.getResult();
    }

    /**
     * Right click on a block: RightClickBlock (listeners may cancel or deny parts), then the block's
     * useItemOn, then (main hand, on PASS_TO_DEFAULT) useWithoutItem, then the item's useOn.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        BlockState estado = level.getBlockState(pos);
        if (player.gameType() == GameType.SPECTATOR) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickBlock evento = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
        if (NeoForge.EVENT_BUS.post(evento).isCanceled()) return evento.getCancellationResult();
        boolean conObjetos = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        boolean salta = player.isSecondaryUseActive() && conObjetos
                && !(sinSalto(player.getMainHandItem(), level, pos, player)
                && sinSalto(player.getOffhandItem(), level, pos, player));
        if (evento.getUseBlock() == TriState.TRUE || evento.getUseBlock() == TriState.DEFAULT && !salta) {
            ItemInteractionResult r = estado.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (r.consumesAction()) return r.result();
            if (r == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult r2 = estado.useWithoutItem(level, player, hit);
                if (r2.consumesAction()) return r2;
            }
        }
        if (stack.isEmpty() || evento.getUseItem() == TriState.FALSE) return InteractionResult.PASS;
        UseOnContext ctx = new UseOnContext(player, hand, hit);
        InteractionResult r;
        if (isCreative()) {
            int n = stack.getCount();
            r = stack.useOn(ctx);
            stack.setCount(n);
        } else {
            r = stack.useOn(ctx);
        }
        return r;
    }

    /** As ItemStack.doesSneakBypassUse: an empty hand never stops the block's use. */
    private static boolean sinSalto(ItemStack pila, Level level, BlockPos pos, ServerPlayer player) {
        return pila.isEmpty() || pila.getItem().doesSneakBypassUse(pila, level, pos, player);
    }
}

/*
 * Places a junction sorter on a network node, meaning an item tube or a pipe block entity. useOn
 * checks the node and the player, then attaches a new empty Clasificador and consumes the item.
 * The static helpers de, poner and cambiado read, attach or notify the sorter without callers
 * needing to know which of the two block entity kinds holds it. quitarConLlave, soltar and abrir
 * build the wrench removal, the drop on break and the opening of the sorter menu on top of them.
 */
package com.velnevex.celestech.transporte;

import com.velnevex.celestech.bloque.TuberiaBE;
import com.velnevex.celestech.bloque.TuberiaBlock;
import com.velnevex.celestech.maquina.AvisoError;
import com.velnevex.celestech.registro.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Ficha del clasificador de cruces: se pone sobre un nudo (una tubería o un {@link TuboItemsBE})
 * con tres o más lados unidos y se quita con la llave, clicando el centro del nudo. El
 * comportamiento vive en {@link Clasificador}.
 */
public class ClasificadorItem extends Item {
    public ClasificadorItem(Properties propiedades) {
        super(propiedades);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        BlockEntity be = level.getBlockEntity(pos);
        // Any other block returns PASS so the normal use of the item on that block can go ahead.
        if (!(be instanceof TuboItemsBE) && !(be instanceof TuberiaBE)) return InteractionResult.PASS;
        // The client only reports success. The checks and the change happen on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        Player jugador = ctx.getPlayer();
        // The player can be null. In that case the permission check and all messages are skipped.
        if (jugador != null && !level.mayInteract(jugador, pos)) return InteractionResult.FAIL;
        // A node holds at most one sorter.
        if (de(be) != null) {
            if (jugador != null)
                AvisoError.enviar(jugador, Component.translatable("clasificador.celestech.ya_tiene"));
            return InteractionResult.FAIL;
        }
        // Needs at least three joined sides. For example, a mask of 0b010011 has bitCount 3 and
        // passes, while a straight pipe with 2 sides fails.
        if (Integer.bitCount(Clasificador.unidos(level.getBlockState(pos))) < 3) {
            if (jugador != null)
                AvisoError.enviar(jugador, Component.translatable("clasificador.celestech.necesita_cruce"));
            return InteractionResult.FAIL;
        }
        poner(be, new Clasificador());
        // Creative players keep the item. With no player, the stack always shrinks.
        if (jugador == null || !jugador.getAbilities().instabuild) ctx.getItemInHand().shrink(1);
        level.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.7f, 1.4f);
        if (jugador != null)
            jugador.displayClientMessage(
                    Component.translatable("clasificador.celestech.puesto").withStyle(ChatFormatting.GOLD), true);
        return InteractionResult.CONSUME;
    }

    /** Clasificador de un nudo de la red, o null. */
    @Nullable
    public static Clasificador de(@Nullable BlockEntity be) {
        // Returns null for null or for any other block entity type.
        if (be instanceof TuboItemsBE t) return t.clasificador();
        if (be instanceof TuberiaBE t) return t.clasificador();
        return null;
    }

    /**
     * Passing null removes the sorter. Other block entity types are ignored.
     */
    static void poner(BlockEntity be, @Nullable Clasificador c) {
        if (be instanceof TuboItemsBE t) t.setClasificador(c);
        else if (be instanceof TuberiaBE t) t.setClasificador(c);
    }

    /**
     * Notifies the holder after the sorter's contents change. ClasificadorPayload calls this only
     * when an edit took effect.
     */
    static void cambiado(BlockEntity be) {
        if (be instanceof TuboItemsBE t) t.clasificadorCambia();
        else if (be instanceof TuberiaBE t) t.clasificadorCambia();
    }

    /** ¿El impacto cae en el centro del nudo y no en un brazo? */
    public static boolean enElNudo(BlockPos pos, BlockHitResult golpe) {
        // Offset of the hit from the block centre. The centre counts only within 0.4 on every
        // axis, so a hit at x offset 0.45 on an arm returns false.
        Vec3 r = golpe.getLocation().subtract(Vec3.atCenterOf(pos));
        return Math.abs(r.x) < 0.4 && Math.abs(r.y) < 0.4 && Math.abs(r.z) < 0.4;
    }

    /** Clic con llave inglesa: si el nudo está clasificado y cae el golpe en el centro, devuelve la ficha. */
    public static boolean quitarConLlave(Level level, BlockPos pos, Player jugador, BlockHitResult golpe) {
        BlockEntity be = level.getBlockEntity(pos);
        // Returns false so the caller can fall back to the normal wrench action when there is no
        // sorter or the hit is off-centre.
        if (de(be) == null || !enElNudo(pos, golpe)) return false;
        if (level.isClientSide) return true;
        // Lacking permission still returns true, which consumes the click without removing
        // anything.
        if (!level.mayInteract(jugador, pos)) return true;
        poner(be, null);
        // The item is ejected from the clicked face, after the sorter has been detached.
        Block.popResourceFromFace(level, pos, golpe.getDirection(), new ItemStack(ModItems.CLASIFICADOR.get()));
        level.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.7f, 1.2f);
        jugador.displayClientMessage(
                Component.translatable("clasificador.celestech.quitado").withStyle(ChatFormatting.GREEN), true);
        return true;
    }

    /** Al romperse el nudo, la ficha cae al suelo si había clasificador. */
    public static void soltar(Level level, BlockPos pos, @Nullable BlockEntity be) {
        // Only drops the item and does not detach the sorter.
        if (de(be) != null)
            Block.popResource(level, pos, new ItemStack(ModItems.CLASIFICADOR.get()));
    }

    /** Abre la interfaz del clasificador del nudo, si lo hay. */
    public static boolean abrir(Level level, BlockPos pos, Player jugador) {
        BlockEntity be = level.getBlockEntity(pos);
        if (de(be) == null) return false;
        if (!level.isClientSide && jugador instanceof ServerPlayer sp) {
            if (!level.mayInteract(jugador, pos)) return true;
            // The network type is chosen on the server: item tube gives ITEMS, a gas pipe gives
            // GAS, anything else gives LIQUIDO.
            int tipo = be instanceof TuboItemsBE ? ClasificadorMenu.ITEMS
                    : level.getBlockState(pos).getBlock() instanceof TuberiaBlock t && t.esDeGas()
                            ? ClasificadorMenu.GAS : ClasificadorMenu.LIQUIDO;
            sp.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new ClasificadorMenu(id, inv, pos, tipo),
                    Component.translatable("item.celestech.junction_sorter")), buf -> {
                // Written in the same order that ClasificadorMenu's buffer constructor reads it,
                // which is position first and then type.
                buf.writeBlockPos(pos);
                buf.writeVarInt(tipo);
            });
        }
        // Returns true whenever a sorter exists, including on the client and when permission is
        // denied.
        return true;
    }
}

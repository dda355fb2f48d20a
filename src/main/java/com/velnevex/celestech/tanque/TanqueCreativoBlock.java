package com.velnevex.celestech.tanque;

import com.velnevex.celestech.item.LlaveInglesaItem;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.fluids.FluidUtil;

import org.jetbrains.annotations.Nullable;

/**
 * El TANQUE CREATIVO: entrega su fluido sin fin (por {@link TanqueCreativoBE}).
 * Clic derecho sin item dice que contiene; con la llave inglesa cambia de fluido.
 */
public class TanqueCreativoBlock extends Block implements EntityBlock {

    public TanqueCreativoBlock(BlockBehaviour.Properties propiedades) {
        super(propiedades);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState estado) {
        return new TanqueCreativoBE(pos, estado);
    }

    /**
     * Con la LLAVE INGLESA elige el fluido (agachado, al reves). Con otro item
     * intenta llenar o vaciar un recipiente de fluido.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack pila, BlockState estado, Level level, BlockPos pos,
                                              Player jugador, InteractionHand mano, BlockHitResult golpe) {
        // The wrench is checked first so it never reaches the fluid handler interaction; the
        // change happens only on the server.
        if (pila.getItem() instanceof LlaveInglesaItem) {
            if (!level.isClientSide && level.getBlockEntity(pos) instanceof TanqueCreativoBE be) {
                // Sneaking moves one step back (-1), otherwise one step forward (+1).
                elegirFluido(level, pos, be, jugador, jugador.isShiftKeyDown() ? -1 : 1);
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        // Here the capability on the clicked face is used, which is the Infinito handler from
        // TanqueCreativoBE.
        if (FluidUtil.interactWithFluidHandler(jugador, mano, level, pos, golpe.getDirection())) {
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState estado, Level level, BlockPos pos, Player jugador,
                                               BlockHitResult golpe) {
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (level.getBlockEntity(pos) instanceof TanqueCreativoBE be) {
            jugador.displayClientMessage(Component.translatable("tanque.celestech.creativo.contiene",
                    Tanques.nombre(be.fluido())).withStyle(ChatFormatting.AQUA), true);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Mueve el fluido que entrega UN paso en la lista de fluidos (+1 el
     * siguiente, -1 el anterior, con vuelta). Si el actual no esta en la lista,
     * pasa al primero. Avisa al jugador y reproduce el sonido del selector.
     */
    static void elegirFluido(Level level, BlockPos pos, TanqueCreativoBE be, Player jugador, int paso) {
        List<Fluid> lista = Tanques.todosLosFluidos();
        int actual = -1;
        for (int i = 0; i < lista.size(); i++) {
            // No break, so when matches repeat the last one wins.
            if (lista.get(i).isSame(be.fluido())) {
                actual = i;
            }
        }
        // floorMod wraps around: with 12 fluids, step -1 from index 0 gives 11 and +1 from 11
        // gives 0. A fluid not in the list moves to index 0.
        int siguiente = actual < 0 ? 0 : Math.floorMod(actual + paso, lista.size());
        be.setFluido(lista.get(siguiente));
        jugador.displayClientMessage(Component.translatable("tanque.celestech.creativo.elegido",
                Tanques.nombre(lista.get(siguiente)), siguiente + 1, lista.size())
                .withStyle(ChatFormatting.GOLD), true);
        // A null player means the sound is played for everyone nearby, the user included.
        level.playSound(null, pos, ModSonidos.TANQUE_SELECTOR.get(), SoundSource.BLOCKS, 0.6f, 1.0f);
    }

    /**
     * Mueve el selector del tanque en {@code pos} un paso (con vuelta) y
     * devuelve el fluido elegido, o null si ahi no hay tanque creativo.
     */
    @Nullable
    public static Fluid siguiente(Level level, BlockPos pos, Player jugador, int paso) {
        if (level.getBlockEntity(pos) instanceof TanqueCreativoBE be) {
            elegirFluido(level, pos, be, jugador, paso);
            // Returns the fluid after the change; setFluido ignores a repeat, so it equals the
            // chosen list entry.
            return be.fluido();
        }
        return null;
    }
}

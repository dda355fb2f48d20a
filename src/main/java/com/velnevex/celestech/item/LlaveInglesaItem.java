/*
 * A maintenance tool with two modes, wrench and multimeter, held in the stack through
 * `Multimetro`. Sneaking and using it in the air switches modes, and sneaking on a block still
 * passes the click to that block.
 */
package com.velnevex.celestech.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;

/**
 * La llave inglesa: útil de mantenimiento con dos caras, llave y multímetro.
 *
 * <p>Shift+clic en el aire alterna entre ambos modos.</p>
 */
public class LlaveInglesaItem extends Item {

    public LlaveInglesaItem(Properties propiedades) {
        super(propiedades);
    }

    /** Agachado, el clic sobre un bloque sigue llegando al bloque */
    @Override
    public boolean doesSneakBypassUse(ItemStack pila, LevelReader nivel,
                                      BlockPos pos, Player jugador) {
        // Returns true every time, so a sneaking click on a block reaches the block's own use
        // action instead of being taken by this item.
        return true;
    }

    /** Shift+clic alterna sus dos caras */
    @Override
    public InteractionResultHolder<ItemStack> use(Level nivel, Player jugador, InteractionHand mano) {
        ItemStack pila = jugador.getItemInHand(mano);
        // Without shift held the use passes, leaving the mode unchanged.
        if (!jugador.isShiftKeyDown()) return InteractionResultHolder.pass(pila);
        // The mode changes only on the server, while the client just reports success so the hand
        // animation plays.
        if (!nivel.isClientSide) Multimetro.cambiarModo(pila, jugador);
        return InteractionResultHolder.sidedSuccess(pila, nivel.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack pila, TooltipContext contexto, List<Component> lineas, TooltipFlag avanzado) {
        // The tooltip reads the same mode that `cambiarModo` switches, showing multimeter or
        // wrench.
        boolean multimetro = Multimetro.activo(pila);
        lineas.add(Component.translatable("tooltip.celestech.llave_inglesa.modo_actual",
                Component.translatable(multimetro
                        ? "tooltip.celestech.llave_inglesa.es_multimetro"
                        : "tooltip.celestech.llave_inglesa.es_llave"))
                .withStyle(ChatFormatting.AQUA));
    }
}

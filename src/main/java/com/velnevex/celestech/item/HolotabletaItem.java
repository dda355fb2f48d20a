/*
 * Opens the guide when the item is used: the client runs the shared `abrirTableta` action, and
 * both sides report the use as handled.
 */
package com.velnevex.celestech.item;

import com.velnevex.celestech.guia.GuiaCliente;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * La Holotableta: al usarla abre la guía en el cliente.
 */
public class HolotabletaItem extends Item {

    public HolotabletaItem(Properties propiedades) {
        super(propiedades);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level nivel, Player jugador, InteractionHand mano) {
        // Only the client opens the screen; the server does nothing but return the result.
        if (nivel.isClientSide) GuiaCliente.abrirTableta.run();
        return InteractionResultHolder.sidedSuccess(jugador.getItemInHand(mano), nivel.isClientSide);
    }
}

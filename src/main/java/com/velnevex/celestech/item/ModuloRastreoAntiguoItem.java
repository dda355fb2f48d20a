package com.velnevex.celestech.item;

import com.velnevex.celestech.mejoras.TipoMejora;
import com.velnevex.celestech.registro.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * El Módulo de Rastreo de Cuerpos Menores antiguo: al usarlo se cambia por
 * el chip de rastreo de nivel 1, en la misma cantidad.
 */
public class ModuloRastreoAntiguoItem extends Item {

    public ModuloRastreoAntiguoItem(Properties propiedades) { super(propiedades); }

    @Override
    public InteractionResultHolder<ItemStack> use(Level nivel, Player jugador, InteractionHand mano) {
        ItemStack pila = jugador.getItemInHand(mano);
        // Sin chip de rastreo no hay con qué reemplazarlo: se queda como está
        Item chip = ModItems.chip(TipoMejora.RASTREO, 1);
        // If there is no level 1 tracking chip, the item is left untouched and the use passes.
        if (chip == null) return InteractionResultHolder.pass(pila);
        // Only the server swaps the item; the client just reports success.
        if (nivel.isClientSide) return InteractionResultHolder.success(pila);
        // The whole stack is swapped at once, so 5 old modules become 5 chips.
        ItemStack por = new ItemStack(chip, pila.getCount());
        jugador.setItemInHand(mano, por);
        return InteractionResultHolder.consume(por);
    }

    @Override
    public void appendHoverText(ItemStack pila, TooltipContext contexto, List<Component> lineas, TooltipFlag avanzado) {
        lineas.add(Component.translatable("item.celestech.minor_body_tracking_module.nota")
                .withStyle(ChatFormatting.YELLOW));
    }
}

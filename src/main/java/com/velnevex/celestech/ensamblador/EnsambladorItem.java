/*
 * Item that carries a library of blueprint entries on its own stack, each with a tier and a
 * quantity, handled through the static helpers of `Biblioteca`. `con` builds a stack holding one
 * entry, and `paquete` reads the currently chosen entry back. Using the item opens
 * `BibliotecaMenu` on the server only. The tooltip shows the library totals and, when the chosen
 * blueprint id resolves, its name and tier.
 */
package com.velnevex.celestech.ensamblador;

import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.registro.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * El ensamblador: guarda una biblioteca de planos, cada uno con su
 * <i>tier</i>; al usarlo se abre el menú de la biblioteca.
 */
public class EnsambladorItem extends Item {

    public EnsambladorItem(Properties propiedades) {
        super(propiedades);
    }

    /** Stack con una sola entrada del plano y tier dados. */
    public static ItemStack con(Plano plano, int tier) {
        // The stack starts with no library; `agregar` then adds exactly one unit of the given
        // blueprint id and tier.
        ItemStack s = new ItemStack(ModItems.ENSAMBLADOR.get());
        Biblioteca.agregar(s, plano.id(), tier, 1);
        return s;
    }

    /** El paquete elegido en la biblioteca; puede ser null. */
    public static PaqueteEstructura paquete(ItemStack s) {
        return Biblioteca.elegida(s);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level nivel, Player jugador,
                                                   InteractionHand mano) {
        var s = jugador.getItemInHand(mano);
        // The menu is opened only on the logical server, where the player is a `ServerPlayer`; the
        // client just reports success.
        if (!nivel.isClientSide && jugador instanceof ServerPlayer sp) {
            BibliotecaMenu.abrir(sp);
        }
        // `sidedSuccess` gives SUCCESS on the client, which plays the hand swing, and CONSUME on
        // the server. The stack is returned unchanged.
        return InteractionResultHolder.sidedSuccess(s, nivel.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx,
                                 List<Component> lineas, TooltipFlag flag) {
        // An empty library adds no tooltip lines at all, not even the totals.
        if (Biblioteca.vacia(stack)) return;
        lineas.add(Component.translatable("tooltip.celestech.ensamblador.biblioteca",
                Biblioteca.total(stack), Biblioteca.tipos(stack)).withStyle(ChatFormatting.AQUA));
        var p = paquete(stack);
        // Both steps can give null: there may be no chosen entry, or its id may match no `Plano`.
        // In either case the second line is skipped.
        var planoSel = p == null ? null : p.planoOrNull();
        if (planoSel != null) {
            lineas.add(Component.translatable("tooltip.celestech.ensamblador.elegida",
                    planoSel.nombre(), p.tier()).withStyle(ChatFormatting.AQUA));
        }
    }
}

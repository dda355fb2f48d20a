package com.velnevex.celestech.cliente.item;

import com.velnevex.celestech.registro.ModComponentes;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Pone el tier de las máquinas en la nota, justo debajo del nombre.
 *
 * El tier se lee del componente TIER_MAQUINA del stack; sin él no se añade
 * nada.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class NotaTierMaquina {

    private NotaTierMaquina() {
    }

    @SubscribeEvent
    static void nota(ItemTooltipEvent e) {
        // A stack without the TIER_MAQUINA component returns null here, so the tooltip is left as
        // it was.
        Integer tier = e.getItemStack().get(ModComponentes.TIER_MAQUINA.get());
        if (tier == null) {
            return;
        }
        // Inserting at index min(1, size) puts the tier right after the name line; with an empty
        // tooltip it goes at index 0 instead of throwing.
        e.getToolTip().add(Math.min(1, e.getToolTip().size()),
                Component.translatable("tooltip.celestech.tier", tier).withStyle(ChatFormatting.GRAY));
    }
}

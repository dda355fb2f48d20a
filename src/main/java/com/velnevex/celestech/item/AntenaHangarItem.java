/*
 * An item with a fixed level, set when it is built, that chooses an entry of
 * HangarBE.RADIO_ANTENA; the tooltip shows both the level and that entry.
 */
package com.velnevex.celestech.item;

import com.velnevex.celestech.hangar.HangarBE;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Antena del hangar: su nivel indexa {@link com.velnevex.celestech.hangar.HangarBE#RADIO_ANTENA},
 * y nivel y radio se muestran en el tooltip.
 */
public class AntenaHangarItem extends Item {

    /**
     * Used as a direct index into RADIO_ANTENA when the tooltip is built, so it must lie within
     * that array's bounds or tooltip rendering throws.
     */
    private final int nivel;

    public AntenaHangarItem(int nivel, Properties propiedades) {
        super(propiedades);
        this.nivel = nivel;
    }

    public int nivel() {
        return nivel;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lineas, TooltipFlag flag) {
        lineas.add(Component.translatable("tooltip.celestech.antena",
                        nivel, com.velnevex.celestech.hangar.HangarBE.RADIO_ANTENA[nivel])
                .withStyle(ChatFormatting.GRAY));
    }
}

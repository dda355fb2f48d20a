/*
 * An item that carries an upgrade type and level fixed at construction and builds its tooltip from
 * that type's values for the level. Speed and energy lines come first and appear only when their
 * multiplier differs from 1.0. Then comes one line keyed by the lowercased type id, with the value
 * formatted per type.
 */
package com.velnevex.celestech.mejoras;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Un chip: el nivel nace con el ítem y no se edita dentro. */
public class ChipMejoraItem extends Item {

    private final TipoMejora tipo;
    private final int nivel;

    public ChipMejoraItem(TipoMejora tipo, int nivel, Properties propiedades) {
        super(propiedades);
        this.tipo = tipo;
        this.nivel = nivel;
    }

    public TipoMejora tipo() {
        return tipo;
    }

    public int nivel() {
        return nivel;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext contexto, List<Component> lineas,
                                TooltipFlag bandera) {
        // These are the same TipoMejora methods that EfectosMejora.de reads, so the tooltip shows
        // the multipliers that actually apply.
        double ritmo = tipo.ritmo(nivel);
        double energia = tipo.energia(nivel);
        double valor = tipo.valor(nivel);

        // Primero velocidad y energía.
        if (ritmo != 1.0) lineas.add(Component.translatable("chip.celestech.efecto.ritmo",
                TipoMejora.porcentaje(ritmo)).withStyle(ritmo >= 1.0 ? ChatFormatting.GREEN : ChatFormatting.RED));
        // Energy colours the opposite way to speed: at or below 1.0 means less FE per operation,
        // so it is green, and above 1.0 is red.
        if (energia != 1.0) lineas.add(Component.translatable("chip.celestech.efecto.energia",
                TipoMejora.porcentaje(energia)).withStyle(energia <= 1.0 ? ChatFormatting.GREEN : ChatFormatting.RED));

        // Luego la línea propia de cada tipo, con su valor.
        String propio = "chip.celestech.efecto." + tipo.id().toLowerCase(Locale.ROOT);
        switch (tipo) {
            // RENDIMIENTO and RECICLAJE show the value times 100, rounded, so 0.25 prints as 25.
            // FLOTA and ESTABILIDAD round the raw value. The rest pass String.valueOf, so 1.5
            // prints as "1.5".
            case RENDIMIENTO -> lineas.add(Component.translatable(propio,
                Math.round(valor * 100)).withStyle(ChatFormatting.GREEN));
            case FLOTA -> lineas.add(Component.translatable(propio,
                Math.round(valor)).withStyle(ChatFormatting.GREEN));
            case BODEGA -> lineas.add(Component.translatable(propio,
                String.valueOf(valor)).withStyle(ChatFormatting.GREEN));
            case CADENCIA, REPARACION -> lineas.add(Component.translatable(propio,
                String.valueOf(valor)).withStyle(ChatFormatting.GREEN));
            case COMBUSTION -> lineas.add(Component.translatable(propio,
                String.valueOf(valor)).withStyle(ChatFormatting.GREEN));
            case CAUDAL -> lineas.add(Component.translatable(propio,
                String.valueOf(valor)).withStyle(ChatFormatting.GREEN));
            case CAPACIDAD -> lineas.add(Component.translatable(propio,
                String.valueOf(valor)).withStyle(ChatFormatting.GREEN));
            case ESTABILIDAD -> lineas.add(Component.translatable(propio,
                Math.round(valor)).withStyle(ChatFormatting.GREEN));
            case RECICLAJE -> lineas.add(Component.translatable(propio,
                Math.round(valor * 100)).withStyle(ChatFormatting.GREEN));
            // Types without a case here get only the speed and energy lines, or nothing if both
            // multipliers are 1.0.
            default -> {}
        }
    }
}

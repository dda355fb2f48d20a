package com.velnevex.celestech.item;

import com.velnevex.celestech.espacio.Composicion;
import com.velnevex.celestech.espacio.CuerpoMenor;
import com.velnevex.celestech.espacio.Mineria;
import com.velnevex.celestech.registro.ModComponentes;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** La TABLETA DE MISIÓN: los datos de un cuerpo menor en el componente {@code ModComponentes.MISION}. */
public class TabletaMisionItem extends Item {
    public TabletaMisionItem(Properties propiedades) {
        super(propiedades);
    }

    /** Estado para el modelo del ítem: 0 sin misión, 0.5 con misión. */
    public static float estado(ItemStack stack) {
        // Only two states, with or without a mission component; the mission's data does not change
        // the model.
        return stack.get(ModComponentes.MISION.get()) == null ? 0f : 0.5f;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lineas, TooltipFlag tooltipFlag) {
        DatosMision datos = stack.get(ModComponentes.MISION.get());
        if (datos == null) {
            lineas.add(Component.translatable("tooltip.celestech.mision.vacia").withStyle(ChatFormatting.GRAY));
            return;
        }
        CuerpoMenor c = datos.datosCuerpo();
        // The mission component can exist while its body's data is not found; that shows "lost"
        // and nothing else.
        if (c == null) { // no se encuentran los datos del cuerpo
            lineas.add(Component.translatable("tooltip.celestech.mision.perdida").withStyle(ChatFormatting.RED));
            return;
        }
        lineas.add(Component.literal(c.nombre()).withStyle(ChatFormatting.AQUA)
                .append(Component.literal(", ").withStyle(ChatFormatting.DARK_GRAY))
                .append(c.tipo().nombre().copy().withStyle(ChatFormatting.WHITE)));
        lineas.add(Component.translatable("tooltip.celestech.tier", c.tipo().tier()).withStyle(ChatFormatting.GRAY));
        lineas.add(Component.literal(tamano(c.tamanoMetros())).withStyle(ChatFormatting.DARK_AQUA));
        // Ficha de composición del cuerpo según el nivel de la misión y la reserva minable.
        for (Composicion.Linea l : Composicion.de(c.semilla(), c.tipo()).ficha(datos.nivel(),
                new Mineria.Parametros(c.semilla(), c.tipo(), c.tamanoMetros(), 4, 0, 0, 0).reserva())) {
            // The alpha byte is removed so the tooltip color uses only RGB.
            lineas.add(Component.literal(l.texto()).withColor(l.color() & 0xFFFFFF));
        }
    }

    /** Metros por debajo de 1 km; a partir de ahí, kilómetros con un decimal. */
    public static String tamano(double metros) {
        // 999.6 m rounds to "1000 m" because the switch is tested before rounding; 1250 m shows as
        // "1.3 km".
        return metros >= 1000
                ? String.format(Locale.ROOT, "%.1f km", metros / 1000.0)
                : String.format(Locale.ROOT, "%d m", Math.round(metros));
    }
}

package com.velnevex.celestech.item;

import com.velnevex.celestech.registro.ModComponentes;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** La TABLETA ESTELAR: guarda los datos de una estrella en el componente {@code ModComponentes.ESTRELLA}. */
public class TabletaEstelarItem extends Item {
    public TabletaEstelarItem(Properties propiedades) {
        super(propiedades);
    }

    /** Estado para el modelo del ítem: 0 sin datos, 1 con estrella, 2 si está deshecha. */
    public static float estado(ItemStack stack) {
        DatosEstrella datos = stack.get(ModComponentes.ESTRELLA.get());
        // Needs the ESTRELLA component; a broken star takes priority over the plain "with star"
        // state.
        return datos == null ? 0f : datos.deshecha() ? 2f : 1f;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lineas, TooltipFlag tooltipFlag) {
        DatosEstrella d = stack.get(ModComponentes.ESTRELLA.get());
        if (d == null) {
            lineas.add(Component.translatable("tooltip.celestech.tableta.vacia").withStyle(ChatFormatting.GRAY));
            return;
        }
        lineas.add(Component.literal(d.nombre()).withStyle(ChatFormatting.AQUA)
                .append(Component.literal(", ").withStyle(ChatFormatting.DARK_GRAY))
                .append(d.tipo().nombre().copy().withStyle(ChatFormatting.WHITE)));
        lineas.add(Component.translatable("tooltip.celestech.tier", d.tipo().tier()).withStyle(ChatFormatting.GRAY));
        // AR en horas y minutos, declinación en grados.
        lineas.add(Component.literal(coordenadas(d.ascension(), d.declinacion()))
                .withStyle(ChatFormatting.DARK_AQUA));
        if (d.deshecha()) {
            lineas.add(Component.translatable("tooltip.celestech.tableta.deshecha").withStyle(ChatFormatting.RED));
        }
    }

    /** Ascensión recta (en grados) y declinación como texto "AR 00h 00m, Dec +0°". */
    public static String coordenadas(float ascension, float declinacion) {
        // 15 degrees per hour of right ascension. For example 100° gives 6.67 h, shown as "06h
        // 40m".
        float h = ascension / 15.0f; // horas
        // The casts truncate, so minutes are rounded down, and a negative ascension truncates
        // toward zero.
        int hh = (int) h;
        int mm = (int) ((h - hh) * 60.0f);
        // %+d always shows the sign: -23.6 rounds to "-24°", 0 to "+0°".
        return String.format(Locale.ROOT, "AR %02dh %02dm, Dec %+d°", hh, mm, Math.round(declinacion));
    }
}

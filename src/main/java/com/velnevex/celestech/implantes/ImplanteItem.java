package com.velnevex.celestech.implantes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Chip de implante de una familia y un nivel. El nombre indica el módulo y su nivel; el
 * tooltip, la zona del cuerpo y el coste neural. Los textos de la zona se reutilizan de la
 * pantalla de la silla de cirugía.
 */
public class ImplanteItem extends Item {

    private final FamiliaImplante familia;
    private final int nivel;

    public ImplanteItem(Properties propiedades, FamiliaImplante familia, int nivel) {
        super(propiedades);
        this.familia = familia;
        this.nivel = nivel;
    }

    public FamiliaImplante familia() {
        return familia;
    }

    public int nivel() {
        return nivel;
    }

    /** Nombre claro: qué es y de qué nivel. */
    @Override
    public Component getName(ItemStack stack) {
        // The level is always shown as I, II or III; see romano.
        return Component.translatable("item.celestech.implant").append(": ")
                .append(Component.translatable("implante.celestech." + familia.id()))
                .append(" " + romano(nivel));
    }

    public void appendHoverText(ItemStack stack, TooltipContext contexto,
                                List<Component> lineas, TooltipFlag flag) {
        // Si la traducción de la zona viene toda en mayúsculas, se deja solo la inicial en mayúscula.
        String zona = Component.translatable("gui.celestech.silla_cirugia.zona." + familia.zona().clave()).getString();
        // Only whole-uppercase translations are rewritten; a single-character text stays as it is.
        if (zona.length() > 1 && zona.equals(zona.toUpperCase(Locale.ROOT))) {
            zona = zona.charAt(0) + zona.substring(1).toLowerCase(Locale.ROOT);
        }
        // The catalogue may not have loaded yet or may not contain this level; in that case only
        // the zone is shown.
        Mejora m = CatalogoImplantes.actual().de(familia.id(), nivel);
        if (m == null) {                                                // sin datos de catálogo: solo la zona
            lineas.add(Component.translatable("implante.celestech.zona", zona).withStyle(ChatFormatting.GOLD));
            return;
        }
        lineas.add(Component.translatable("implante.celestech.zona_carga", zona, m.costeNeural())
                .withStyle(ChatFormatting.GOLD));
    }

    /** Los efectos de una mejora: atributos, costes de energía y parámetros. */
    public static List<Component> descripciones(Mejora m) {
        List<Component> l = new ArrayList<>();
        for (Mejora.Efecto e : m.efectos()) l.add(descripcion(e));
        // Parameters with a leading underscore are only shown through these specific lines.
        if (m.param("_gasto") > 0) {
            l.add(Component.translatable("implante.celestech.gasto", formato(m.param("_gasto"))));
        }
        if (m.param("_uso") > 0) {
            l.add(Component.translatable("implante.celestech.gasto_uso", formato(m.param("_uso"))));
        }
        // Resto de parámetros: los que empiezan por «_» son internos y los nulos no se muestran.
        m.params().entrySet().stream()
                .filter(p -> !p.getKey().startsWith("_") && p.getValue() != 0)
                .sorted(Map.Entry.comparingByKey())
                .forEach(p -> l.add(Component.translatable("implante.celestech.param." + p.getKey(),
                        formato(p.getValue()))));
        return l;
    }

    /** Una línea: nombre del atributo y magnitud. */
    public static Component descripcion(Mejora.Efecto e) {
        Component nombre = Component.translatable("implante.celestech.atributo." + e.atributo().getPath());
        String valor = (e.operacion() == Mejora.Operacion.MULTIPLICAR)
                ? "×" + formato(e.valor())
                : (e.valor() >= 0 ? "+" : "") + formato(e.valor());
        return Component.empty().append(nombre).append(" " + valor);
    }

    /** 1.23 → {@code "1,23"}; 5.0 → {@code "5"}; sin ceros detrás de la coma. */
    public static String formato(double v) {
        // Whole values: 5.0 → "5", -7.0 → "-7"; the sign is added separately because the digits
        // are grouped on the absolute value.
        if (v == Math.rint(v)) {
            String s = String.valueOf(Math.abs((long) v));
            // Groups only from 5 digits up: 4500 stays "4500" and 450000 gives "450 000".
            if (s.length() > 4) {                                      // separa los miles: «450 000»
                s = s.replaceAll("\\B(?=(\\d{3})+(?!\\d))", " ");
            }
            return (v < 0 ? "-" : "") + s;
        }
        // Rounds to 2 decimals and strips trailing zeros: 1.50 → "1,5", 1.234 → "1,23"; ROOT
        // guarantees the point before it is replaced with a comma.
        return String.format(Locale.ROOT, "%.2f", v).replaceAll("0+$", "").replaceAll("\\.$", "").replace('.', ',');
    }

    /** Número romano del nivel: I, II y, para el resto, III. */
    public static String romano(int n) {
        // Levels 0, negative or greater than 3 are also shown as III.
        return switch (n) {
            case 1 -> "I";
            case 2 -> "II";
            default -> "III";
        };
    }
}

package com.velnevex.celestech.cliente.comun;

import net.minecraft.network.chat.Component;

/** Los puntos cardinales en el idioma del cliente y sus ocho rumbos. */
public final class PuntosCardinales {
    private PuntosCardinales() {}

    private static String t(String punto) {
        return Component.translatable("gui.celestech.brujula." + punto).getString();
    }

    public static String norte() {
        return t("norte");
    }

    public static String sur() {
        return t("sur");
    }

    public static String este() {
        return t("este");
    }

    public static String oeste() {
        return t("oeste");
    }

    /** El rumbo del octante, desde el norte en sentido horario: {@code 0} es el norte. */
    public static String rumbo(int octante) {
        // floorMod keeps negative octants in 0..7, so -1 is northwest.
        return switch (Math.floorMod(octante, 8)) {
            case 0 -> norte();
            case 1 -> norte() + este();
            case 2 -> este();
            case 3 -> sur() + este();
            case 4 -> sur();
            case 5 -> sur() + oeste();
            case 6 -> oeste();
            default -> norte() + oeste();
        };
    }
}

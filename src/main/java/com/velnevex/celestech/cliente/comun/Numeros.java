package com.velnevex.celestech.cliente.comun;

import net.minecraft.client.Minecraft;

/**
 * Los números largos como los lee cada uno: con punto, con espacio o con coma
 * según el idioma del juego.
 */
public final class Numeros {

    private Numeros() {
    }

    /** {@code 1234567} → {@code 1.234.567} (en español) o {@code 1,234,567}. */
    public static String miles(long n) {
        // The sign is handled apart, so grouping only ever sees digits. Long.MIN_VALUE stays
        // negative under Math.abs, and its own minus sign ends up as the first character of s.
        String s = String.valueOf(Math.abs(n));
        char sep = separador();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // A separator goes before each digit that has a multiple of three digits after it: for
            // 1234567, before the 2 and before the 5.
            if (i > 0 && (s.length() - i) % 3 == 0) {
                b.append(sep);
            }
            b.append(s.charAt(i));
        }
        return (n < 0 ? "-" : "") + b;
    }

    private static char separador() {
        /* Sin cliente vale el inglés: la coma. */
        Minecraft mc = Minecraft.getInstance();
        // The selected language code is lowercase, such as "es_es"; only its prefix is checked.
        String idioma = mc == null ? "en_us"
                : mc.getLanguageManager().getSelected();
        /* Los idiomas que escriben el número con punto. */
        if (idioma.startsWith("es") || idioma.startsWith("de") || idioma.startsWith("it")
                || idioma.startsWith("pt") || idioma.startsWith("tr")) {
            return '.';
        }
        /* Los que lo escriben con espacio. */
        if (idioma.startsWith("fr") || idioma.startsWith("pl") || idioma.startsWith("ru")
                || idioma.startsWith("uk")) {
            return ' ';
        }
        // Any language not listed uses the comma.
        return ',';
    }
}

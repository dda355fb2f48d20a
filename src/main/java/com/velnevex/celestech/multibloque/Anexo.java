package com.velnevex.celestech.multibloque;

/**
 * El añadido de las columnas X0..X1 a cada capa: una rampa de medios escalones en las
 * primeras filas de las columnas desde X_RAMPA y una cubierta con borde en el resto.
 */
public final class Anexo {

    /**
     * X0..X1 inclusive: 8 columns added after each row.
     */
    public static final int X0 = 9;
    public static final int X1 = 16;
    public static final int LARGO_RAMPA = 6;
    public static final int X_RAMPA = 14;

    private Anexo() {}

    /** La capa dada, con las columnas del añadido puestas detrás fila a fila. */
    public static String[] ampliar(String[] capa, int y, int altura) {
        String[] salida = new String[capa.length];
        for (int z = 0; z < capa.length; z++) salida[z] = capa[z] + anexo(y, z, altura);
        return salida;
    }

    private static String anexo(int y, int z, int altura) {
        StringBuilder s = new StringBuilder();
        for (int x = X0; x <= X1; x++) {
            // Only the first LARGO_RAMPA rows (z 0..5) in columns 14..16 form the ramp.
            boolean rampa = x >= X_RAMPA && z < LARGO_RAMPA;
            s.append(rampa ? celdaRampa(y, z) : celdaCubierta(y, x, z, altura));
        }
        return s.toString();
    }

    // La rampa sube medio bloque por fila: bloques enteros por debajo y un medio en lo alto.
    private static char celdaRampa(int y, int z) {
        // Example: z=2 gives a drop of 1.5, so y=0 is solid, y=1 is a half slab and anything above
        // is empty.
        double desnivel = 0.5 * (z + 1);
        int llenas = (int) Math.floor(desnivel);
        if (y < llenas) return 'S';
        // The 0.25 check only tells whether a half step is left over; on whole steps the top cell
        // stays empty.
        return y == llenas && desnivel - llenas > 0.25 ? 'R' : ' ';
    }

    // Cubierta maciza salvo en la capa 1, donde solo quedan los bordes.
    private static char celdaCubierta(int y, int x, int z, int altura) {
        if (y != 1) return 'C';
        // altura acts as the row count here: the first and last rows and column X1 make the rim.
        boolean borde = x == X1 || z == 0 || z == altura - 1;
        return borde ? 'C' : ' ';
    }
}

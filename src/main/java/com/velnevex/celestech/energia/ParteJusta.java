package com.velnevex.celestech.energia;

/**
 * Reparto justo (max-min) de una cantidad entre varios que piden.
 *
 * <p>Módulo puro, con arrays de entrada y de salida.</p>
 */
public final class ParteJusta {
    private ParteJusta() {}

    /**
     * Reparte {@code cantidad} entre lo que cada uno pide: quien pide menos que su cuota
     * se lleva lo pedido, y lo que queda se divide a partes iguales entre el resto.
     *
     * @param pide lo que pide cada uno.
     * @param toca reparto obtenido por cada uno (igual o menor que lo pedido).
     * @return el total entregado; el resto {@code cantidad - total} no se da.
     */
    public static long repartir(long[] pide, int n, long cantidad, long[] toca) {
        // toca must hold at least n entries; -1 marks undecided.
        for (int i = 0; i < n; i++) toca[i] = -1; // -1 = aún sin decidir

        long queda = Math.max(0, cantidad);

        // Los de pedir 0 (o negativo) se despachan enseguida.
        int sinDecidir = 0;
        for (int i = 0; i < n; i++) {
            if (pide[i] <= 0) toca[i] = 0;
            else sinDecidir++;
        }

        // Entran los "contentos": quien pide ≤ cuota se lleva lo pedido y se va.
        // Y volver a empezar, que la cuota sube en cuanto sale uno.
        boolean cambio = true;
        while (cambio && sinDecidir > 0) {
            cambio = false;
            // Integer share; each satisfied requester raises the share for the rest. Example: 10
            // among requests 2, 5, 9: share 3 satisfies 2, then share 4 satisfies nobody, leaving
            // 4 each.
            long parte = queda / sinDecidir;
            for (int i = 0; i < n; i++) {
                if (toca[i] >= 0) continue;
                if (pide[i] <= parte) {
                    toca[i] = pide[i];
                    queda -= pide[i];
                    sinDecidir--;
                    cambio = true;
                }
            }
        }

        if (sinDecidir == 0) {
            // Todos entraron enteros: el resto (si lo hubiera) se queda sin repartir.
            long total = 0;
            // Here total equals the sum of requests, which is at most cantidad; the surplus stays
            // undistributed.
            for (int i = 0; i < n; i++) total += toca[i];
            return total;
        }

        // No cabe completo: se divide el resto, a partes iguales, entre cuantos quedaron.
        // El del residuo (los primeros del orden) se lleva la fe de más.
        long parte = queda / sinDecidir;
        long resto = queda % sinDecidir;
        long total = 0;
        for (int i = 0; i < n; i++) {
            if (toca[i] >= 0) { total += toca[i]; continue; }
            // Requesters earlier in array order get the extra 1 from the remainder; example 10
            // between 3 leaves 4, 3, 3.
            toca[i] = parte + (resto > 0 ? 1 : 0);
            if (resto > 0) resto--;
            total += toca[i];
        }
        return total;
    }
}

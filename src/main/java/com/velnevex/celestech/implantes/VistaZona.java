package com.velnevex.celestech.implantes;

import java.util.List;
import java.util.Objects;

/**
 * Lo que muestra cada zócalo de una zona (familia y nivel) y qué
 * zócalos cambiaron desde la última vez.
 */
public final class VistaZona {

    public static final int ZOCALOS = 3;

    private final String[] clave = new String[ZOCALOS];
    private final String[] familia = new String[ZOCALOS];
    private final int[] nivel = new int[ZOCALOS];

    /**
     * Vacía todos los zócalos.
     *
     * @return máscara de los zócalos que estaban ocupados (bit k = zócalo k)
     */
    public int reiniciar() {
        int mascara = 0;
        for (int k = 0; k < ZOCALOS; k++) {
            // Occupancy is decided by clave, not by familia.
            if (clave[k] != null) mascara |= 1 << k;
            clave[k] = null;
            familia[k] = null;
            nivel[k] = 0;
        }
        return mascara;
    }

    /**
     * Un zócalo cambia cuando la familia o el nivel de su implante cambian.
     *
     * @return máscara de los zócalos cambiados (bit k = zócalo k)
     */
    public int actualizar(List<DatosImplantes.Instalado> instalados) {
        int mascara = 0;
        for (int k = 0; k < ZOCALOS; k++) {
            // Slot k shows the k-th entry in the list; extra entries beyond ZOCALOS are ignored.
            DatosImplantes.Instalado i = k < instalados.size() ? instalados.get(k) : null;
            // Combined key: a level change in the same family also counts as a change.
            String nueva = i == null ? null : i.familia() + "/" + i.nivel();
            if (!Objects.equals(nueva, clave[k])) {
                clave[k] = nueva;
                familia[k] = i == null ? null : i.familia();
                nivel[k] = i == null ? 0 : i.nivel();
                // Example: slot 0 and 2 changed gives a mask of 0b101 = 5.
                mascara |= 1 << k;
            }
        }
        return mascara;
    }

    public boolean hay(int k) { return clave[k] != null; }
    public String familia(int k) { return familia[k]; }
    public int nivel(int k) { return nivel[k]; }
}

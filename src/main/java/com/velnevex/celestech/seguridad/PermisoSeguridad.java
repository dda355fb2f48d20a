package com.velnevex.celestech.seguridad;

import net.minecraft.network.chat.Component;

/** Permisos contenidos en un chip de seguridad, como un bitfield (uno por bit). */
public enum PermisoSeguridad {
    /**
     * Each permission occupies its own bit; changing a mask changes the meaning of chips already
     * saved.
     */
    VER_MONITOR(1 << 0, "ver_monitor"),
    OPERAR_MAQUINA(1 << 1, "operar_maquina"),
    INVENTARIOS(1 << 2, "inventarios"),
    CONSTRUCCION(1 << 3, "construccion"),
    INMUNIDAD_DRONES(1 << 4, "inmunidad_drones");

    private final int mascara;
    /** Sufijo del nombre traducido: {@code permiso.celestech.} + clave, y {@code .desc} para el detalle. */
    private final String claveLang;

    PermisoSeguridad(int mascara, String claveLang) {
        this.mascara = mascara;
        this.claveLang = claveLang;
    }

    public int mascara() {
        return mascara;
    }

    public String claveLang() {
        return claveLang;
    }

    public Component textoNombre() {
        return Component.translatable("permiso.celestech." + claveLang);
    }

    /** Si este permiso está encendido en una máscara de bits concreta. */
    public boolean activo(int mascaraFlags) {
        // With a single-bit mask, different from 0 means that bit is set; activo and tiene are
        // equivalent.
        return (mascaraFlags & mascara) != 0;
    }

    /** Distintivo de tres letras del permiso. */
    public String sigla() {
        return switch (this) {
            case VER_MONITOR -> "MON";
            case OPERAR_MAQUINA -> "PWR";
            case INVENTARIOS -> "INV";
            case CONSTRUCCION -> "BLD";
            case INMUNIDAD_DRONES -> "DRN";
        };
    }

    /** Color ARGB del distintivo, uno distinto por permiso. */
    public int colorIcono() {
        return switch (this) {
            case VER_MONITOR -> 0xFF5CF2C8;
            case OPERAR_MAQUINA -> 0xFFFF8A1F;
            case INVENTARIOS -> 0xFFFFC24D;
            case CONSTRUCCION -> 0xFFB77BFF;
            case INMUNIDAD_DRONES -> 0xFF34C759;
        };
    }

    public Component textoDescripcion() {
        return Component.translatable("permiso.celestech." + claveLang + ".desc");
    }

    public static boolean tiene(int flags, PermisoSeguridad permiso) {
        return (flags & permiso.mascara) != 0;
    }

    /**
     * With no arguments it returns 0, a mask with no permissions.
     */
    public static int combinar(PermisoSeguridad... permisos) {
        int r = 0;
        for (PermisoSeguridad p : permisos) {
            r |= p.mascara;
        }
        return r;
    }

    /** Máscara con todos los permisos encendidos. */
    public static int todos() {
        // With the five current permissions it gives 0b11111 = 31; it grows automatically if a
        // value is added.
        int r = 0;
        for (PermisoSeguridad p : values()) {
            r |= p.mascara;
        }
        return r;
    }
}

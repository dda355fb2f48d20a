package com.velnevex.celestech.visor;

import net.minecraft.world.phys.Vec3;

/**
 * Los avisos del visor: texto, rumbo y dónde mirar.
 */
public final class Notificaciones {

    /** Tipos de notificación. */
    public static final String COHETE_VUELTA = "cohete_vuelta";
    public static final String METEORITO = "meteorito";
    /** Una máquina con la salida llena. */
    public static final String MAQUINA_LLENA = "maquina_llena";
    /** Un trabajo largo terminado. */
    public static final String TRABAJO_TERMINADO = "trabajo_terminado";
    public static final String HITO = "hito";

    public static final java.util.List<String> TIPOS = java.util.List.of(
            COHETE_VUELTA, METEORITO, MAQUINA_LLENA, TRABAJO_TERMINADO, HITO);

    private Notificaciones() {}

    /** Clave de traducción del rumbo cardinal hacia el vector dado. */
    public static String rumbo(Vec3 haciaAhi) {
        // The order must go clockwise from north, since the index counts 45° steps clockwise.
        String[] puntos = {"n", "ne", "e", "se", "s", "so", "o", "no"};
        // Norte azimutal de Minecraft es -Z, y la rosa cuenta en sentido de las agujas.
        double grados = Math.toDegrees(Math.atan2(haciaAhi.x, -haciaAhi.z));
        // floorMod folds negative angles: -90° (west) gives -2, which becomes 6, "o"; 180° gives
        // 4, "s".
        int i = Math.floorMod((int) Math.round(grados / 45.0), 8);
        return "visor.celestech.rumbo." + puntos[i];
    }

    /**
     * Manda la notificación si el jugador lleva el visor activo. Devuelve si se envió.
     */
    public static boolean enviar(net.minecraft.server.level.ServerPlayer jugador, String tipo, long finTick,
                                  String... args) {
        // Players without an active visor get nothing, and the false result lets callers tell that
        // apart.
        if (!VisorDatos.activo(jugador)) return false;
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(jugador,
                new com.velnevex.celestech.red.NotificacionVisorPayload(tipo, finTick, java.util.List.of(args)));
        return true;
    }
}

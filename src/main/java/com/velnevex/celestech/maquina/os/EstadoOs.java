package com.velnevex.celestech.maquina.os;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Estado del firmware Celestech OS: app activa y su sub-estado, último
 * operador, modo de redstone, volumen, apagado manual y la configuración de
 * E/S por cara ({@link ConfigCaras}).
 */
public final class EstadoOs {

    // Identificadores de app (caben en el nibble de packEstado).
    public static final int APP_ESCRITORIO = 0;
    /**
     * packEstado keeps only 4 bits of the app id, so only ids 0-15 survive a sync.
     */
    public static final int APP_PRODUCCION = 1;
    public static final int APP_AUTOMATIZACION = 2;
    public static final int APP_MEJORAS = 3;
    public static final int APP_TIER = 4;
    public static final int APP_AJUSTES = 5;
    public static final int APP_SEGURIDAD = 6;
    public static final int APP_ORBITAS = 7;
    public static final int APP_COMBUSTIBLE = 8;
    public static final int APP_ASTRO = 9;
    public static final int APP_ESCANER = 10;
    public static final int APP_TIRO = 11;

    // Acciones de la pantalla: accion decide QUÉ cambia, valor empaqueta el resto.
    public static final int ACCION_OS_ESTADO = 100;       // [app(8) | subEstado(8)]
    /**
     * canal and cara are not checked here; fijarModo() drops faces 6-7 and channel 3.
     */
    public static final int ACCION_OS_CARA = 101;         // [canal(2) | cara(3) | modo(3)]
    public static final int ACCION_OS_AUTO = 102;         // [canal(2) | pull/push(1) | valor(1)]
    public static final int ACCION_OS_AJUSTE = 103;       // [tipo(2) | valor(2)]
    public static final int ACCION_OS_RESET_CARAS = 104;  // sin valor

    // "Seguridad"/parada. Pulso (3): cada flanco de subida de redstone alterna
    // el apagado.
    public static final int REDSTONE_SIEMPRE = 0; // ignora redstone
    /**
     * ALTA and BAJA are levels read on every call to parada(). PULSO only acts through
     * vigilarPulso().
     */
    public static final int REDSTONE_ALTA = 1;    // corre MIENTRAS haya señal
    public static final int REDSTONE_BAJA = 2;    // corre MIENTRAS NO haya señal
    public static final int REDSTONE_PULSO = 3;   // alterna por flanco de subida

    /** OS encendido al menos una vez. */
    public boolean osIniciado;
    /**
     * Starts on the desktop. cargar() also falls back to it when the tag has no "osApp".
     */
    public int appActivaId = APP_ESCRITORIO;
    /** Sub-estado genérico por app. */
    public int subEstadoApp;
    /** Quién tocó el OS por última vez. UUID + nombre cacheado para pintar
     *  aunque esté desconectado. */
    @Nullable public UUID ultimoOperadorUuid;
    public String ultimoOperadorNombre = "";
    public int modoRedstone = REDSTONE_SIEMPRE;
    /** Volumen 0-2 (100/50/mudo). */
    public int volumen;

    /** Apagado manual; el modo PULSO lo alterna. */
    public boolean apagada;

    /**
     * Owned by this state. The same tag holds the OS keys and the face keys, and both are saved
     * and loaded through it.
     */
    public final ConfigCaras caras = new ConfigCaras();

    /** Último estado visto de la señal de redstone (para detectar el flanco). */
    private boolean senalAntes;

    // ─── Sync réplica ⇄ servidor ──────────────────────────────────────────────

    /** redstone(2) | volumen(2) | appId(4) | subEstado(4) | osIniciado(1) | apagada(1). */
    public int packEstado() {
        // Bit layout: redstone 0-1, volume 2-3, app 4-7, sub-state 8-11, started flag 12, off flag
        // 13. Example: ALTA, volume 1, app 5, sub 2, started gives 1|4|80|512|4096 = 4693.
        return (modoRedstone & 3)
                | ((volumen & 3) << 2)
                | ((appActivaId & 0xF) << 4)
                | ((subEstadoApp & 0xF) << 8)
                | (osIniciado ? 1 << 12 : 0)
                | (apagada ? 1 << 13 : 0);
    }

    public void unpackEstado(int v) {
        modoRedstone = v & 3;
        volumen = (v >> 2) & 3;
        // Only the low 4 bits come back. An app or sub-state value above 15 set on the server
        // arrives on the other side reduced mod 16.
        appActivaId = (v >> 4) & 0xF;
        subEstadoApp = (v >> 8) & 0xF;
        osIniciado = (v & (1 << 12)) != 0;
        apagada = (v & (1 << 13)) != 0;
    }

    // ─── Parada por sistema ──────────────────────────────────────────────────

    /**
     * Vigila el pulso del modo PULSO. Solo alterna con el modo 3 activo (fuera
     * de él se olvida la señal anterior). Devuelve {@code true} si ESTE tick
     * detectó un flanco de subida.
     */
    public boolean vigilarPulso(Level level, BlockPos pos) {
        // Clearing the previous signal means that switching into PULSO while a signal is already
        // present counts as a rising edge on the first tick and toggles the off state.
        if (modoRedstone != REDSTONE_PULSO) { senalAntes = false; return false; }
        boolean senal = level.hasNeighborSignal(pos);
        // Only a low-to-high change counts. A signal that stays on does not toggle again.
        boolean flanco = senal && !senalAntes;
        senalAntes = senal;
        if (flanco) apagada = !apagada;
        return flanco;
    }

    /** ¿Debe el OS detenerse AHORA? */
    public boolean parada(Level level, BlockPos pos) {
        // A manual stop wins over any redstone mode.
        if (apagada) return true;
        return switch (modoRedstone) {
            case REDSTONE_ALTA -> !level.hasNeighborSignal(pos);
            case REDSTONE_BAJA -> level.hasNeighborSignal(pos);
            default -> false;
        };
    }

    // ─── Volumen ─────────────────────────────────────────────────────────────

    /** Atenuación para los sonidos propios del OS (100/50/mudo). */
    public float escalaVolumen() {
        return switch (volumen) {
            case 1 -> 0.5f;
            case 2 -> 0.0f;
            default -> 1.0f;
        };
    }

    // ─── Armadura (servidor) ──────────────────────────────────────────────────

    /**
     * Despacha una acción de la pantalla. Devuelve {@code true} si la acción
     * era del OS.
     */
    public boolean manejarAccion(ServerPlayer jugador, int accion, int valor) {
        // The operator is recorded before dispatch, so it is updated even for actions that are not
        // OS actions and return false.
        ultimoOperadorUuid = jugador.getUUID();
        ultimoOperadorNombre = jugador.getScoreboardName();
        switch (accion) {
            // [app(0..7) | subEstado(8..15)] — el primer toque enciende el OS.
            case ACCION_OS_ESTADO -> {
                osIniciado = true;
                // Here the app id and sub-state take a full byte each, wider than the 4 bits that
                // packEstado syncs.
                appActivaId = valor & 0xFF;
                subEstadoApp = (valor >> 8) & 0xFF;
                return true;
            }
            // [canal(0..1) | cara(2..4) | modo(5..7)]
            case ACCION_OS_CARA -> {
                int canal = valor & 3;
                int cara = (valor >> 2) & 7;
                int modo = (valor >> 5) & 7;
                caras.fijarModo(canal, cara, modo);
                return true;
            }
            // [canal(0..1) | pull(2) | valor(3)] — interruptor ON/OFF del jale/
            // empuje automático; solo items y fluidos.
            case ACCION_OS_AUTO -> {
                int canal = valor & 3;
                boolean pull = (valor & (1 << 2)) != 0;
                // Bit 2 chooses pull (1) or push (0), and bit 3 is the new on/off value. The
                // energy channel and channel 3 are accepted but change nothing.
                boolean val = (valor & (1 << 3)) != 0;
                if (canal == ConfigCaras.CANAL_ITEMS) {
                    if (pull) caras.autoPullItems = val; else caras.autoPushItems = val;
                } else if (canal == ConfigCaras.CANAL_FLUIDOS) {
                    if (pull) caras.autoPullFluidos = val; else caras.autoPushFluidos = val;
                }
                return true;
            }
            // [tipo(0..1) | v(2..3)] — tipo 0: modo de redstone, 1: volumen,
            // 2: apagado (bit 0 de v).
            case ACCION_OS_AJUSTE -> {
                // Type 3 has no branch and does nothing, yet the action still reports as handled.
                int tipo = valor & 3;
                int v = (valor >> 2) & 3;
                // v is 2 bits, so any of the four redstone modes can be set directly.
                if (tipo == 0) modoRedstone = v;
                else if (tipo == 1) volumen = v;
                else if (tipo == 2) apagada = (v & 1) != 0;
                return true;
            }
            case ACCION_OS_RESET_CARAS -> {
                caras.reiniciar();
                return true;
            }
            default -> { return false; }
        }
    }

    // ─── NBT ──────────────────────────────────────────────────────────────────

    public void guardar(CompoundTag tag) {
        tag.putBoolean("osInit", osIniciado);
        // Stored as bytes. cargar() reads them back with & 0xFF, so values 128-255 do not come
        // back negative.
        tag.putByte("osApp", (byte) appActivaId);
        tag.putByte("osSub", (byte) subEstadoApp);
        tag.putByte("osRs", (byte) modoRedstone);
        tag.putByte("osVol", (byte) volumen);
        tag.putBoolean("osOff", apagada);
        if (ultimoOperadorUuid != null) tag.putUUID("osOpId", ultimoOperadorUuid);
        // The name is only written when non-empty. cargar() reads a missing key back as "" through
        // getString.
        if (!ultimoOperadorNombre.isEmpty()) tag.putString("osOpName", ultimoOperadorNombre);
        caras.guardar(tag);
    }

    public void cargar(CompoundTag tag) {
        osIniciado = tag.getBoolean("osInit");
        appActivaId = tag.contains("osApp") ? (tag.getByte("osApp") & 0xFF) : APP_ESCRITORIO;
        subEstadoApp = tag.contains("osSub") ? (tag.getByte("osSub") & 0xFF) : 0;
        // Masked to 2 bits, so any stored byte maps to one of the four modes.
        modoRedstone = tag.contains("osRs") ? (tag.getByte("osRs") & 3) : REDSTONE_SIEMPRE;
        volumen = tag.contains("osVol") ? (tag.getByte("osVol") & 3) : 0;
        apagada = tag.getBoolean("osOff");
        // When the tag has no UUID the operator is cleared, not kept from the previous state.
        ultimoOperadorUuid = tag.hasUUID("osOpId") ? tag.getUUID("osOpId") : null;
        ultimoOperadorNombre = tag.getString("osOpName");
        caras.cargar(tag);
    }
}

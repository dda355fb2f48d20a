package com.velnevex.celestech.maquina.os;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * Configuración de E/S por cara del Núcleo Operativo. Cada CARA del bloc tiene
 * un modo por canal (items / fluidos / energía). Las 6 caras son RELATIVAS a la
 * dirección del bloc: "frente" es hacia donde mira el bloc, sin importar en qué
 * eje.
 *
 * <p>Por defecto: items ENTRAN por la izquierda y por arriba, fluidos ENTRAN por
 * la izquierda y por la trasera, la energía ENTRA por todas las caras y el resto
 * de caras de items/fluidos son salidas a todos. Cambiable por cara.</p>
 *
 * <p>Gobierna también el jale/empuje AUTOMÁTICO de items y fluidos entre el bloc
 * y los vecinos (interruptores por canal).</p>
 */
public final class ConfigCaras {

    /**
     * Relative face indices. They are the second index of modos and the 3-bit slot order in the
     * packed ints: face f takes bits f*3..f*3+2.
     */
    public static final int FRENTE = 0, ATRAS = 1, IZQUIERDA = 2, DERECHA = 3,
            ARRIBA = 4, ABAJO = 5;

    /**
     * Channel indices, used as the first index of modos. Only 0-2 are valid; modo() and
     * fijarModo() ignore anything else.
     */
    public static final int CANAL_ITEMS = 0, CANAL_FLUIDOS = 1, CANAL_ENERGIA = 2;

    /** Modos de E/S por cara. Items/fluidos usan 0-5; la energía sólo 0-2. */
    public static final int MODO_NINGUNO = 0;
    /** Cara que solo recibe. */
    public static final int MODO_ENTRADA = 1;
    /** Cara que entrega desde todas las salidas. */
    public static final int MODO_SALIDA_TODOS = 2;
    /** Items/fluidos: SOLO la primera "salida" (slot/tanque de salida 0). */
    public static final int MODO_SALIDA_1 = 3;
    /** Items/fluidos: SOLO la segunda "salida" (slot/tanque de salida 1). */
    public static final int MODO_SALIDA_2 = 4;
    /** Items/fluidos: SOLO la tercera "salida" (slot/tanque de salida 2). */
    public static final int MODO_SALIDA_3 = 5;

    /** 6 caras × 3 canales; energía vale 0-2. */
    private final int[][] modos = new int[3][6];

    /** Interruptores de jale/empuje automático por canal. */
    public boolean autoPullItems, autoPushItems;
    public boolean autoPullFluidos, autoPushFluidos;

    /**
     * A fresh instance starts at the defaults, so cargar() on a tag without the keys leaves these
     * defaults in place.
     */
    public ConfigCaras() { reiniciar(); }

    /** Restaura los defaults de diseño. */
    public void reiniciar() {
        // Sets the base for every face: energy is input everywhere and items/fluids are output to
        // all. The lines below then override specific faces.
        for (int c = 0; c < 3; c++)
            for (int f = 0; f < 6; f++)
                modos[c][f] = (c == CANAL_ENERGIA) ? MODO_ENTRADA : MODO_SALIDA_TODOS;
        // Items: izquierda y arriba = entrada; derecha y abajo = salida a todos.
        // Fluidos: izquierda y trasera = entrada; derecha = salida a todos.
        modos[CANAL_ITEMS][IZQUIERDA] = MODO_ENTRADA;
        modos[CANAL_ITEMS][ARRIBA]    = MODO_ENTRADA;
        // These two lines repeat the value the loop already set. They keep the full default layout
        // readable in one place.
        modos[CANAL_ITEMS][DERECHA]   = MODO_SALIDA_TODOS;
        modos[CANAL_ITEMS][ABAJO]     = MODO_SALIDA_TODOS;
        modos[CANAL_FLUIDOS][IZQUIERDA] = MODO_ENTRADA;
        modos[CANAL_FLUIDOS][ATRAS]     = MODO_ENTRADA;
        modos[CANAL_FLUIDOS][DERECHA]   = MODO_SALIDA_TODOS;
        // Automatic transfer is off until the player switches it on per channel.
        autoPullItems = autoPushItems = autoPullFluidos = autoPushFluidos = false;
    }

    public int modo(int canal, int caraRelativa) {
        // An out-of-range channel or face reads as MODO_NINGUNO (0) instead of throwing.
        if (canal < 0 || canal >= 3 || caraRelativa < 0 || caraRelativa >= 6) return 0;
        return modos[canal][caraRelativa];
    }

    /** Fija el modo de una cara, acotado al rango válido del canal. */
    public void fijarModo(int canal, int caraRelativa, int modo) {
        if (canal < 0 || canal >= 3 || caraRelativa < 0 || caraRelativa >= 6) return;
        // Energy only accepts none/input/output-all (0-2). Items and fluids go up to MODO_SALIDA_3
        // (5). For example, mode 4 on energy is stored as 2.
        int max = (canal == CANAL_ENERGIA) ? MODO_SALIDA_TODOS : MODO_SALIDA_3;
        modos[canal][caraRelativa] = Math.max(MODO_NINGUNO, Math.min(max, modo));
    }

    /** Nº de caras con algo configurado (items o fluidos). */
    public int carasActivas() {
        int n = 0;
        for (int f = 0; f < 6; f++)
            if (modos[CANAL_ITEMS][f] != 0 || modos[CANAL_FLUIDOS][f] != 0) n++;
        return n;
    }

    /** Traduce una cara MUNDIAL a la relativa según el frente del bloc. */
    public static int relativa(Direction frente, @Nullable Direction mundo) {
        // A null side maps to the front, so a lookup without a side uses the front face's modes.
        if (mundo == null) return FRENTE; // sin lado concreto
        // UP and DOWN are checked before the horizontal cases because they do not depend on the
        // facing.
        if (mundo == Direction.UP) return ARRIBA;
        if (mundo == Direction.DOWN) return ABAJO;
        if (mundo == frente) return FRENTE;
        if (mundo == frente.getOpposite()) return ATRAS;
        // Clockwise from the front maps to IZQUIERDA and counter-clockwise maps to DERECHA. Any
        // change here swaps every left/right setting already saved.
        if (mundo == frente.getClockWise()) return IZQUIERDA;
        if (mundo == frente.getCounterClockWise()) return DERECHA;
        return FRENTE;
    }

    // ─── Sync réplica ⇄ servidor (int empaquetado) ────────────────────────────

    /** items(18b) + JalarItems(bit18) + EmpujarItems(bit19). */
    public int packItems() {
        int v = 0;
        // Each face uses 3 bits (values 0-7), which holds modes 0-5. Example: MODO_SALIDA_3 (5) on
        // ABAJO (f=5) gives 5 << 15.
        for (int f = 0; f < 6; f++) v |= (modos[CANAL_ITEMS][f] & 7) << (f * 3);
        if (autoPullItems) v |= 1 << 18;
        if (autoPushItems) v |= 1 << 19;
        return v;
    }

    public void unpackItems(int v) {
        // Values are read back with no clamping. Any 3-bit value, 0-7, from the packed int ends up
        // in modos as is.
        for (int f = 0; f < 6; f++) modos[CANAL_ITEMS][f] = (v >> (f * 3)) & 7;
        autoPullItems = (v & (1 << 18)) != 0;
        autoPushItems = (v & (1 << 19)) != 0;
    }

    /** fluidos(18b) + energía(12b) + JalarFluidos(bit30) + EmpujarFluidos(bit31). */
    public int packFluidosEnergia() {
        int v = 0;
        for (int f = 0; f < 6; f++) v |= (modos[CANAL_FLUIDOS][f] & 7) << (f * 3);
        // Energy uses 2 bits per face starting at bit 18, so it occupies bits 18-29. Example:
        // input (1) on ARRIBA (f=4) gives 1 << 26.
        for (int f = 0; f < 6; f++) v |= (modos[CANAL_ENERGIA][f] & 3) << (18 + f * 2);
        if (autoPullFluidos) v |= 1 << 30;
        // 1 << 31 is the sign bit, so the packed int is negative whenever push is on. unpack tests
        // the bit with a mask, so the sign does not matter.
        if (autoPushFluidos) v |= 1 << 31;
        return v;
    }

    public void unpackFluidosEnergia(int v) {
        for (int f = 0; f < 6; f++) modos[CANAL_FLUIDOS][f] = (v >> (f * 3)) & 7;
        for (int f = 0; f < 6; f++) modos[CANAL_ENERGIA][f] = (v >> (18 + f * 2)) & 3;
        autoPullFluidos = (v & (1 << 30)) != 0;
        autoPushFluidos = (v & (1 << 31)) != 0;
    }

    // ─── NBT ──────────────────────────────────────────────────────────────────

    public void guardar(CompoundTag tag) {
        // Both packed ints are stored in the same tag the caller passes in. The key names must not
        // clash with other keys in that tag.
        tag.putInt("osCarasItems", packItems());
        tag.putInt("osCarasFE", packFluidosEnergia());
    }

    public void cargar(CompoundTag tag) {
        // Each key is optional. A missing key keeps the current values for its channels.
        if (tag.contains("osCarasItems")) unpackItems(tag.getInt("osCarasItems"));
        if (tag.contains("osCarasFE")) unpackFluidosEnergia(tag.getInt("osCarasFE"));
    }
}

package com.velnevex.celestech.procesado;

import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.registro.ModRecetas;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Las cuatro máquinas de procesado: cuántas ranuras tienen, si trabajan con
 * fluidos, su forma de dos bloques (de pie, o tumbada con la parte al lado) y
 * su tipo de receta.
 */
public enum TipoProcesado {
    /**
     * Arguments are id, inputs, outputs, fluids, lying, recipe. Each id is also an old id aliased
     * in RegistroAlias.
     */
    HORNO_ARCO("horno_arco", 2, 1, false, false, ModRecetas.HORNO_ARCO),
    TRITURADOR("triturador", 1, 2, false, false, ModRecetas.TRITURADOR),
    COMPRESOR("compresor", 1, 1, false, true, ModRecetas.COMPRESOR),
    ELECTROLIZADOR("electrolizador", 1, 1, true, true, ModRecetas.ELECTROLIZADOR);

    /** Ticks de los clips de arranque y de apagado. */
    private static final int TICKS_ARRANQUE = 40;
    private static final int TICKS_APAGADO = 40;

    /** De pie: la parte encima del controlador. */
    private static final Multibloque DE_PIE = Multibloque.porCapas(new String[] {"M"}, new String[] {"C"});
    /** Tumbada: la parte a la derecha del controlador (+X mirando al norte). */
    private static final Multibloque TUMBADA = Multibloque.porCapas(new String[] {"MC"});

    private final String id;
    private final int entradas;
    private final int salidas;
    private final boolean fluidos;
    private final boolean tumbada;
    private final ModRecetas.TipoMaquina receta;

    TipoProcesado(String id, int entradas, int salidas, boolean fluidos, boolean tumbada,
                  ModRecetas.TipoMaquina receta) {
        this.id = id;
        this.entradas = entradas;
        this.salidas = salidas;
        this.fluidos = fluidos;
        this.tumbada = tumbada;
        this.receta = receta;
    }

    /** Id interno: modelo, animaciones y tabla de hitbox. */
    public String id() {
        return id;
    }

    /** Ranuras de entrada (las primeras del inventario). */
    public int entradas() {
        return entradas;
    }

    /** Ranuras de salida (tras las de entrada). */
    public int salidas() {
        return salidas;
    }

    /** ¿Trabaja con agua, hidrógeno y oxígeno (electrólisis)? */
    public boolean fluidos() {
        return fluidos;
    }

    /**
     * When true, the part sits beside the controller instead of above it.
     */
    public boolean tumbada() {
        return tumbada;
    }

    /** La forma: controlador y una parte de máquina. */
    public Multibloque estructura() {
        return tumbada ? TUMBADA : DE_PIE;
    }

    /** El hueco de la parte, relativo al controlador mirando al norte. */
    public BlockPos parte() {
        // Must agree with estructura(): the same offsets as TUMBADA and DE_PIE.
        return tumbada ? new BlockPos(1, 0, 0) : new BlockPos(0, 1, 0);
    }

    /** Sin medidas de monitor: la máquina se usa por cualquier cara. */
    @Nullable
    public Monitor monitor() {
        return null;
    }

    /** Todas suben de tier. */
    public boolean conTiers() {
        return true;
    }

    public int ticksArranque() {
        return TICKS_ARRANQUE;
    }

    public int ticksApagado() {
        return TICKS_APAGADO;
    }

    public ModRecetas.TipoMaquina receta() {
        return receta;
    }

    /** La máquina por su id interno o por el de su tipo de receta; null si no hay. */
    @Nullable
    public static TipoProcesado porId(String id) {
        for (TipoProcesado t : values()) {
            // Matches either id; the first type in declaration order wins.
            if (t.id.equals(id) || t.receta.id().equals(id)) return t;
        }
        return null;
    }
}

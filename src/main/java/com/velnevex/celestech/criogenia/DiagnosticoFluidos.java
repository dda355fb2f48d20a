package com.velnevex.celestech.criogenia;

import com.velnevex.celestech.bloque.TuberiaBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Diagnóstico por pasos de las máquinas de fluidos.
 *
 * Cada paso lleva un estado (gris, bien, aviso o mal) y se guarda la causa del
 * paso más grave, todo empaquetado en un solo int.
 */
public final class DiagnosticoFluidos {

    private DiagnosticoFluidos() {}

    // Estados de cada paso.
    /** Gris: la máquina ni mira ese hueco (sin gas a la vista, sin proceso). */
    public static final int GRIS = 0;
    /**
     * Estados fit in 2 bits; values above 3 would spill into the next step.
     */
    public static final int BIEN = 1;
    /** Amarillo: funciona, pero peor de lo que podría. */
    public static final int AVISO = 2;
    public static final int MAL = 3;

    // Causas.
    public static final int NINGUNA = 0;
    public static final int SIN_ENERGIA = 1;
    public static final int SIN_GAS = 2;
    public static final int TUBERIA_LIQUIDOS = 3;
    public static final int GAS_POCO = 4;
    public static final int SIN_REFRIGERANTE = 5;
    public static final int POCO_REFRIGERANTE = 6;
    public static final int SALIDA_LLENA = 7;
    public static final int FRIO_TUBERIA = 8;
    public static final int EVAPORANDO = 9;
    /**
     * Causes are stored in 4 bits by causaDe, so values must stay at 15 or below.
     */
    public static final int SIN_MEZCLA = 10;
    public static final int APAGADA = 11;
    public static final int VENTILANDO = 12;

    // --- los pasos, en el orden en que se revisan ---

    public static final int PASO_ENERGIA = 0;
    public static final int PASO_ENTRADA = 1;
    public static final int PASO_REFRIGERANTE = 2;
    public static final int PASO_SALIDA = 3;
    // En la centrifugadora el tercer paso muestra sus salidas.
    public static final int PASO_SALIDAS_CENTRIFUGADORA = PASO_REFRIGERANTE;
    /**
     * Four steps of 2 bits fill exactly the low 8 bits that empaquetar reserves.
     */
    public static final int MAX_PASOS = 4;

    /**
     * Cuatro pasos con un estado de 2 bits cada uno y una sola causa: la del paso
     * más grave.
     */
    public static final class Pasos {
        private final int[] estado = new int[MAX_PASOS];
        private final int[] causa = new int[MAX_PASOS];

        /** La causa se IGNORA si el paso no pinta amarillo ni rojo. */
        public Pasos poner(int paso, int como, int porque) {
            estado[paso] = como;
            // Grey and green steps drop their cause, so a stale cause cannot leak into the packed
            // value.
            causa[paso] = (como == MAL || como == AVISO) ? porque : NINGUNA;
            return this;
        }

        /**
         * Empaqueta en un int: estados a 2 bits en los 8 bajos y, desde el bit 8, la
         * causa del paso que falla (0 si ninguno).
         */
        public int empaquetar() {
            // Primero el primer paso en rojo; si no hay, el primero en amarillo.
            int cual = -1;
            for (int i = 0; i < MAX_PASOS && cual < 0; i++) if (estado[i] == MAL) cual = i;
            for (int i = 0; i < MAX_PASOS && cual < 0; i++) if (estado[i] == AVISO) cual = i;

            // Example: step 3 red with SALIDA_LLENA (7) and the rest green packs 7<<8 | 3<<6 |
            // 1<<4 | 1<<2 | 1 = 0x7D5.
            int v = cual < 0 ? 0 : (causa[cual] << 8);
            for (int i = 0; i < MAX_PASOS; i++) v |= estado[i] << (2 * i);
            return v;
        }
    }

    /** El estado (2 bits) de un paso. */
    public static int estadoDe(int empaquetado, int paso) {
        return (empaquetado >> (2 * paso)) & 3;
    }

    /** El motivo del fallo que {@link Pasos#empaquetar} guardó en los bits altos (0 si ninguno). */
    public static int causaDe(int empaquetado) {
        // Only 4 bits are read back, matching the cause range.
        return (empaquetado >> 8) & 0xf;
    }

    /**
     * El paso que falla, o -1 si no hay ninguno: el primero en rojo o, si no hay,
     * el primero en amarillo.
     */
    public static int pasoQueFalla(int empaquetado) {
        // Same priority as empaquetar, so the step found here is the one whose cause was packed.
        for (int paso = 0; paso < MAX_PASOS; paso++) if (estadoDe(empaquetado, paso) == MAL) return paso;
        for (int paso = 0; paso < MAX_PASOS; paso++) if (estadoDe(empaquetado, paso) == AVISO) return paso;
        return -1;
    }

    /** Cuántas tuberías de cada clase tiene enganchadas una máquina. */
    public record Tuberias(int liquidos, int gases, int liquidosSinAislar) {
        /** Solo hay tuberías de líquidos enganchadas. */
        public boolean soloLiquidos() { return liquidos > 0 && gases == 0; }
    }

    /**
     * Cuenta las tuberías unidas a la máquina (en sus dos bloques) por el lado que
     * mira a ella.
     */
    public static Tuberias tuberiasUnidas(Level nivel, BlockPos proxy) {
        if (nivel == null) return new Tuberias(0, 0, 0);
        // The machine's upper block sits just above proxy.
        BlockPos base = proxy.above();
        int liquidos = 0;
        int gases = 0;
        int sinAislar = 0;
        for (BlockPos pieza : new BlockPos[]{proxy, base}) {
            for (Direction d : Direction.values()) {
                BlockPos vecino = pieza.relative(d);
                // Skips the machine's own two blocks so they are never counted as neighbours.
                if (vecino.equals(proxy) || vecino.equals(base)) continue;
                BlockState s = nivel.getBlockState(vecino);
                if (!(s.getBlock() instanceof TuberiaBlock t)) continue;
                // Only pipes whose side facing the machine is joined to it count; merely adjacent
                // pipes are ignored.
                if (s.getValue(TuberiaBlock.LADOS.get(d.getOpposite()))
                        != TuberiaBlock.Union.MAQUINA) continue;
                if (t.esDeGas()) {
                    gases++;
                } else {
                    liquidos++;
                    if (!t.aislada()) sinAislar++;
                }
            }
        }
        return new Tuberias(liquidos, gases, sinAislar);
    }
}

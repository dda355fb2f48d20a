package com.velnevex.celestech.criogenia;

import com.velnevex.celestech.registro.ModFluidos;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Las recetas de Criogenia como <b>datos</b> que se muestran en JEI, a partir de los fluidos
 * registrados del paquete.
 *
 * <p>Son dos familias: el licuado (gas a liquido) y la <b>separacion</b> (la centrifugadora parte
 * una mezcla en sus componentes).</p>
 */
public final class RecetasGases {
    private RecetasGases() {
    }

    /** Una receta como dato de JEI: entradas/salidas, duracion en ticks y energia por tick. */
    public record Receta(List<FluidStack> entradas, List<FluidStack> salidas, int ticks, int fePorTick,
                         String nota) {
        public long energiaTotal() {
            // Widened to long before multiplying so that a long recipe at a high rate cannot
            // overflow int; 200 ticks at 250 FE/t gives 50000 FE.
            return (long) ticks * fePorTick;
        }
    }

    /**
     * El licuado sobre un gas dado: el gas condensa a su liquido. Con {@code refrigerante > 0} hace
     * falta ademas esa cantidad de nitrogeno liquido.
     */
    public record Licuado(Supplier<Fluid> gas, int consumo, Supplier<Fluid> producto, int produce,
                          int refrigerante, int ticks) {
        public boolean esDe(FluidStack f) {
            // Matches on the gas alone; the amount is checked by licuadoDe against consumo.
            return f.is(gas.get());
        }

        public FluidStack salida() {
            return new FluidStack(producto.get(), produce);
        }

        public Receta vista() {
            // The liquid nitrogen coolant appears as a second input only when refrigerante is
            // positive; otherwise the gas is the sole input.
            List<FluidStack> entradas = refrigerante > 0
                    ? List.of(new FluidStack(gas.get(), consumo),
                    new FluidStack(ModFluidos.NITROGENO_LIQUIDO.fuente().get(), refrigerante))
                    : List.of(new FluidStack(gas.get(), consumo));
            // Every liquefaction shows a fixed 250 FE per tick, so the total cost varies only with
            // ticks: helium at 400 ticks comes to 100000 FE.
            return new Receta(entradas, List.of(salida()), ticks, 250,
                    refrigerante > 0 ? "jei.celestech.nota.refrigerante" : "jei.celestech.nota.licuado");
        }
    }

    /**
     * The fluids are reached through suppliers so registry objects are resolved only when a recipe
     * is read, not when the class loads.
     */
    public static final Licuado NITROGENO_A_LIQUIDO = new Licuado(
            () -> ModFluidos.NITROGENO.fuente().get(), 1000,
            () -> ModFluidos.NITROGENO_LIQUIDO.fuente().get(), 800, 0, 200);
    public static final Licuado HELIO_A_LIQUIDO = new Licuado(
            () -> ModFluidos.HELIO.fuente().get(), 1000,
            () -> ModFluidos.HELIO_LIQUIDO.fuente().get(), 250, 0, 400);
    public static final Licuado OXIGENO_A_LIQUIDO = new Licuado(
            () -> ModFluidos.OXIGENO.fuente().get(), 1000,
            () -> ModFluidos.OXIGENO_LIQUIDO.fuente().get(), 800, 0, 200);
    /**
     * Hydrogen is the only liquefaction that needs coolant: 100 mB of liquid nitrogen per 1000 mB
     * of gas.
     */
    public static final Licuado HIDROGENO_A_LIQUIDO = new Licuado(
            () -> ModFluidos.HIDROGENO.fuente().get(), 1000,
            () -> ModFluidos.HIDROGENO_LIQUIDO.fuente().get(), 700, 100, 300);

    /**
     * licuadoDe walks this list in order and returns the first match.
     */
    public static final List<Licuado> LICUADOS = List.of(NITROGENO_A_LIQUIDO, OXIGENO_A_LIQUIDO,
            HIDROGENO_A_LIQUIDO, HELIO_A_LIQUIDO);

    /** Modos de la separacion. */
    public static final int MODO_NEBULOSA = 0;
    /**
     * The modes are plain ints carried by Separacion.modo; only these two values are in use.
     */
    public static final int MODO_AIRE = 1;

    /**
     * El licuado que toca sobre ese fluido, o {@code null} si ninguno o si no llega al consumo.
     */
    public static Licuado licuadoDe(FluidStack gas) {
        // An empty stack matches no recipe, so it is turned away before the loop.
        if (gas.isEmpty()) {
            return null;
        }
        for (Licuado l : LICUADOS) {
            // A stack of the right gas that is short of consumo, for example 999 mB of nitrogen
            // against 1000, yields null rather than a partial recipe.
            if (l.esDe(gas) && gas.getAmount() >= l.consumo()) {
                return l;
            }
        }
        return null;
    }

    /**
     * El bombeo visto como dato de JEI: agua frente a agua.
     */
    public static Receta bombeo() {
        // The same amount goes in and comes out, so the recipe only shows the pump's time and
        // energy cost.
        int mb = 2000;
        return new Receta(List.of(new FluidStack(Fluids.WATER, mb)), List.of(new FluidStack(Fluids.WATER, mb)),
                20, 40,
                "jei.celestech.nota.bombeo");
    }

    /**
     * Una columna de salida de la separacion: su fluido y la cantidad que sale.
     */
    public record Salida(int columna, Supplier<Fluid> fluido, int cantidad) {
    }

    /**
     * Una separacion como dato de la centrifugadora: el fluido que <b>admite</b>, la muestra que
     * ensena JEI, lo que consume, sus salidas y su modo.
     */
    public record Separacion(Predicate<FluidStack> entrada, Supplier<Fluid> muestra, int consumo,
                             List<Salida> salidas, int modo, int ticks) {
        /**
         * La receta tal como la muestra JEI: la muestra consumida y lo que sale por cada columna.
         */
        public Receta vista() {
            List<FluidStack> fuera = new ArrayList<>();
            for (Salida s : salidas) {
                fuera.add(new FluidStack(s.fluido().get(), s.cantidad()));
            }
            // Every separation shows a fixed 80 FE per tick, whatever its duration.
            return new Receta(List.of(new FluidStack(muestra.get(), consumo)), fuera, ticks, 80,
                    "jei.celestech.nota.centrifugado");
        }
    }

    /**
     * Las separaciones que da el paquete.
     */
    public static final List<Separacion> SEPARACIONES = List.of(
            new Separacion(f -> f.is(ModFluidos.GAS_NEBULOSA.fuente().get()),
                    () -> ModFluidos.GAS_NEBULOSA.fuente().get(), 1000,
                    List.of(new Salida(0, () -> ModFluidos.HIDROGENO.fuente().get(), 500),
                            new Salida(1, () -> ModFluidos.HELIO.fuente().get(), 300),
                            new Salida(2, () -> ModFluidos.DEUTERIO.fuente().get(), 15)),
                    MODO_NEBULOSA, 200),
            new Separacion(f -> f.is(ModFluidos.GAS_ENRIQUECIDO.fuente().get()),
                    () -> ModFluidos.GAS_ENRIQUECIDO.fuente().get(), 1000,
                    List.of(new Salida(0, () -> ModFluidos.HIDROGENO.fuente().get(), 300),
                            new Salida(1, () -> ModFluidos.HELIO.fuente().get(), 450),
                            new Salida(2, () -> ModFluidos.DEUTERIO.fuente().get(), 60)),
                    MODO_NEBULOSA, 300),
            new Separacion(f -> f.is(FluidTags.WATER), () -> Fluids.WATER, 1000,
                    List.of(new Salida(2, () -> ModFluidos.DEUTERIO.fuente().get(), 5)), MODO_NEBULOSA, 100),
            new Separacion(f -> f.is(ModFluidos.AIRE.fuente().get()), () -> ModFluidos.AIRE.fuente().get(),
                    1000, List.of(
                    new Salida(0, () -> ModFluidos.NITROGENO.fuente().get(), 700),
                    new Salida(1, () -> ModFluidos.OXIGENO.fuente().get(), 200),
                    new Salida(2, () -> ModFluidos.ARGON.fuente().get(), 100)), MODO_AIRE, 200));

    /** Si el fluido es de los que la centrifugadora sabe separar. */
    public static boolean aceptaLaCentrifugadora(FluidStack f) {
        // Only the input predicate is checked here, not the amount, so a fluid that is accepted
        // may still be too little for separacionDe.
        for (Separacion s : SEPARACIONES) {
            if (s.entrada().test(f)) {
                return true;
            }
        }
        return false;
    }

    /**
     * La separacion que saca de la mezcla, o {@code null} si no hay o si no llega al consumo.
     */
    public static Separacion separacionDe(FluidStack mezcla) {
        if (mezcla.isEmpty()) {
            return null;
        }
        for (Separacion s : SEPARACIONES) {
            // The first separation whose predicate matches and whose consumo is covered wins, so
            // list order decides between overlapping inputs.
            if (s.entrada().test(mezcla) && mezcla.getAmount() >= s.consumo()) {
                return s;
            }
        }
        return null;
    }
}

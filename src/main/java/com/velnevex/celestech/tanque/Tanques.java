package com.velnevex.celestech.tanque;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.registro.ModFluidos;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Datos compartidos de los tanques: capacidad por nivel, qué fluidos admite
 * cada {@link Familia} y nivel (los criogenicos solo desde
 * {@link #NIVEL_CRIOGENICO}), la lista de fluidos y sus nombres.
 */
public final class Tanques {

    private Tanques() {
    }

    /** Capacidad en mB del nivel 1 al 5. */
    public static final int[] CAPACIDADES = {16_000, 32_000, 64_000, 128_000, 256_000};

    /** Desde este nivel para arriba aceptan criogenicos. */
    public static final int NIVEL_CRIOGENICO = 3;

    /** Capacidad del TANQUE CREATIVO en mB: mil millones. */
    public static final int CAPACIDAD_CREATIVO = 1_000_000_000;

    /** Etiqueta de los fluidos criogenicos. */
    private static final TagKey<Fluid> CRIOGENICO = TagKey.create(Registries.FLUID, CelesTech.id("criogenico"));

    public static int capacidad(int nivel) {
        // Levels out of range are clamped: 0 or less gives 16,000 and 9 gives 256,000.
        return CAPACIDADES[Math.max(1, Math.min(CAPACIDADES.length, nivel)) - 1];
    }

    /** Si el tanque de ese nivel admite ese fluido (los criogenicos solo desde {@link #NIVEL_CRIOGENICO}). */
    public static boolean acepta(int nivel, FluidStack fluido) {
        // An empty stack is never accepted; criogenic fluids need level 3 or higher.
        return !fluido.isEmpty() && (nivel >= NIVEL_CRIOGENICO || !fluido.is(CRIOGENICO));
    }

    public static boolean acepta(int nivel, Fluid fluido) {
        return fluido != Fluids.EMPTY && (nivel >= NIVEL_CRIOGENICO || !fluido.is(CRIOGENICO));
    }

    /**
     * Si el tanque de ESA familia+nivel admite ESE fluido: lo exige el nivel y
     * la FAMILIA — un gas no cabe en el tanque de liquidos ni un liquido en el
     * de gases.
     */
    public static boolean acepta(Familia familia, int nivel, FluidStack fluido) {
        return acepta(nivel, fluido)
                && fluido.getFluidType().isLighterThanAir() == familia.esGas();
    }

    /** La familia a que pertenece un fluido. */
    public static Familia familiaDe(Fluid fluido) {
        return fluido.getFluidType().isLighterThanAir() ? Familia.GASES : Familia.LIQUIDOS;
    }

    private static List<Fluid> lista;

    /** Todos los fluidos en el orden del catalogo (agua y lava al final). */
    public static synchronized List<Fluid> todosLosFluidos() {
        // Built once on first use and then kept for good; synchronized, so concurrent callers
        // share one list.
        if (lista == null) {
            List<Fluid> l = new ArrayList<>();
            for (ModFluidos.Fluido f : ModFluidos.TODOS) {
                l.add(f.fuente().get());
            }
            l.add(Fluids.WATER);
            l.add(Fluids.LAVA);
            // Immutable, so callers cannot change the shared order that the creative selector's
            // indices depend on.
            lista = List.copyOf(l);
        }
        return lista;
    }

    /** Nombre para mostrar del fluido (vacio → la palabra de tanque vacio). */
    public static Component nombre(Fluid fluido) {
        return fluido == Fluids.EMPTY
                ? Component.translatable("tanque.celestech.vacio")
                : fluido.getFluidType().getDescription();
    }
}

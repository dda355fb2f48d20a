package com.velnevex.celestech.fluidos;

import com.velnevex.celestech.bloque.CableBE;
import com.velnevex.celestech.multibloque.RegistroMultibloques;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.jetbrains.annotations.Nullable;

/**
 * "Lo posible" de una cara de una máquina: qué fluidos pueden entrar y salir por ella.
 */
public final class FluidosPosibles {

    private FluidosPosibles() {}

    /**
     * Lo que una máquina declara de sí misma sobre los fluidos de sus puertos.
     */
    public interface Declara {

        /** Qué puede ENTRAR por sus puertos. */
        Set<Fluid> fluidosQueAcepta();

        /** Qué puede SALIR por ellos. */
        Set<Fluid> fluidosQueOfrece();
    }

    /**
     * Los fluidos que pueden entrar y los que pueden salir por la cara.
     */
    public record Posibles(
            List<Fluid> entran,
            List<Fluid> salen
    ) {

        static final Posibles NADA = new Posibles(List.of(), List.of());

        /** Lo que se ofrece según lo que el cable hace por esa cara; fuera de SACA y
         *  METE, la unión de ambas listas ordenada por id. */
        public List<Fluid> segun(CableBE.Modo modo) {
            return switch (modo) {
                case SACA -> salen;
                case METE -> entran;
                default -> {
                    LinkedHashSet<Fluid> suma = new LinkedHashSet<>(entran);
                    suma.addAll(salen);
                    List<Fluid> lista = new ArrayList<>(suma);
                    // The union drops duplicates before sorting, so a fluid that both enters and
                    // leaves appears once.
                    lista.sort(ORDEN);
                    yield lista;
                }
            };
        }
    }

    /**
     * Orden POR ID de registro.
     */
    private static final Comparator<Fluid> ORDEN =
            Comparator.comparing(f -> BuiltInRegistries.FLUID.getKey(f).toString());

    /**
     * Todos los fluidos fuente registrados, ordenados por id.
     */
    public static List<Fluid> fuentes() {
        List<Fluid> lista = new ArrayList<>();
        // Only registered source fluids count, never flowing or empty ones, so each fluid appears
        // once in its source form.
        for (Fluid f : BuiltInRegistries.FLUID) if (f != Fluids.EMPTY && f.isSource(f.defaultFluidState())) lista.add(f);
        lista.sort(ORDEN);
        return lista;
    }

    /** Las fuentes que {@code deposito} acepta. */
    public static Set<Fluid> aceptadosPor(FluidTank deposito) {
        Set<Fluid> res = new LinkedHashSet<>();
        // A 1 mB probe asks only about fluid type; the tank's current fill is not considered.
        for (Fluid f : fuentes()) if (deposito.isFluidValid(new FluidStack(f, 1))) res.add(f);
        return res;
    }

    /** Fluidos posibles por la cara {@code cara} del bloque en {@code pos}; NADA si falta
     *  algún dato, el bloque no está cargado o la consulta falla. */
    public static Posibles de(Level nivel, BlockPos pos, Direction cara) {
        // An unloaded block is not queried, so the position is never loaded just to ask about it.
        if (nivel == null || pos == null || cara == null || !nivel.isLoaded(pos)) return Posibles.NADA;
        try {
            if (nivel.getBlockEntity(pos) instanceof Declara d)
                return ordenar(d.fluidosQueAcepta(), d.fluidosQueOfrece());
            // Si el bloque no declara, se consulta el controlador de su multibloque.
            if (RegistroMultibloques.controladorDe(nivel, pos) instanceof Declara d)
                return ordenar(d.fluidosQueAcepta(), d.fluidosQueOfrece());
            // The capability is asked from the given face itself, the side facing the neighbour.
            return deducir(nivel.getCapability(Capabilities.FluidHandler.BLOCK, pos, cara));
        } catch (RuntimeException caraFantasma) {
            // Any runtime failure in the query is turned into NADA instead of propagating to the
            // caller.
            return Posibles.NADA;
        }
    }

    /**
     * Deduce los fluidos posibles de un manejador; {@code null} da NADA.
     */
    public static Posibles deducir(@Nullable IFluidHandler manejador) {
        if (manejador == null) return Posibles.NADA;
        Set<Fluid> entran = new LinkedHashSet<>();
        Set<Fluid> salen = new LinkedHashSet<>();
        int tanques = manejador.getTanks();
        // Las fuentes se piden una sola vez para todos los tanques.
        List<Fluid> candidatos = tanques > 0 ? fuentes() : List.of();
        for (int i = 0; i < tanques; i++) {
            FluidStack en = manejador.getFluidInTank(i);
            // Lo que contiene puede salir.
            if (!en.isEmpty()) salen.add(en.getFluid());
            // Lo que el tanque acepta puede entrar.
            for (Fluid f : candidatos)
                if (manejador.isFluidValid(i, new FluidStack(f, 1))) entran.add(f);
        }
        // Duplicates across tanks were already merged by the sets; ordenar only removes EMPTY and
        // sorts.
        return ordenar(entran, salen);
    }

    /** Quita el fluido vacío y ordena ambas listas por id. */
    private static Posibles ordenar(Set<Fluid> entran, Set<Fluid> salen) {
        List<Fluid> e = new ArrayList<>(entran);
        List<Fluid> s = new ArrayList<>(salen);
        e.removeIf(f -> f == Fluids.EMPTY);
        s.removeIf(f -> f == Fluids.EMPTY);
        e.sort(ORDEN);
        s.sort(ORDEN);
        // Returns immutable copies, so callers cannot alter a Posibles.
        return new Posibles(List.copyOf(e), List.copyOf(s));
    }
}

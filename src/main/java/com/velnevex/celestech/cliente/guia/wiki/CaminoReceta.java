package com.velnevex.celestech.cliente.guia.wiki;

import com.velnevex.celestech.astillero.RecetaAstillero;
import com.velnevex.celestech.criogenia.RecetasGases;
import com.velnevex.celestech.fabricador.RecetaFabricador;
import com.velnevex.celestech.fundicion.RecetaFundicion;
import com.velnevex.celestech.maquina.RecetaMaquina;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModFluidos;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

/**
 * Resuelve una cadena de fabricación completa: partimos de un objeto o fluido meta y vamos
 * retrocediendo por las recetas hasta llegar a materia. El resultado es una lista de pasos en
 * orden de fabricación; cada paso dice qué objeto o fluido, cuánto y en qué máquina se hace.
 * Un paso sin máquina es materia: se consigue en el mundo.
 */
final class CaminoReceta {

    /** Profundidad máxima de retroceso: corta las cadenas demasiado largas. */
    private static final int NIVEL_MAX = 7;

    /**
     * Un paso de la cadena: objeto o fluido (no ambos) con su cantidad y la máquina que lo
     * fabrica. Si es materia no tiene máquina: se consigue en el mundo.
     */
    record Paso(ItemStack objeto, FluidStack fluido, ItemStack maquina, int cantidad, boolean materia) {
        boolean esFluido() { return !fluido.isEmpty(); }
    }

    /** Lo que pide una receta: un ítem con su cantidad o un fluido (el otro vacío). */
    private record Pedido(ItemStack item, FluidStack fluido) {
    }

    /** Una forma de fabricar un fluido: la máquina y los pedidos que la alimentan. */
    private record Fuente(ItemStack maquina, List<Pedido> pedidos) {
    }

    private CaminoReceta() {
    }

    /**
     * Estado de la búsqueda: los pasos ya resueltos, lo ya hecho y lo que se está resolviendo
     * (corta los ciclos). Se copia para probar cada receta y se adopta la copia si sale bien.
     */
    private static final class Busqueda {
        final List<Paso> pasos = new ArrayList<>();
        final Set<String> hechos = new HashSet<>();
        final Set<String> enCurso = new HashSet<>();

        Busqueda copia() {
            Busqueda b = new Busqueda();
            b.pasos.addAll(pasos);
            b.hechos.addAll(hechos);
            b.enCurso.addAll(enCurso);
            return b;
        }

        void adoptar(Busqueda otra) {
            pasos.clear();
            pasos.addAll(otra.pasos);
            hechos.clear();
            hechos.addAll(otra.hechos);
            enCurso.clear();
            enCurso.addAll(otra.enCurso);
        }
    }

    /** Los pasos de la cadena completa de un objeto (cantidad 1). */
    static List<Paso> deObjeto(ItemStack meta) {
        Busqueda b = new Busqueda();
        // Quantity 1 starts at depth 0; each recipe level adds one until NIVEL_MAX.
        objeto(meta.copyWithCount(1), 1, b, 0);
        return b.pasos;
    }

    /** Los pasos de la cadena completa de un fluido (1 bloque). */
    static List<Paso> deFluido(Fluid meta) {
        Busqueda b = new Busqueda();
        // 1000 is one bucket of fluid, the amount the chain is computed for.
        fluido(new FluidStack(meta, 1000), b, 0);
        return b.pasos;
    }

    /** Cadena de un objeto; false si ninguna de sus recetas se puede resolver. */
    private static boolean objeto(ItemStack st, int cantidad, Busqueda b, int nivel) {
        String clave = "i:" + BuiltInRegistries.ITEM.getKey(st.getItem());
        // An item that is already resolved adds no second step; the first quantity found is the
        // one that stays in the chain.
        if (b.hechos.contains(clave))
            return true;
        // An item already in progress means a cycle: this branch fails and the caller tries
        // another recipe.
        if (b.enCurso.contains(clave))
            return false;
        boolean delMod = BuiltInRegistries.ITEM.getKey(st.getItem()).getNamespace().equals("celestech");
        // Items from other namespaces, or ones reached at depth NIVEL_MAX, are not broken down any
        // further and count as raw material.
        if (delMod && nivel < NIVEL_MAX) {
            List<RecipeHolder<?>> recetas = RecetasWiki.que(st.getItem());
            // The item is marked in progress before its inputs are resolved, so a recipe that
            // needs the item itself, directly or through a chain, fails here instead of recursing
            // forever.
            b.enCurso.add(clave);
            for (RecipeHolder<?> receta : recetas) {
                // Each recipe is tried on a copy of the state, so a recipe that fails halfway
                // leaves no stray steps or marks in b; only the first recipe that resolves
                // completely is adopted.
                Busqueda t = b.copia();
                if (!pedidos(pedidosDe(receta.value()), t, nivel + 1))
                    continue;
                // The step goes after those of its inputs, so the list stays in crafting order:
                // inputs first, product last.
                t.pasos.add(new Paso(st.copyWithCount(cantidad), FluidStack.EMPTY,
                        RecetasWiki.maquina(receta.value()), cantidad, false));
                t.hechos.add(clave);
                t.enCurso.remove(clave);
                b.adoptar(t);
                return true;
            }
            b.enCurso.remove(clave);
            // An item of the mod with recipes that all failed makes its caller fail; only one with
            // no recipes at all falls through to raw material.
            if (!recetas.isEmpty())
                return false;
        }
        b.pasos.add(new Paso(st.copyWithCount(cantidad), FluidStack.EMPTY, ItemStack.EMPTY, cantidad, true));
        b.hechos.add(clave);
        return true;
    }

    /** Resuelve todos los pedidos de una receta; false si alguno no se puede. */
    private static boolean pedidos(List<Pedido> l, Busqueda b, int nivel) {
        for (Pedido p : l) {
            boolean ok = p.fluido().isEmpty()
                    ? objeto(p.item(), p.item().getCount(), b, nivel)
                    : fluido(p.fluido(), b, nivel);
            if (!ok)
                return false;
        }
        return true;
    }

    /** Cadena de un fluido. */
    private static boolean fluido(FluidStack f, Busqueda b, int nivel) {
        String clave = "f:" + BuiltInRegistries.FLUID.getKey(f.getFluid());
        if (b.hechos.contains(clave))
            return true;
        if (b.enCurso.contains(clave))
            return false;

        // Derivado del ambiente: el aire sale de la toma de aire y el agua de la bomba de agua.
        ItemStack derivado = f.is(ModFluidos.AIRE.fuente().get()) ? new ItemStack(ModBloques.TOMA_AIRE.get())
                : f.getFluid().isSame(Fluids.WATER) ? new ItemStack(ModBloques.BOMBA_AGUA.get())
                : ItemStack.EMPTY;
        if (!derivado.isEmpty()) {
            b.pasos.add(new Paso(ItemStack.EMPTY, f.copy(), derivado, f.getAmount(), false));
            b.hechos.add(clave);
            return true;
        }

        List<Fuente> fuentes = fuentesDe(f.getFluid());
        // Unlike items, a fluid with sources that all fail makes the caller fail; one with no
        // sources, or at the depth limit, is raw material.
        if (nivel < NIVEL_MAX && !fuentes.isEmpty()) {
            b.enCurso.add(clave);
            for (Fuente fuente : fuentes) {
                Busqueda t = b.copia();
                if (!pedidos(fuente.pedidos(), t, nivel + 1))
                    continue;
                t.pasos.add(new Paso(ItemStack.EMPTY, f.copy(), fuente.maquina(), f.getAmount(), false));
                t.hechos.add(clave);
                t.enCurso.remove(clave);
                b.adoptar(t);
                return true;
            }
            b.enCurso.remove(clave);
            // The search moves on to the next source, or fails up the chain, when no source
            // resolves.
            return false;
        }
        b.pasos.add(new Paso(ItemStack.EMPTY, f.copy(), ItemStack.EMPTY, f.getAmount(), true));
        b.hechos.add(clave);
        return true;
    }

    /** Las máquinas que fabrican un fluido con su cadena de entrada: sus recetas y las criogénicas. */
    private static List<Fuente> fuentesDe(Fluid f) {
        List<Fuente> r = new ArrayList<>();
        // Cualquier RecetaMaquina cargada que tenga al fluido entre sus salidas cuenta como fuente.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            for (RecipeHolder<?> h : mc.level.getRecipeManager().getRecipes())
                if (h.value() instanceof RecetaMaquina rm
                        && rm.fluidosSalida().stream().anyMatch(fs -> fs.getFluid().isSame(f)))
                    r.add(new Fuente(RecetasWiki.maquina(rm), pedidosDe(rm)));
        }
        // Líquidos criogénicos: salen del criogenizador.
        for (RecetasGases.Licuado lic : RecetasGases.LICUADOS)
            if (lic.producto().get().isSame(f))
                r.add(new Fuente(new ItemStack(ModBloques.CRIOGENIZADOR.get()),
                        de(lic.vista().entradas())));
        // Gases separados: salen de la centrifugadora.
        for (RecetasGases.Separacion s : RecetasGases.SEPARACIONES)
            if (s.salidas().stream().anyMatch(sl -> sl.fluido().get().isSame(f)))
                r.add(new Fuente(new ItemStack(ModBloques.CENTRIFUGADORA.get()),
                        de(s.vista().entradas())));
        return r;
    }

    /** Convierte los fluidos de entrada de una receta criogénica/de gas en pedidos (ítem vacío). */
    private static List<Pedido> de(List<FluidStack> fluidos) {
        List<Pedido> r = new ArrayList<>();
        for (FluidStack s : fluidos)
            r.add(new Pedido(ItemStack.EMPTY, s));
        return r;
    }

    /**
     * Los pedidos de una receta: los de ítem agrupados por ítem sumando la cantidad, y después
     * los fluidos que pide.
     */
    private static List<Pedido> pedidosDe(Recipe<?> valor) {
        // The LinkedHashMap keeps the order in which the items first appear while their quantities
        // are added up.
        Map<String, Pedido> objetos = new LinkedHashMap<>();
        List<Pedido> fluidos = new ArrayList<>();
        if (valor instanceof RecetaMaquina rm) {
            for (SizedIngredient s : rm.entradas())
                sumar(objetos, elegir(s.getItems()), s.count());
            for (SizedFluidIngredient f : rm.fluidosEntrada())
                anadirFluido(fluidos, f);
        } else if (valor instanceof RecetaFabricador rf) {
            for (SizedIngredient s : rf.entradas())
                sumar(objetos, elegir(s.getItems()), s.count());
        } else if (valor instanceof RecetaFundicion rfu) {
            for (SizedIngredient s : rfu.entradas())
                sumar(objetos, elegir(s.getItems()), s.count());
        } else if (valor instanceof RecetaAstillero ra) {
            for (SizedIngredient s : ra.entradas())
                sumar(objetos, elegir(s.getItems()), s.count());
            for (SizedFluidIngredient f : ra.fluidos())
                anadirFluido(fluidos, f);
        } else
            for (Ingredient i : valor.getIngredients())
                sumar(objetos, elegir(i.getItems()), 1);
        List<Pedido> todo = new ArrayList<>(objetos.values());
        // Item requests come before fluids, so the item steps of a recipe are resolved first.
        todo.addAll(fluidos);
        return todo;
    }

    /** Un pedido de fluido con la primera opción del ingrediente. */
    private static void anadirFluido(List<Pedido> l, SizedFluidIngredient f) {
        FluidStack[] op = f.getFluids();
        // An ingredient with no fluid options adds no request and is left out of the chain.
        if (op.length > 0) l.add(new Pedido(ItemStack.EMPTY, op[0].copy()));
    }

    /** Suma cantidades por ítem; salta los vacíos. */
    private static void sumar(Map<String, Pedido> m, ItemStack st, int cant) {
        // An empty option, such as an ingredient with no items, adds no request.
        if (st.isEmpty()) return;
        String id = BuiltInRegistries.ITEM.getKey(st.getItem()).toString();
        Pedido previo = m.get(id);
        // Repeated counts add up: an item requested as 2 and then as 3 becomes a single request
        // for 5.
        int total = (previo == null ? 0 : previo.item().getCount()) + cant;
        m.put(id, new Pedido(st.copyWithCount(total), FluidStack.EMPTY));
    }

    /** El ítem de una opción a mostrar: el del mod si hay, si no el primero. */
    private static ItemStack elegir(ItemStack[] opciones) {
        // With several options, the one from the mod is preferred because it is the only one that
        // can be broken down further.
        for (ItemStack s : opciones)
            if (BuiltInRegistries.ITEM.getKey(s.getItem()).getNamespace().equals("celestech"))
                return s;
        // An empty array yields an empty stack, which sumar then skips.
        return opciones.length == 0 ? ItemStack.EMPTY : opciones[0];
    }
}

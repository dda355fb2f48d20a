package com.velnevex.celestech.cliente.guia;

import com.velnevex.celestech.cliente.guia.misiones.ArbolMisiones;
import com.velnevex.celestech.guia.CategoriaPlano;
import com.velnevex.celestech.guia.Plano;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * Orden y filtros del catálogo de la pestaña Planos. El tier se deduce del árbol
 * de misiones (el hito "formada:&lt;id&gt;" cuelga en la etapa donde se monta
 * cada máquina), no hace falta llevarlo a mano en ningún sitio.
 */
public final class CatalogoPlanos {

    private CatalogoPlanos() {
    }

    /** La etapa más baja del árbol donde cuelga el montaje de una máquina con el
        mismo controlador; si ninguna lo tiene, vale el tierMinimo del plano. */
    public static int tier(Plano plano) {
        // Builds the lowest stage for each controller block. Plans that share a controller all
        // take the earliest stage where any of them is formed.
        Map<Block, Integer> porControlador = new HashMap<>();
        for (ArbolMisiones.Nodo n : ArbolMisiones.nodos()) {
            // Only "formada:<id>" milestones count; unknown ids are ignored.
            if (n.hito() == null || !n.hito().startsWith("formada:")) continue;
            Plano p = Plano.porId(n.hito().substring("formada:".length()));
            if (p == null) continue;
            porControlador.merge(p.controlador(), n.tier(), Math::min);
        }
        Integer t = porControlador.get(plano.controlador());
        return t != null ? t : plano.tierMinimo();
    }

    /** Tier, y dentro de cada tier por categoría y nombre; el índice del enum
        desempata para que el orden sea total y estable de una apertura a otra. */
    public static List<Plano> ordenados() {
        Map<Plano, Integer> tiers = new HashMap<>();
        // Tiers are computed once per plan before sorting, because tier() walks the whole tree on
        // every call.
        for (Plano p : Plano.values()) tiers.put(p, tier(p));
        List<Plano> lista = new ArrayList<>(List.of(Plano.values()));
        lista.sort(Comparator.<Plano>comparingInt(tiers::get)
                .thenComparing(p -> CategoriaPlano.de(p).ordinal())
                .thenComparing(p -> p.nombre().getString())
                .thenComparingInt(Enum::ordinal));
        return lista;
    }

    /** Los del catálogo que casan con el tier elegido (0 = todos) y la categoría
        (null = todas), en el orden del catálogo. */
    public static List<Plano> filtrados(int tier, @Nullable CategoriaPlano categoria) {
        List<Plano> lista = new ArrayList<>();
        // Recomputes the full order and all tiers on every call.
        for (Plano p : ordenados()) {
            // Tier 0 means "all", so no real plan should be filtered by tier 0.
            if (tier != 0 && tier(p) != tier) continue;
            if (categoria != null && CategoriaPlano.de(p) != categoria) continue;
            lista.add(p);
        }
        return lista;
    }
}

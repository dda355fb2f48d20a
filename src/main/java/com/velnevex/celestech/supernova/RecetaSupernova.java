package com.velnevex.celestech.supernova;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** Una receta de la cámara de supernova, para mostrarla en las guías. */
public record RecetaSupernova(TipoAstro estrella, boolean conBobina) {

    /** Una receta por estrella, con y sin bobina; la hipergigante, solo sin bobina. */
    public static List<RecetaSupernova> todas() {
        List<RecetaSupernova> l = new ArrayList<>();
        for (TipoAstro a : new TipoAstro[]{TipoAstro.ESTRELLA_AZUL, TipoAstro.SUPERGIGANTE_ROJA,
            TipoAstro.HIPERGIGANTE}) {
            l.add(new RecetaSupernova(a, false));
            // Hypergiant gets no recipe with a coil.
            if (a != TipoAstro.HIPERGIGANTE) l.add(new RecetaSupernova(a, true));
        }
        return l;
    }

    /** Las celdas con la estrella, una por cada tier desde el de la estrella. */
    public List<ItemStack> celdasConEstrella() {
        List<ItemStack> l = new ArrayList<>();
        // Tiers run from 1 to CELDAS.size(), both inclusive; a star whose tier is above that gives
        // an empty list.
        for (int t = estrella.tier(); t <= ModItems.CELDAS.size(); t++) l.add(celda(t, estrella));
        return l;
    }

    /** Las celdas vacías, una por cada tier desde el que necesita la estrella. */
    public List<ItemStack> celdasVacias() {
        List<ItemStack> l = new ArrayList<>();
        for (int t = CamaraSupernovaBE.tierCeldaNecesario(estrella); t <= ModItems.CELDAS.size(); t++) {
            l.add(celda(t, null));
        }
        return l;
    }

    /**
     * Una celda por cada remanente posible, al tier que lo admite y que pide la estrella; su
     * probabilidad se añade a {@code probabilidades} en el mismo orden.
     */
    public List<ItemStack> celdasConRemanente(List<Float> probabilidades) {
        // The indices of p are taken in the order pulsar, magnetar, black hole; remnants with zero
        // probability are left out, and the probability list stays aligned with the cells.
        float[] p = CamaraSupernovaBE.probabilidades(estrella, conBobina);
        TipoAstro[] restos = {TipoAstro.PULSAR, TipoAstro.MAGNETAR, TipoAstro.AGUJERO_NEGRO_ESTELAR};
        List<ItemStack> l = new ArrayList<>();
        for (int i = 0; i < restos.length; i++) {
            if (p[i] <= 0f) continue;
            // The cell must admit both the remnant and the star, so the higher tier is used.
            l.add(celda(Math.max(restos[i].tier(), CamaraSupernovaBE.tierCeldaNecesario(estrella)), restos[i]));
            probabilidades.add(p[i]);
        }
        return l;
    }

    public List<ItemStack> resto() {
        return ProductosSupernova.lista(estrella, TipoAstro.PULSAR);
    }

    /** Gas que deja el resto, en mB. */
    public int gasMb() {
        return CamaraSupernovaBE.gasDelResto(estrella);
    }

    /** Energía que pide la estrella. */
    public long energia() {
        return CamaraSupernovaBE.energiaNecesaria(estrella);
    }

    /** Ticks totales: los de carga, a 50000 por tick, más las fases de duración fija. */
    public int ticks() {
        // Charging ticks rounded up, plus 64 + 200 + 30 + 64 = 358 fixed ticks; for 1,000,000 of
        // energy, 20 + 358 = 378.
        return (int) Math.ceil(energia() / 50000.0)
            + EstadoCamara.SELLANDO.duracion()
            + EstadoCamara.COLAPSO.duracion()
            + EstadoCamara.ESTALLIDO.duracion()
            + EstadoCamara.ABRIENDO.duracion();
    }

    /** Energía media por tick: energía ÷ ticks. */
    public int fePorTick() {
        // ticks() is always ≥ 358, so the division never divides by zero.
        return (int) Math.round((double) energia() / ticks());
    }

    /** Celda del tier dado (acotado a los que hay), con el astro si no es {@code null}. */
    private static ItemStack celda(int tier, TipoAstro astro) {
        ItemStack s = new ItemStack(
            ModItems.CELDAS.get(Math.max(1, Math.min(ModItems.CELDAS.size(), tier)) - 1).get());
        if (astro != null) s.set(ModComponentes.ASTRO.get(), astro);
        return s;
    }
}

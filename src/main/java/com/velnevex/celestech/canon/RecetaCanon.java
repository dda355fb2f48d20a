package com.velnevex.celestech.canon;

import com.velnevex.celestech.Configuracion;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.item.MateriaEstelarItem;
import com.velnevex.celestech.registro.ModItems;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * La receta de un disparo del cañón para un tipo de astro.
 */
public record RecetaCanon(TipoAstro astro) {

    /** Una receta por cada tipo de astro de tier 4 o menos. */
    public static List<RecetaCanon> todas() {
        // Targets of tier above 4 get no cannon recipe.
        return Arrays.stream(TipoAstro.values())
                .filter(tipo -> tipo.tier() <= 4)
                .map(RecetaCanon::new)
                .toList();
    }

    /** La materia estelar, con la cantidad mínima configurada para su tier. */
    public ItemStack materia() {
        // The amount comes from configuration for the astro's tier, so it changes with the config.
        return MateriaEstelarItem.de((Item) ModItems.MATERIA_ESTELAR.get(), astro,
                Configuracion.canonMateriaMinima(astro.tier()));
    }

    public int materiaMaxima() {
        // Upper limit of matter, also taken from configuration by tier.
        return Configuracion.canonMateriaMaxima(astro.tier());
    }

    /** La firma. */
    public ItemStack firma() {
        return CanonBE.firma(astro);
    }

    /** Lo que tarda el disparo, en ticks. */
    public int ticks() {
        // Time and consumption depend only on the tier, not on the specific astro.
        return CanonBE.ticksDeDisparo(astro.tier());
    }

    /** Lo que consume, en FE por tick. */
    public int fePorTick() {
        return CanonBE.consumoPorTick(astro.tier());
    }
}

/*
 * Lists the JEI "more information" entries for the mod. Each Ficha pairs a list of item stacks
 * with a translation key, and each FichaFluido pairs a fluid supplier with a key. Both carry an id
 * string. todas() and fluidos() build new immutable lists on each call. The registry .get() calls
 * run at that moment, not when the class loads.
 */
package com.velnevex.celestech.integracion;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModFluidos;
import com.velnevex.celestech.registro.ModItems;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.material.Fluid;

/** Fichas ÚNICAS de JEI ("Más información"): una por recurso, mena o noción del mod. */
public final class InfoVisores {

    /**
     * Only static lists are offered; no instances.
     */
    private InfoVisores() {}

    /** Una ficha: muestra estos objetos, explicados con esta clave de traducción. */
    public record Ficha(String id, List<ItemStack> objetos, String clave) {}

    /**
     * Turns each ItemLike into a one-item ItemStack, in argument order. The id and key are stored
     * unchanged.
     */
    private static Ficha ficha(String id, String clave, ItemLike... objetos) {
        // toList() returns an unmodifiable list, so a Ficha's objects can't be changed after
        // creation.
        return new Ficha(id, Arrays.stream(objetos).map(ItemStack::new).toList(), clave);
    }

    /** Ficha de fluido: muestra el fluido, explicado con esta clave de traducción. */
    public record FichaFluido(String id,
                              Supplier<Fluid> fluido,
                              String clave) {}

    /**
     * The fluid is wrapped in a Supplier, so the source fluid of GAS_ENRIQUECIDO is fetched only
     * when the supplier is called, not when the list is built.
     */
    public static List<FichaFluido> fluidos() {
        return List.of(new FichaFluido("gas_enriquecido",
                () -> ModFluidos.GAS_ENRIQUECIDO.fuente().get(),
                "jei.celestech.info.gas_enriquecido"));
    }

    /**
     * Eleven entries. The three ore entries each show the normal ore block, its deep variant and
     * the raw mineral item, so all three share one explanation.
     */
    public static List<Ficha> todas() {
        // List.of rejects null elements, so any .get() returning null would throw here instead of
        // giving an incomplete list.
        return List.of(
                ficha("mena_ilmenita", "jei.celestech.info.mena_ilmenita",
                        ModBloques.MENA_ILMENITA.get(), ModBloques.MENA_ILMENITA_PROFUNDA.get(),
                        ModItems.ILMENITA.get()),
                ficha("mena_pentlandita", "jei.celestech.info.mena_pentlandita",
                        ModBloques.MENA_PENTLANDITA.get(), ModBloques.MENA_PENTLANDITA_PROFUNDA.get(),
                        ModItems.PENTLANDITA.get()),
                ficha("mena_espodumena", "jei.celestech.info.mena_espodumena",
                        ModBloques.MENA_ESPODUMENA.get(), ModBloques.MENA_ESPODUMENA_PROFUNDA.get(),
                        ModItems.ESPODUMENA.get()),
                ficha("materia_oscura", "jei.celestech.info.materia_oscura", ModItems.MATERIA_OSCURA.get()),
                ficha("gravitones", "jei.celestech.info.gravitones", ModItems.GRAVITONES.get()),
                ficha("materia_exotica", "jei.celestech.info.materia_exotica", ModItems.MATERIA_EXOTICA.get()),
                ficha("materia_comprimida", "jei.celestech.info.materia_comprimida",
                        ModItems.MATERIA_COMPRIMIDA.get()),
                ficha("escoria", "jei.celestech.info.escoria", ModItems.ESCORIA_ESTELAR.get()),
                ficha("condrita", "jei.celestech.info.condrita", ModBloques.CONDRITA_CARBONACEA.get()),
                ficha("cristal_luz_estelar", "jei.celestech.info.cristal_luz_estelar",
                        ModBloques.CRISTAL_LUZ_ESTELAR.get()),
                // El cuásar no es un ítem: la ficha muestra su celda.
                new Ficha("cuasar",
                        List.of(VistasReceta.celda(
                                TipoAstro.CUASAR.tier(),
                                TipoAstro.CUASAR)),
                        "jei.celestech.info.cuasar")
        );
    }
}

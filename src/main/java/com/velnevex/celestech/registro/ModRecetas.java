/*
 * Registers the recipe types and serializers for the foundry, fabricator and shipyard, plus one
 * pair for each machine process. `maquina` registers a type and a serializer under the same id and
 * records the pair in `MAQUINAS`, so other code can iterate over every machine process. Everything
 * is queued during class initialisation, and `registrar` must attach both registers to the mod
 * bus.
 */
package com.velnevex.celestech.registro;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.astillero.RecetaAstillero;
import com.velnevex.celestech.fabricador.RecetaFabricador;
import com.velnevex.celestech.fundicion.RecetaFundicion;
import com.velnevex.celestech.maquina.RecetaMaquina;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Tipos y serializadores de receta.
 */
public final class ModRecetas {

    /**
     * Private constructor: the class is a static holder.
     */
    private ModRecetas() {}

    /**
     * Both registers must be declared before any constant that registers into them, because of
     * textual static-initialisation order.
     */
    public static final DeferredRegister<RecipeType<?>> TIPOS =
            DeferredRegister.create(Registries.RECIPE_TYPE, "celestech");
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZADORES =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "celestech");

    /**
     * Each fixed recipe kind registers its type and serializer under the same path, for example
     * "fundicion".
     */
    public static final Supplier<RecipeType<RecetaFundicion>> FUNDICION = TIPOS.register("fundicion",
            () -> RecipeType.simple(CelesTech.id("fundicion")));

    public static final Supplier<RecipeSerializer<RecetaFundicion>> FUNDICION_SERIALIZADOR =
            SERIALIZADORES.register("fundicion", RecetaFundicion.Serializador::new);

    public static final Supplier<RecipeType<RecetaFabricador>> FABRICADOR = TIPOS.register("fabricador",
            () -> RecipeType.simple(CelesTech.id("fabricador")));

    public static final Supplier<RecipeSerializer<RecetaFabricador>> FABRICADOR_SERIALIZADOR =
            SERIALIZADORES.register("fabricador", RecetaFabricador.Serializador::new);

    public static final Supplier<RecipeType<RecetaAstillero>> ASTILLERO = TIPOS.register("astillero",
            () -> RecipeType.simple(CelesTech.id("astillero")));

    public static final Supplier<RecipeSerializer<RecetaAstillero>> ASTILLERO_SERIALIZADOR =
            SERIALIZADORES.register("astillero", RecetaAstillero.Serializador::new);

    /**
     * Tipo de receta de máquina: tipo y serializador propios por cada proceso.
     */
    public record TipoMaquina(String id,
            Supplier<RecipeType<RecetaMaquina>> tipo,
            Supplier<RecipeSerializer<RecetaMaquina>> serializador) {
    }

    /**
     * Filled by `maquina` during static initialisation, in declaration order. It must be declared
     * above the machine constants, or `add` would hit a null list.
     */
    public static final List<TipoMaquina> MAQUINAS = new ArrayList<>();

    /**
     * Each of these ids becomes both a recipe type id and a serializer id under the mod's
     * namespace.
     */
    public static final TipoMaquina TRITURADOR = maquina("resonant_pulverizer");
    public static final TipoMaquina HORNO_ARCO = maquina("plasma_arc_furnace");
    public static final TipoMaquina ELECTROLIZADOR = maquina("pem_electrolyzer");
    public static final TipoMaquina COMPRESOR = maquina("magnetic_rolling_mill");
    public static final TipoMaquina CONDENSADOR = maquina("condensador");

    public static final TipoMaquina MESA_IMPLANTES = maquina("implant_table");

    /**
     * The warning suppression covers the generic array creation below.
     */
    @SuppressWarnings("unchecked")
    private static TipoMaquina maquina(String id) {
        DeferredHolder<RecipeType<?>, RecipeType<RecetaMaquina>> tipo = TIPOS.register(id,
                () -> RecipeType.simple(CelesTech.id(id)));
        // El serializador recibe su propio holder, que solo existe después de registrarlo.
        Supplier<RecipeSerializer<RecetaMaquina>>[] propio = new Supplier[1];
        DeferredHolder<RecipeSerializer<?>, RecipeSerializer<RecetaMaquina>> serializador = SERIALIZADORES.register(id,
                () -> new RecetaMaquina.Serializador(tipo, propio[0]));
        // This is safe to assign here because the supplier passed to `register` runs later, at the
        // registry event, when `propio[0]` is already set.
        propio[0] = serializador;
        TipoMaquina tipoMaquina = new TipoMaquina(id, tipo, serializador);
        // Appending here is the only way entries reach `MAQUINAS`; there is one entry per call.
        MAQUINAS.add(tipoMaquina);
        return tipoMaquina;
    }

    /**
     * Attaches types and serializers to the bus, so both exist once the registry events have run.
     */
    public static void registrar(IEventBus bus) {
        TIPOS.register(bus);
        SERIALIZADORES.register(bus);
    }
}

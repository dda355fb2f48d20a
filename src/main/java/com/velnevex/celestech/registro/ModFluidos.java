package com.velnevex.celestech.registro;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Fluidos y gases del mod: tipo, fuente y flujo de cada uno. */
public final class ModFluidos {

    public static final DeferredRegister<FluidType> TIPOS =
            DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, "celestech");
    public static final DeferredRegister<Fluid> FLUIDOS =
            DeferredRegister.create(Registries.FLUID, "celestech");

    /**
     * Groups one fluid's three holders with its id, colour and gas flag; the holders resolve only
     * after registration.
     */
    public record Fluido(String id, int color, boolean gas,
                         DeferredHolder<FluidType, FluidType> tipo,
                         DeferredHolder<Fluid, BaseFlowingFluid.Source> fuente,
                         DeferredHolder<Fluid, BaseFlowingFluid.Flowing> flujo) {
    }

    public static final List<Fluido> TODOS = new ArrayList<>();

    public static final Fluido HIDROGENO = fluido("hydrogen", 0xFFE8F4FF, true, 300);
    public static final Fluido OXIGENO = fluido("oxygen", 0xFF7FD0FF, true, 300);
    public static final Fluido HELIO = fluido("helium", 0xFFFFE38A, true, 300);
    public static final Fluido DEUTERIO = fluido("deuterium", 0xFFB0C4FF, true, 300);
    public static final Fluido HELIO_LIQUIDO = fluido("liquid_helium", 0xFF7FF0FF, false, 4);
    public static final Fluido HIDROGENO_LIQUIDO = fluido("liquid_hydrogen", 0xFF9FD0FF, false, 20);
    public static final Fluido OXIGENO_LIQUIDO = fluido("liquid_oxygen", 0xFF4D9CFF, false, 90);
    public static final Fluido PLASMA_ESTELAR = fluido("stellar_plasma", 0xFFFF5AD8, true, 10000);
    public static final Fluido GAS_NEBULOSA = fluido("nebula_gas", 0xFF3FD8E8, true, 40);
    public static final Fluido GAS_ENRIQUECIDO = fluido("enriched_gas", 0xFFFF9A5A, true, 60);
    public static final Fluido AIRE = fluido("air", 0xFFCFE3EA, true, 290);
    public static final Fluido NITROGENO = fluido("nitrogen", 0xFF8F9DFF, true, 300);
    public static final Fluido ARGON = fluido("argon", 0xFFB57CFF, true, 300);
    public static final Fluido NITROGENO_LIQUIDO = fluido("liquid_nitrogen", 0xFF6A86E0, false, 77);

    private ModFluidos() {
    }

    /**
     * Gases get density -1000 and viscosity 200, liquids 125 and 1000; temperatura goes straight
     * into the type, and only the id stellar_plasma gets light level 15.
     */
    private static Fluido fluido(String id, int color, boolean gas, int temperatura) {
        var tipo = TIPOS.register(id, () -> new FluidType(FluidType.Properties.create()
                .descriptionId("fluid.celestech." + id)
                .density(gas ? -1000 : 125)
                .viscosity(gas ? 200 : 1000)
                .temperature(temperatura)
                .lightLevel(id.equals("stellar_plasma") ? 15 : 0)));

        // Las propiedades se rellenan tras registrar fuente y flujo, que se refieren entre sí
        final BaseFlowingFluid.Properties[] props = new BaseFlowingFluid.Properties[1];
        // These suppliers read props[0] only when the register creates the fluids, after this
        // method has filled it. Each id yields two fluid names, e.g. helium and helium_flowing, so
        // an id must not repeat or equal another id plus _flowing.
        var fuente = FLUIDOS.register(id, () -> new BaseFlowingFluid.Source(props[0]));
        var flujo = FLUIDOS.register(id + "_flowing", () -> new BaseFlowingFluid.Flowing(props[0]));
        props[0] = new BaseFlowingFluid.Properties(tipo, fuente, flujo);

        var f = new Fluido(id, color, gas, tipo, fuente, flujo);
        TODOS.add(f);
        return f;
    }

    public static void registrar(IEventBus bus) {
        TIPOS.register(bus);
        FLUIDOS.register(bus);
    }
}

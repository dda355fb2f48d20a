package com.velnevex.celestech.misiones;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registra los disparadores de logros propios de las misiones.
 */
public final class ModMisiones {
    /**
     * The triggers are created only when registrar attaches this register to the mod bus.
     */
    private static final DeferredRegister<CriterionTrigger<?>> DISPARADORES =
            DeferredRegister.create(Registries.TRIGGER_TYPE, "celestech");

    /** El disparador de hitos: se da a mano (ver {@link Hitos}). */
    public static final DeferredHolder<CriterionTrigger<?>, CriterioHito> HITO =
            DISPARADORES.register("hito", CriterioHito::new);

    private ModMisiones() {
    }

    public static void registrar(IEventBus bus) {
        DISPARADORES.register(bus);
    }
}

package com.velnevex.celestech.integracion.create;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.neoforged.fml.ModList;

/**
 * Puerta de integración con Create. No toca tipos de Create: solo comprueba la
 * presencia del mod.
 */
public final class PuertaCreate {

    /** Id de mod de Create. */
    public static final String ID = "create";

    /**
     * El item del transductor (cuando Create está presente).
     * Se asigna en {@code IntegracionCreate.registrar}.
     */
    public static volatile Supplier<? extends Item> transductor;

    /**
     * Static holder only; never instantiated.
     */
    private PuertaCreate() {}

    /** {@code true} si Create está presente y se puede activar su integración. */
    public static boolean activa() {
        // ModList.get() is checked for null so a call made before mod loading has set it up
        // returns false instead of throwing.
        return ModList.get() != null && ModList.get().isLoaded(ID);
    }
}

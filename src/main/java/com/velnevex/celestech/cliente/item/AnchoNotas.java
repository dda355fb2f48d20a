package com.velnevex.celestech.cliente.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;

/**
 * Ancho de las notas de los objetos de la mod, en un solo sitio.
 *
 * <p>Se fija una sola vez, cuando el juego junta las notas
 * ({@link RenderTooltipEvent.GatherComponents}), y vale para todos los objetos
 * de la mod.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class AnchoNotas {

    private AnchoNotas() {
    }

    /** El ancho de las notas grandes, el mismo en toda la mod. */
    public static final int ANCHO = 190;

    /**
     * Limita el ancho de las notas solo de los objetos de la mod.
     *
     * <p>Las notas de los demás objetos se quedan como estaban.
     */
    @SubscribeEvent
    static void alReunir(RenderTooltipEvent.GatherComponents e) {
        if (e.getItemStack().isEmpty()) {
            return;
        }
        // Only items whose registry key has the "celestech" namespace are touched; tooltips of
        // vanilla items and other mods keep the width they already had.
        if (!"celestech".equals(BuiltInRegistries.ITEM.getKey(e.getItemStack().getItem()).getNamespace())) {
            return;
        }
        // Un ancho menor ya puesto se respeta.
        if (e.getMaxWidth() <= 0 || e.getMaxWidth() > ANCHO) {
            // A max width of zero or less counts as "no limit set", so it is replaced; for example
            // 0 or 300 becomes 190, while 150 stays.
            e.setMaxWidth(ANCHO);
        }
    }
}

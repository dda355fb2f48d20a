package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.CelesTech;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Solo para pruebas: coloca la ventana del juego donde indique la propiedad
 * {@code celestech.ventana} (por ejemplo {@code 1200,0}), una sola vez, en el primer tick del cliente.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class VentanaDev {
    /**
     * Read once at class load, so changing the property later has no effect; null means the window
     * is never moved.
     */
    private static final String POSICION = System.getProperty("celestech.ventana");
    private static boolean hecho;

    private VentanaDev() {}

    @SubscribeEvent
    static void tick(ClientTickEvent.Post e) {
        if (hecho || POSICION == null) {
            return;
        }
        // Set before trying, so a bad value is logged once and never retried every tick.
        hecho = true;
        try {
            // Expects "x,y"; a missing comma throws ArrayIndexOutOfBounds and a non-number throws
            // NumberFormatException, both caught below.
            String[] p = POSICION.split(",");
            long ventana = Minecraft.getInstance().getWindow().getWindow();
            GLFW.glfwSetWindowPos(ventana, Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()));
        } catch (RuntimeException ex) {
            CelesTech.LOGGER.warn("No se pudo colocar la ventana en {}", POSICION, ex);
        }
    }
}

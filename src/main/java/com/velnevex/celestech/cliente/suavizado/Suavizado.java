package com.velnevex.celestech.cliente.suavizado;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.ConfiguracionCliente;
import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.google.gson.JsonSyntaxException;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;

/** Suavizado de bordes propio, activable con una tecla o desde la configuración.
 *  Se ejecuta sobre la imagen ya compuesta, al final del render del nivel.
 *  Con un pack de shaders activo cede al pack.
 *
 *  Fallo de carga: una vez marcado, se mantiene APAGADO hasta recargar los recursos. */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class Suavizado {

    /**
     * Post chain definition loaded lazily on the first frame that needs it, not at class load.
     */
    private static final ResourceLocation CADENA = CelesTech.id("shaders/post/suavizado.json");

    /** Tecla del suavizado; sin asignar por defecto. */
    public static final KeyMapping TECLA = new KeyMapping("key.celestech.suavizado",
            InputConstants.UNKNOWN.getValue(), "key.categories.celestech");

    /** Plano cercano de la proyección del juego. */
    private static final float PLANO_CERCA = 0.05f;

    /**
     * Null while off, before the first load, after a load failure or after a resource reload;
     * rebuilt in dibujar.
     */
    private static @Nullable PostChain cadena;
    /**
     * Size the chain was last resized to; -1 means no chain has been sized yet.
     */
    private static int ancho = -1;
    private static int alto = -1;

    // La cadena no se pudo cargar: no se reintenta hasta recargar los recursos.
    private static boolean fallo;

    /** Fuerza el estado del suavizado por encima de la configuración; {@code null} usa la configuración. */
    public static @Nullable Boolean forzar;

    /**
     * Static holder for event handlers only; never instantiated.
     */
    private Suavizado() {}

    // --- Tecla y recursos --------------------------------------------------------------------

    @SubscribeEvent
    static void teclas(RegisterKeyMappingsEvent e) {
        e.register(TECLA);
    }

    // Al recargar recursos se cierra la cadena y se olvida el fallo, para volver a intentar la carga.
    @SubscribeEvent
    static void recursos(RegisterClientReloadListenersEvent e) {
        // Runs on every resource reload: the old chain may point at stale resources, and clearing
        // fallo gives a failed load one more try.
        e.registerReloadListener((ResourceManagerReloadListener) m -> {
            cerrar();
            fallo = false;
        });
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // Drains every click queued since the last tick, so two presses in one tick toggle twice
        // and end where they started.
        while (TECLA.consumeClick()) {
            // Si hay pack activo, encender el toggle propio no arranca nada: el pack manda.
            // Se guarda igual, pero el aviso cuenta la verdad.
            boolean ahora = !ConfiguracionCliente.suavizadoActivo();
            // The toggle is stored even when a shader pack is active, so it takes effect once the
            // pack is turned off.
            ConfiguracionCliente.fijarSuavizadoActivo(ahora);
            if (mc.player != null) {
                mc.player.displayClientMessage(Component.translatable(CompatShaders.packActivo()
                        ? "mensaje.celestech.suavizado.shaders"
                        : ahora ? "mensaje.celestech.suavizado.on" : "mensaje.celestech.suavizado.off"), true);
            }
        }
    }

    /**
     * An explicit forzar value wins over the saved setting, in both directions.
     */
    private static boolean encendido() {
        return forzar != null ? forzar : ConfiguracionCliente.suavizadoActivo();
    }

    @SubscribeEvent
    static void dibujar(RenderLevelStageEvent e) {
        // Only the AFTER_LEVEL stage is used, so the pass runs once per frame on the finished
        // level image.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;

        // Apagado, con un pack de shaders activo o durante la pasada de sombras no se dibuja;
        // la cadena solo se libera si el suavizado está apagado.
        if (!encendido() || CompatShaders.packActivo() || CompatShaders.pasadaSombras()) {
            // With a pack active or during the shadow pass the chain is kept alive so it can
            // resume without reloading; it is only freed when the effect is off.
            if (cadena != null && !encendido()) cerrar();
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        RenderTarget principal = mc.getMainRenderTarget();

        if (cadena == null) {
            // After a failed load nothing is retried until a resource reload clears fallo, which
            // avoids one exception and one log line per frame.
            if (fallo) return;
            try {
                cadena = new PostChain(mc.getTextureManager(), mc.getResourceManager(), principal, CADENA);
                // A freshly built chain is sized to the current main target so its internal
                // buffers match the screen.
                cadena.resize(principal.width, principal.height);
                ancho = principal.width;
                alto = principal.height;
            } catch (IOException | JsonSyntaxException ex) {
                // Si el json del suavizado no resuelve, se apaga aquí con aviso en el log,
                // una sola vez, hasta que se recarguen los recursos. Propagar la excepción
                // fallaría en cada frame.
                fallo = true;
                CelesTech.LOGGER.warn("No se pudo cargar el suavizado de bordes; queda apagado hasta recargar los recursos", ex);
                return;
            }
        } else if (principal.width != ancho || principal.height != alto) {
            cadena.resize(principal.width, principal.height);
            ancho = principal.width;
            alto = principal.height;
        }

        cadena.setUniform("Intensidad", ConfiguracionCliente.suavizadoIntensidad());
        cadena.setUniform("UmbralProfundidad", ConfiguracionCliente.suavizadoUmbral());
        // Near and far planes let the shader turn raw depth into linear distance for the depth
        // threshold.
        cadena.setUniform("PlanoCerca", PLANO_CERCA);
        cadena.setUniform("PlanoLejos", mc.gameRenderer.getDepthFar());
        cadena.setUniform("Nitidez", ConfiguracionCliente.suavizadoNitidez());

        // Sin mezcla ni profundidad durante el pase; después se vuelve a escribir en el principal.
        RenderSystem.disableBlend();
        // With blending or depth testing left on, the full-screen pass would be mixed with or
        // clipped by the existing image.
        RenderSystem.disableDepthTest();
        RenderSystem.resetTextureMatrix();
        // The chain leaves its own target bound, so the main target is rebound for writing and
        // depth testing restored for whatever draws next.
        cadena.process(0f);
        principal.bindWrite(true);
        RenderSystem.enableDepthTest();
    }

    /**
     * Idempotent: safe to call with no chain loaded.
     */
    private static void cerrar() {
        if (cadena != null) {
            cadena.close();
            cadena = null;
        }
    }
}

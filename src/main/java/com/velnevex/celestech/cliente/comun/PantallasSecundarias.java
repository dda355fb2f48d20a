package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.cliente.cinematica.EstadoRodaje;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.seguridad.PermisoSeguridad;
import com.velnevex.celestech.seguridad.SeguridadRed;
import com.velnevex.celestech.util.RelojAnimacion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Las pantallas secundarias de un {@link ControladorBE}: un lienzo en la cara
 * dada por {@code min}/{@code max}, con el contenido que le pase
 * {@link ContenidoMonitor}.
 */
public final class PantallasSecundarias {

    private PantallasSecundarias() {
    }

    /** Un píxel del lienzo, en bloques. */
    private static final float U = 0.010416667F;
    /** Hasta dónde se enciende, y el tramo de fundido final. */
    private static final double DISTANCIA = 24.0;
    private static final double FUNDIDO = 6.0;

    /**
     * Pinta el fondo y, si el jugador tiene permiso, el contenido; si no, un
     * "--".
     */
    static <T extends ControladorBE> void dibujar(T maquina, Matrix4f pose,
                                                  Vector3f min, Vector3f max, MultiBufferSource buffers, float partialTick,
                                                  ContenidoMonitor<T> contenido) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // The pose has the camera at the origin, so the length of the transformed centre is the
        // distance from the viewer.
        Vector3f centro = pose.transformPosition(new Vector3f(
                (min.x + max.x) / 2F, (min.y + max.y) / 2F, (min.z + max.z) / 2F));
        double distancia = centro.length();
        /* En modo rodaje se dibuja siempre, a cualquier distancia. */
        boolean rodaje = EstadoRodaje.calidadMaxima();
        if (distancia > DISTANCIA && !rodaje) {
            return; /* demasiado lejos */
        }
        float t = RelojAnimacion.segundos(mc.level.getGameTime(), partialTick);
        /* Matriz y lienzo en píxeles: el origen en la esquina max, un poco por
         * delante de la cara min.z, y los ejes invertidos. */
        Matrix4f m = new Matrix4f(pose)
                .translate(max.x, max.y, min.z - 0.006F)
                .scale(-U, -U, -U);
        LienzoMonitor l = new LienzoMonitor(m, buffers, mc.font,
                (max.x - min.x) / U, (max.y - min.y) / U);
        // Full strength up to 18 blocks, then it fades: at 21 blocks the strength is 0.5, and at
        // 24 it is 0.
        l.fuerza = rodaje ? 1F : (float) Mth.clamp((DISTANCIA - distancia) / FUNDIDO, 0.0, 1.0);
        /* El fondo del lienzo, de punta a punta. */
        l.velo(0, 0, l.ancho, l.alto, 0xFC04060A);
        // With no player, the content is drawn without a permission check.
        if (mc.player != null
                && !SeguridadRed.tienePermiso(mc.player, maquina, PermisoSeguridad.VER_MONITOR)) {
            l.textoCentro("--", l.ancho / 2F, l.alto / 2F - 4, 0.8F, 0xFF7D8590);
        } else {
            // The 0F is passed to the content as is.
            contenido.dibujar(l, maquina, 0F, t);
        }
        /* Las escuadras de las esquinas, encima del fondo y del contenido. */
        if (contenido.conEscuadras()) {
            l.esquinas(1, 1, l.ancho - 1, l.alto - 1, 5F, 0x70FF8A1F);
        }
        // Must be called after all drawing is done, corners included.
        l.terminar();
    }
}

package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.meteorito.AntenaRastreoMenu;
import com.velnevex.celestech.meteorito.GestorLluviaMeteoritos;
import com.velnevex.celestech.meteorito.TrayectoriaBolido;
import com.velnevex.celestech.util.RelojAnimacion;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Datos y estados de la UI de Antenas: las traducciones de pantalla, el reloj
 * sincronizado y el error de posición según el progreso del escaneo, que alimenta
 * los rótulos posibles (sin solución / estimado / exacto).
 */
final class AntenaDatosCliente {

    private AntenaDatosCliente() {
    }

    /** Traducción con las claves de la pantalla de la antena de rastreo. */
    static String tr(String clave, Object... args) {
        return Component.translatable("pantalla.celestech.antena_rastreo." + clave, args).getString();
    }

    /** Tick de vuelo sincronizado desde el GameTime del nivel del cliente. */
    static float tick(float pt) {
        Minecraft mc = Minecraft.getInstance();
        // With no client level loaded the clock stays at 0.
        return mc.level == null ? 0f : RelojAnimacion.desde(mc.level.getGameTime(),
                GestorLluviaMeteoritos.inicioCliente(), pt);
    }

    static TrayectoriaBolido elegido(AntenaRastreoMenu menu) {
        // A negative target means no bolide is chosen, and the result is null.
        return menu.objetivo() < 0 ? null : GestorLluviaMeteoritos.bolidoCliente(menu.objetivo());
    }

    /** Progreso de escaneo de un bólido; el objetivo actual usa el progreso del menú. */
    static float escaneado(AntenaRastreoMenu menu, int id) {
        // The menu reports progress as 0-1000 and it is scaled to 0-1; any bolide that is not the
        // current target is read from the antenna instead.
        return id == menu.objetivo() ? menu.progreso() / 1000f : menu.antena.progreso(id);
    }

    static boolean tierBajo(AntenaRastreoMenu menu, TrayectoriaBolido b) {
        return b.tipo().tierMinimo() > menu.antena.getTier();
    }

    /**
     * Se puede fijar con lluvia, cartucho, escaneo completo, tier suficiente y el bólido
     * en órbita a 5° o más de elevación.
     */
    static boolean puedeFijar(AntenaRastreoMenu menu) {
        TrayectoriaBolido b = elegido(menu);
        if (b == null || !menu.tieneLluvia() || !menu.tieneCartucho()
                || menu.progreso() < 1000 || tierBajo(menu, b)) {
            return false;
        }
        float t = tick(0f);
        // Locking requires 5° of elevation, while enOrbitaAhora counts anything above 0°.
        return b.enOrbita(t) && b.elevacion(t) >= 5f;
    }

    /** Bólidos que cruzan el cielo AHORA mismo. */
    static int enOrbitaAhora(float t) {
        int n = 0;
        for (TrayectoriaBolido b : GestorLluviaMeteoritos.calendarioCliente()) {
            if (b.enOrbita(t) && b.elevacion(t) > 0f) {
                n++;
            }
        }
        return n;
    }

    /** Rojo si hay un motivo de bloqueo, verde si no. */
    static int colorSenal(AntenaRastreoMenu menu) {
        return menu.motivo() != 0 ? 0xFFE05252 : 0xFF58D68D;
    }

    /** Ticks hasta la caída del designado más cercano aún por caer; -1 si no hay. */
    static float proximaCaida(AntenaRastreoMenu menu, float t) {
        float mejor = -1f;
        if (!menu.tieneLluvia()) {
            return -1f;
        }
        for (TrayectoriaBolido b : GestorLluviaMeteoritos.calendarioCliente()) {
            // Only designated bolides whose fall is still pending count, and the closest one is
            // kept; a fall landing exactly on t yields 0.
            if (b.designado() && b.caida() >= t && (mejor < 0f || b.caida() - t < mejor)) {
                mejor = b.caida() - t;
            }
        }
        return mejor;
    }

    /**
     * Sitio de impacto según el progreso: sin solución por debajo de 0.5; estimado con un
     * error que baja de 120 a 25 hasta 0.8 y de 25 a 0 hasta 1; exacto con el escaneo
     * completo.
     */
    static String sitio(AntenaRastreoMenu menu, TrayectoriaBolido b, float prog, float t) {
        if (prog < 0.5f) {
            return tr("sin_solucion");
        }
        float elevacion = b.elevacion(t);
        Vec3 d = b.direccion(t);
        Vec3 rumbo = new Vec3(d.x, 0, d.z).normalize();
        int distancia = TrayectoriaBolido.distanciaPara(elevacion);
        // The error is continuous: 120 at 0.5, 25 at 0.8 and 0 at 1. For example prog=0.65 gives
        // 120-95*0.5=72.5.
        float error = prog >= 1f ? 0f
                : prog >= 0.8f ? 25f * (1f - prog) / 0.2f       // 25 → 0
                : 120f - 95f * (prog - 0.5f) / 0.3f;            // 120 → 25
        BlockPos p = menu.posicionMaquina();
        // La dirección de la desviación depende del id del bólido.
        double desvio = b.id() * 2.399;
        int ex = (int) Math.round(p.getX() + rumbo.x * distancia + Math.cos(desvio) * error * 0.8);
        int ez = (int) Math.round(p.getZ() + rumbo.z * distancia + Math.sin(desvio) * error * 0.8);
        return prog >= 1f ? tr("sitio_exacto", ex, ez)
                : tr("sitio_estimado", ex, ez, Math.round(error));
    }

    /** Tiempo hasta el inicio del próximo bólido desde el tick {@code t}; vacío si no hay. */
    static String proximo(float t) {
        float mejor = Float.MAX_VALUE;
        for (TrayectoriaBolido b : GestorLluviaMeteoritos.calendarioCliente()) {
            float falta = b.inicio() - t;
            if (falta > 0f && falta < mejor) {
                mejor = falta;
            }
        }
        if (mejor == Float.MAX_VALUE) {
            return "";
        }
        // Ticks are converted to seconds at 20 per second; 2500 ticks gives 125 s, shown as
        // "2:05".
        int s = Math.round(mejor / 20f);
        return tr("proximo", s / 60, String.format("%02d", s % 60));
    }

    /** {@code {estado, segunda línea, color RRGGBB}} de la pestaña Escaneo. */
    static String[] estado(AntenaRastreoMenu menu, TrayectoriaBolido b, float prog, float t) {
        if (!menu.tieneLluvia()) {
            return new String[]{tr("est_sin_lluvia"), "", "8A919B"};
        }
        if (b == null) {
            int n = enOrbitaAhora(t);
            if (n > 0) {
                return new String[]{tr("est_elige"), tr("est_hay", n), "FFD27A"};
            }
            return new String[]{tr("est_sin_bolidos"), proximo(t), "8A919B"};
        }
        // Once the scan is complete the blocking reason is not consulted, so a finished scan never
        // reports lack of sky or horizon.
        if (prog >= 1f) {                                  // escaneo completo
            if (tierBajo(menu, b)) {
                return new String[]{tr("est_tier"),
                    tr("est_tier2", b.tipo().tierMinimo(), menu.antena.getTier()), "FF6A5A"};
            }
            if (!puedeFijar(menu) && b.enOrbita(t) && b.elevacion(t) >= 5f
                    && !menu.tieneCartucho()) {
                return new String[]{tr("est_falta_cartucho"), sitio(menu, b, prog, t), "FF6A5A"};
            }
            return new String[]{tr("est_lista"), sitio(menu, b, prog, t), "8FE3A8"};
        }
        if (menu.motivo() == 1) {
            return new String[]{tr("est_sin_cielo"), tr("est_sin_cielo2"), "FF6A5A"};
        }
        if (menu.motivo() == 2) {
            return new String[]{tr("est_horizonte"), tr("est_horizonte2"), "FF9A5A"};
        }
        Minecraft mc = Minecraft.getInstance();
        BlockPos arriba = menu.posicionMaquina().above();
        boolean llueve = mc.level != null && mc.level.isRainingAt(arriba);
        float avance = menu.calidad() / 400f;              // prog por tick
        // Seconds remaining = (1-prog)/progress-per-tick/20; with quality 0 the progress is zero
        // and 0 is used to avoid dividing by it.
        int quedan = avance > 1e-6f ? Math.round((1f - prog) / avance / 20f) : 0;
        float hastaSalir = Math.max(0f, b.inicio() + b.vuelo() - t) / 20f;
        // While it rains at the block above the machine, the rain or storm message displaces the
        // estimated site.
        String segunda = llueve
                ? tr(mc.level.isThundering() ? "est_tormenta" : "est_lluvia")
                : sitio(menu, b, prog, t);         // la posición estimada viaja a la 2ª línea
        // If the remaining scan lasts longer than the bolide's time left in the sky, it is
        // reported in red that it will not make it.
        if (quedan > hastaSalir) {                         // el escaneo no termina antes de que salga
            return new String[]{tr("est_no_llega"), segunda, "FF6A5A"};
        }
        return new String[]{tr("est_escaneando", quedan / 60, String.format("%02d", quedan % 60)),
            segunda, "FFFFFF"};
    }

    // ── Barra inferior ──────────────────────────────────────────────────────────

    static int colorEstadoBarra(AntenaRastreoMenu menu, TrayectoriaBolido b) {
        if (!menu.tieneLluvia()) {
            return 0xFF7B8796;            // gris tenue
        }
        if (b == null) {
            return enOrbitaAhora(tick(0f)) > 0 ? 0xFFF5A642 : 0xFF7B8796;
        }
        if (menu.motivo() != 0) {
            return 0xFFE05252;            // rojo cálido
        }
        // With a complete scan, red is used only for insufficient tier, matching estado.
        if (menu.progreso() >= 1000) {
            return tierBajo(menu, b) ? 0xFFE05252 : 0xFF58D68D;
        }
        return 0xFFF5A642;                // ámbar
    }

    /** Texto de estado bajo la barra. */
    static String textoEstadoBarra(AntenaRastreoMenu menu, TrayectoriaBolido b) {
        // Misma fuente que la pestaña Escaneo.
        String[] est = estado(menu, b, menu.progreso() / 1000f, tick(0f));
        return est[0];
    }
}

/*
 * Draws the pad's monitor screen onto a LienzoMonitor. dibujar picks a title, title color and
 * detail line from the pad's state, then lays them out with the target body's name at top right.
 * It finishes with three fill bars along the bottom (hydrogen, oxygen, energy) and a no-cold
 * warning when p.sinFrio() holds. barra draws each bar with its label on the left and a rounded
 * percentage on the right.
 */
package com.velnevex.celestech.cliente.plataforma;

import com.velnevex.celestech.cliente.comun.ContenidoMonitor;
import com.velnevex.celestech.cliente.comun.LienzoMonitor;
import com.velnevex.celestech.espacio.CuerpoMenor;
import com.velnevex.celestech.plataforma.FaseMontaje;
import com.velnevex.celestech.plataforma.PlataformaBE;

import java.util.Locale;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Pantalla «plataforma»: estados, cuenta atrás, tiempo en vuelo y barras de
 * tanques.
 */
public final class MonitorPlataforma implements ContenidoMonitor<PlataformaBE> {

    private static final int VERDE = 0xFF8FE3A8;
    private static final int ROJO = 0xFFFF6A5A;
    private static final int CIAN = 0xFF7FD6FF;

    @Override
    public void dibujar(
            LienzoMonitor l, PlataformaBE p, float yTexto, float tIcon) {
        PlataformaBE.Estado estado = p.estado();
        @Nullable
        CuerpoMenor cuerpo = p.cuerpo();
        float x = 6;
        float x1 = l.ancho - 6;

        String titulo;
        String detalle = "";
        int tituloColo;
        switch (estado) {
            case CUENTA_ATRAS -> {
                // Ticks are divided by 20 to get seconds, and %04.1f zero-pads to width four: 90
                // ticks give 4.5 s and "T-04.5".
                float s = p.ticksCuentaRestantes() / 20F;
                titulo = String.format(Locale.ROOT, "T-%04.1f", s);
                tituloColo = 0xFFFFF2E0;
                detalle = Component.translatable("plataforma.celestech.abortar")
                        .getString();
            }
            case EN_VUELO -> {
                // Integer division truncates to whole seconds, then splits into minutes and
                // seconds: 1500 ticks give 75 s and "1:15".
                int seg = p.ticksRestantes() / 20;
                titulo = Component.translatable("plataforma.celestech.fuera")
                        .getString();
                tituloColo = CIAN;
                detalle = String.format(Locale.ROOT, "%d:%02d", seg / 60,
                        seg % 60);
            }
            default -> {
                // REPOSO: motivo de la espera e indicador de listo.
                PlataformaBE.Motivo m = p.motivo();
                boolean listo = m == PlataformaBE.Motivo.OK;
                // The checks below run in order and the first match wins: active assembly, then
                // the check run, then a missing module, then ready or waiting.
                FaseMontaje.Pose mont = p.poseMontaje(0F);
                if (mont.activa()) {
                    // The module index is shown one-based, and progress is a rounded percentage:
                    // 0.456 shows as 46.
                    titulo = Component.translatable(mont.desmontando()
                            ? "plataforma.celestech.ens_monitor_desmontando"
                            : "plataforma.celestech.ens_monitor_montando",
                            mont.modulo() + 1, Math.round(p.progresoMontaje() * 100F)
                    ).getString();
                    tituloColo = 0xFFFFB35C;
                    detalle = Component.translatable(
                            "plataforma.celestech.nombre_modulo." + mont.modulo())
                            .getString();
                } else if (mont.comprobando()) {
                    titulo = Component.translatable(
                            "plataforma.celestech.ens_comprobando").getString();
                    tituloColo = 0xFFFFB35C;
                    detalle = String.format(Locale.ROOT, "%d %%",
                            Math.round(mont.comprobacion() * 100F));
                } else if (!p.coheteCompleto()) {
                    // Installed modules are counted as set bits of the modulos() mask: 0b0111
                    // counts 3.
                    titulo = Component.translatable("plataforma.celestech.ens_monitor",
                            Integer.bitCount(p.modulos())
                    ).getString();
                    tituloColo = 0xFFFFB35C;
                    detalle = Component.translatable(
                            "plataforma.celestech.modulo_falta",
                            PlataformaBE.nombreModulo(p.siguienteModulo()))
                            .getString();
                } else {
                    titulo = Component.translatable(listo
                                    ? "plataforma.celestech.reloj_listo"
                                    : "plataforma.celestech.reloj_espera")
                            .getString();
                    tituloColo = listo ? VERDE : 0xFFFFB35C;
                    if (!listo) {
                        // The translation key ends with the enum name in lower case, so each
                        // Motivo constant needs a matching key.
                        detalle = Component.translatable(
                                        "plataforma.celestech.motivo."
                                                + m.name().toLowerCase(Locale.ROOT))
                                .getString();
                    }
                }
            }
        }
        // The countdown title is drawn at scale 1.5 instead of 0.9. The detail line is pushed to
        // 17 px below yTexto instead of 12 so the two don't overlap.
        boolean cuenta = estado == PlataformaBE.Estado.CUENTA_ATRAS;
        l.texto(l.ajustar(titulo, x1 - x, cuenta ? 1.5F : 0.9F), x,
                yTexto + 2, cuenta ? 1.5F : 0.9F, tituloColo);
        float yTextoCmp = yTexto + (cuenta ? 17 : 12);
        if (!detalle.isEmpty()) {
            // Detail text is upper-cased and wrapped to the space between the margins. It is amber
            // while resting and grey otherwise.
            l.texto(l.ajustar(detalle.toUpperCase(Locale.ROOT), x1 - x, 0.5F),
                    x, yTextoCmp, 0.5F,
                    estado == PlataformaBE.Estado.REPOSO ? 0xFFFFB35C : 0xFF7D8590);
        }

        // With no target body, a grey "---" is shown instead of a name.
        String objetivo = cuerpo == null ? "---" : cuerpo.nombre();
        l.textoDerecha(objetivo, x1, yTexto + 2, 0.7F,
                cuerpo == null ? 0xFF7D8590 : 0xFFFFF2E0);

        // Abajo, barras de hidrógeno, oxígeno y energía.
        float by = l.alto - 31;
        // Bars sit 9 px apart, starting 31 px above the bottom edge, so the third bar's top is 13
        // px above it.
        barra(l, "LH2", by, p.nivelHidrogeno(), 0xE0FFB35C, x, x1);
        barra(l, "LOX", by + 9, p.nivelOxigeno(), 0xE07FD6FF, x, x1);
        // A maximum of zero or less yields an empty bar instead of dividing by zero.
        float energia = p.almacen().getMaxEnergyStored() <= 0 ? 0F
                : (float) p.almacen().getEnergyStored()
                        / p.almacen().getMaxEnergyStored();
        barra(l, "FE", by + 18, energia, 0xE0FFD23C, x, x1);

        // The warning is drawn 7 px above the first bar, right-aligned.
        if (p.sinFrio()) {
            l.textoDerecha(Component.translatable("plataforma.celestech.sin_frio")
                            .getString(), x1, by - 7, 0.5F, ROJO);
        }
    }

    private static void barra(
            LienzoMonitor l, String nombre, float y, float valor,
            int argb, float x, float x1) {
        l.texto(nombre, x, y + 0.5F, 0.5F, 0xFF7D8590);
        // The bar leaves 20 px on the left for the label and 22 px on the right for the percentage
        // text.
        l.barra(x + 20, y, x1 - 22, y + 6, valor, argb, 0x18);
        l.textoDerecha(Math.round(valor * 100) + "%",
                x1, y + 0.5F, 0.5F, 0xFFFFF2E0);
    }
}

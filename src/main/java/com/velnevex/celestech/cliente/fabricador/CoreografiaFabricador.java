package com.velnevex.celestech.cliente.fabricador;

import com.velnevex.celestech.fabricador.FabricadorBE;
import com.velnevex.celestech.fabricador.PasoFabricador;
import com.velnevex.celestech.fabricador.celula.BrazoCelula;
import com.velnevex.celestech.fabricador.celula.GuionCelula;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * La coreografía de la celda, como datos puros.
 *
 * Ningún método aquí dibuja nada. Devuelve números (o el texto de la acción en curso) a partir
 * del estado visual de la celda.
 */
public final class CoreografiaFabricador {

    // Geometría de la celda (píxeles).
    public static final float CENTRO_Y = 24;
    public static final float SY = 22f;
    public static final float L1 = 13;
    public static final float L2 = 12;
    public static final float OFF_PINZA = 4f;
    public static final float OFF_LASER = 4f;

    private CoreografiaFabricador() {}

    /** Curva suave de 0 a 1 (media onda de coseno), con la entrada acotada a [0, 1]. */
    public static float suave(float x) {
        x = Mth.clamp(x, 0, 1);
        return (1 - Mth.cos((float) Math.PI * x)) / 2f;
    }

    /** Todo lo que se anima, en un mismo instante. */
    public static final class Momento {
        /** El instante de donde salió todo (para que quien lo dibuja no lo vuelva a buscar). */
        public FabricadorBE.Instante instante = FabricadorBE.Instante.NINGUNO;
        /** La acción en curso, o {@code null} si la celda está en reposo. */
        public PasoFabricador paso;
        public boolean trabajando;
        /** Índice de la pieza que se coge durante COGER, o -1. */
        public int coger = -1;

        public float campo;
        public float soldar;        // 0..1
        public float escaneo;       // 0..1
        public float alturaEscaneo; // -1..1
        public float arcos;
        public float destello;
        public float anillo;        // grados
        public float velocidadAnillo; // grados/s, proporcional al escaneo
        public boolean agarra;      // la pinza está cerrada

        // Por brazo (0 y 1): carro y tres ángulos, con el signo del lado ya aplicado.
        public final float[][] brazos = new float[2][4];
    }

    /** El estado de la celda en el instante actual, sin interpolar (partialTick 0). */
    public static Momento ultimo(FabricadorBE b) {
        VisualCelula v = VisualCelula.de(b);
        Momento mo = new Momento();
        mo.instante = b.instante(0);
        // The step index counts as working only while it points inside the sequence; a negative or
        // past-the-end index means rest, so paso stays null and describir shows the idle text.
        mo.trabajando = mo.instante.paso() >= 0 && mo.instante.paso() < b.secuencia().size();
        mo.paso = mo.trabajando ? b.secuencia().get(mo.instante.paso()) : null;
        GuionCelula.Contexto c = v.contexto;
        // The piece index is only meaningful during COGER and with a script context; otherwise -1
        // keeps nombre from looking up a piece.
        mo.coger = c != null && mo.paso == PasoFabricador.COGER ? c.k() : -1;
        mo.campo = (float) v.campo;
        // Laser below 0.15 reads as no welding, and 1.0 maps to full: for example 0.575 gives 0.5.
        mo.soldar = (float) Mth.clamp((v.laser - 0.15) / 0.85, 0, 1);
        // The scan ramps from 0 at halo 14.3 to 1 at 18.3, so halo 16.3 gives 0.5.
        mo.escaneo = (float) Mth.clamp((v.estado.halo - 14.3) / 4.0, 0, 1);
        // The scan height is centred on halo 26 and saturates at 18 and 34; halo 30 gives 0.5.
        mo.alturaEscaneo = (float) Mth.clamp((v.estado.halo - 26.0) / 8.0, -1, 1);
        mo.arcos = (float) v.estado.bobinas;
        mo.destello = (float) v.fusion;
        mo.anillo = (float) v.giroHalo;
        // At full scan the ring turns 540 degrees per second, one and a half turns.
        mo.velocidadAnillo = 540f * mo.escaneo;
        mo.agarra = v.pinza > 0.5;

        for (int i = 0; i < 2; i++) {
            BrazoCelula.Pose p = v.estado.brazo[i];
            // Mirroring the sign lets both arms share one pose while bending to opposite sides;
            // the carriage is not mirrored.
            float s = i == 0 ? -1 : 1; // el brazo 0 es el espejo del 1
            mo.brazos[i][0] = (float) p.carro();
            mo.brazos[i][1] = s * (float) p.a1();
            mo.brazos[i][2] = s * (float) p.a2();
            mo.brazos[i][3] = s * (float) p.a3();
        }
        return mo;
    }

    /**
     * La acción en curso, en una línea corta. La fase se elige según el segundo dentro del paso
     * actual.
     */
    public static Component describir(FabricadorBE b, Momento mo) {
        if (mo.paso == null) {
            return Component.translatable("fabricador.celestech.accion.reposo");
        }
        float t = mo.instante.segundos();
        String clave = "fabricador.celestech.accion." + mo.paso.nombre() + ".";
        GuionCelula.Contexto c = VisualCelula.de(b).contexto;
        boolean entra = c != null && c.entrar();
        boolean sale = c != null && c.salir();
        float d = (float) VisualCelula.paso(mo.paso).segundos();
        return switch (mo.paso) {
            case PREPARAR -> Component.translatable(clave + (t < 0.4f ? 0 : t < 1.5f ? 1 : 2));
            case COGER -> {
                Component pieza = nombre(b, mo.coger);
                // Desde la segunda pieza, estos tramos nombran también la pieza anterior:
                if (mo.coger >= 1 && (t < 1.85 || t >= 2.75 && t < 3.35)) {
                    int u = t < 1.05 ? 0 : t < 1.85 ? 1 : 2;
                    yield Component.translatable(clave + "u." + u,
                        pieza, mo.coger % 6 + 1, mo.coger + 1, nombre(b, mo.coger - 1));
                }
                int fase = t < 0.85 ? 0 : t < 1.45 ? 1 : t < 2.0 ? 2
                    : t < 2.85 ? 3 : t < 3.65 ? 4 : t < 4.15 ? 5
                    : t < 5.70 ? 6 : t < 6.10 ? 7 : 8;
                yield Component.translatable(clave + fase, pieza, mo.coger % 6 + 1, mo.coger + 1);
            }
            case UNIR -> Component.translatable(clave + (t < 1.05 ? 0 : t < 1.85 ? 1 : t < 3.35 ? 2 : 3),
                nombre(b, b.dentro().size() - 1));
            case SOLDAR -> {
                int fase = t < 0.95f ? 0 : t < 1.10f ? 1 : t < 2.25f ? 2 : 3;
                // The displayed temperature holds near 900 until 1.10 s, climbs to 1950 by 1.50 s,
                // and wobbles by up to 60 degrees. At t = 1.30 it is about 1425 plus the wobble.
                int grados = Math.round(900 + 1050 * Mth.clamp((t - 1.10f) / 0.40f, 0, 1) + 60 * Mth.sin(t * 7));
                yield Component.translatable(clave + fase, grados);
            }
            case ENSAMBLAR -> Component.translatable(clave + (t < 0.85f ? 0 : t < 1.10f ? 1 : t < 1.50f ? 2 : 3));
            case CALIBRAR, CARGAR -> {
                // Entering or leaving the cell costs extra seconds at the ends, so the ramp window
                // shrinks. For example, with d = 5 and both set, u runs from 1.30 to 3.50.
                float a0 = entra ? 1.30f : 0.10f;
                float a1 = sale ? d - 1.50f : d - 0.10f;
                float u = Mth.clamp((t - a0) / (a1 - a0), 0, 1);
                int fase = t < a0 ? 0 : t < a1 ? 1 : 2;
                yield mo.paso == PasoFabricador.CALIBRAR
                    ? Component.translatable(clave + fase, Math.round(100 * u))
                    : Component.translatable(clave + fase, String.format(java.util.Locale.ROOT, "%.1f", 0.8f + 4.4f * u));
            }
            case ENTREGAR -> {
                int fase = t < 1.60f ? 0 : t < 2.05f ? 1 : t < 2.90f ? 2 : 3;
                yield Component.translatable(clave + fase,
                    b.resultado().getHoverName(), (c == null ? 0 : c.cajon()) + 1);
            }
        };
    }

    private static Component nombre(FabricadorBE b, int k) {
        return k >= 0 && k < b.dentro().size()
            ? b.dentro().get(k).getHoverName() : Component.literal("?");
    }
}

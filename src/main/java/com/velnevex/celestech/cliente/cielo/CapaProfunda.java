package com.velnevex.celestech.cliente.cielo;

import com.velnevex.celestech.cielo.Cielo;
import com.velnevex.celestech.cielo.ObjetoProfundo;
import com.velnevex.celestech.cliente.comun.CompatShaders;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Cielo profundo: objetos con catálogo fijo y un campo disperso de nebulosas, galaxias
 * y cúmulos que aparecen y se apagan lentamente, con un objeto distinto en cada ciclo.
 * Brillan solo con las Gafas puestas, en la noche despejada.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class CapaProfunda {

    /** Intensidad de las Gafas: sube lento al ponérselas, baja lento al quitárselas (~0,6 s). */
    private static float vista;
    /**
     * Timestamp of the previous frame in milliseconds; zero means no frame yet, so the first frame
     * gets a step of zero instead of a jump.
     */
    private static long ultimo;

    // Un objeto del cielo profundo, en coordenadas celestes.
    private record Objeto(float ascension, float declinacion,
                          TexturasCielo.Textura textura, long semilla,
                          float tam, float aspecto, float giro, int tinte, float brillo) {}

    private static final List<Objeto> OBJETOS = new ArrayList<>();
    private static boolean listo;

    /** Descripción de los objetos estables para el banco del pack ({ascensión, declinación, textura}). */
    public static List<float[]> objetosParaBanco() {
        // Builds the catalog and field on first use, so this can be called before anything has
        // been drawn.
        inicializar();
        List<float[]> r = new ArrayList<>();
        for (Objeto o : OBJETOS) r.add(new float[]{o.ascension(), o.declinacion(), o.textura().ordinal()});
        for (Casilla c : CAMPO) {
            // Field cells are always reported with their cycle 0 content, the same object that
            // full display mode shows.
            Objeto o = c.contenido(0);
            r.add(new float[]{o.ascension(), o.declinacion(), o.textura().ordinal()});
        }
        return r;
    }

    private static void inicializar() {
        // Runs only once; the flag is set before filling the lists so the catalog and the field
        // are never added twice.
        if (listo) return;
        listo = true;

        // Catálogo fijo, definido en código (ObjetoProfundo).
        for (ObjetoProfundo o : ObjetoProfundo.values()) OBJETOS.add(delCatalogo(o));

        // Fixed seed: the field has the same cell layout in every session and on every client. It
        // asks for up to 12 cells, and fewer may come out if there is no room left.
        generarCampo(1592642302L, 12);
    }

    private CapaProfunda() {}

    private static Objeto delCatalogo(ObjetoProfundo o) {
        // The seed depends only on the catalog position, so reordering ObjetoProfundo changes the
        // rotation and aspect of every object.
        long semilla = 101L + o.ordinal() * 7L;
        Random r = new Random(semilla * 13 + 5);
        float giro = r.nextFloat() * 6.2831855f;
        float aspecto = 0.78f + 0.22f * r.nextFloat();
        return switch (o.tipo()) {
            case EMISION -> new Objeto(o.ascension(), o.declinacion(),
                    TexturasCielo.Textura.EMISION, semilla, 9f + o.caudal() * 0.35f, aspecto, giro,
                    mezclarColor(o.color()), 0.75f);
            case PLANETARIA -> new Objeto(o.ascension(), o.declinacion(),
                    TexturasCielo.Textura.PLANETARIA, semilla, 4.5f, aspecto, giro, 0xFFFFFF, 0.8f);
            case REMANENTE -> new Objeto(o.ascension(), o.declinacion(),
                    o == ObjetoProfundo.CANGREJO ? TexturasCielo.Textura.CANGREJO
                            : TexturasCielo.Textura.CASCARON,
                    semilla, 6.5f, aspecto, giro, 0xFFFFFF, 0.7f);
            // Clusters ignore the random aspect and always use 1, so they stay round.
            case CUMULO -> new Objeto(o.ascension(), o.declinacion(),
                    TexturasCielo.Textura.CUMULO, semilla, 7f, 1f, giro, 0xFFFFFF, 0.85f);
        };
    }

    /** Tipos del campo disperso: textura, tamaño y brillo típicos. */
    private record Tipo(TexturasCielo.Textura textura, float tamMin, float tamMax,
                        float brilloMin, float brilloMax, int peso) {}

    /**
     * The weights add up to 100, so each one reads as a percentage; for example GALAXIA comes out
     * in 17 out of every 100 draws.
     */
    private static final Tipo[] TIPOS = {
            new Tipo(TexturasCielo.Textura.EMISION, 6f, 12f, 0.60f, 0.85f, 16),
            new Tipo(TexturasCielo.Textura.REFLEXION, 4f, 7f, 0.50f, 0.80f, 8),
            new Tipo(TexturasCielo.Textura.PLANETARIA, 2.5f, 5f, 0.65f, 0.90f, 12),
            new Tipo(TexturasCielo.Textura.CANGREJO, 3f, 6f, 0.55f, 0.80f, 4),
            new Tipo(TexturasCielo.Textura.CASCARON, 4f, 9f, 0.50f, 0.80f, 8),
            new Tipo(TexturasCielo.Textura.BIPOLAR, 3f, 6f, 0.60f, 0.85f, 5),
            new Tipo(TexturasCielo.Textura.ECOS, 3f, 5f, 0.50f, 0.75f, 2),
            new Tipo(TexturasCielo.Textura.CUMULO, 4f, 8f, 0.65f, 0.90f, 12),
            new Tipo(TexturasCielo.Textura.GLOBULAR, 3f, 6f, 0.60f, 0.90f, 10),
            new Tipo(TexturasCielo.Textura.GALAXIA, 5f, 11f, 0.55f, 0.85f, 17),
            new Tipo(TexturasCielo.Textura.ELIPTICA, 3f, 6f, 0.55f, 0.80f, 6),
    };

    /**
     * Una casilla del tablero celeste: en ella pueden aparecer objetos distintos a lo largo
     * de la partida. El contenido de cada aparición se deriva de (casilla, ciclo) y se cachea.
     */
    private static final class Casilla {
        final float ascension, declinacion;
        final float periodo;      // días por ciclo
        final float fase;         // desfase para que no todo nazca el mismo día
        final float visible;      // fracción del ciclo encendida
        final long semilla;
        /**
         * Long.MIN_VALUE marks that there is no cached content yet; together with the null check,
         * the first query always generates.
         */
        private long cicloGuardado = Long.MIN_VALUE;
        private Objeto contenido;

        Casilla(float ascension, float declinacion, float periodo, float fase,
                float visible, long semilla) {
            this.ascension = ascension;
            this.declinacion = declinacion;
            this.periodo = periodo;
            this.fase = fase;
            this.visible = visible;
            this.semilla = semilla;
        }

        Objeto contenido(long ciclo) {
            // Each cell caches one cycle only; switching between cycle 0 in full mode and the real
            // cycle regenerates the object every time.
            if (ciclo != cicloGuardado || contenido == null) {
                cicloGuardado = ciclo;
                contenido = nuevo(this, ciclo);
            }
            return contenido;
        }

        /** Opacidad en un día dado: enciende con el objeto, aguanta y se apaga. */
        float presencia(float dia) {
            // Example: day 10, period 8, phase 0.3 gives c = 1.55, so f = 0.55. With visible 0.5
            // that falls in the dark part of the cycle.
            float c = dia / periodo + fase;
            float f = c - (float) Math.floor(c);   // 0..1 en el ciclo
            if (f >= visible) return 0f;           // apagado
            float borde = 0.14f;
            // Linear ramps of 0.14 cycle at each end. If visible is below 0.28 the two ramps
            // overlap and the peak never reaches 1.
            return Mth.clamp(f / borde, 0f, 1f) * Mth.clamp((visible - f) / borde, 0f, 1f);
        }

        long ciclo(float dia) {
            // Uses the same expression as presencia, so the content changes exactly when f goes
            // back to 0, while the cell is dark.
            return (long) Math.floor(dia / periodo + fase);
        }
    }

    private static final List<Casilla> CAMPO = new ArrayList<>();

    /** Muestra todas las casillas del campo con opacidad plena (sin ciclo). */
    private static boolean mostrarTodo;

    public static void mostrarTodo(boolean todo) {
        mostrarTodo = todo;
    }

    /** Un objeto nebuloso nuevo para la casilla en el ciclo dado. */
    private static Objeto nuevo(Casilla c, long ciclo) {
        // Deterministic for each (cell, cycle): the same day shows the same object again, even
        // after the cache is cleared.
        Random r = new Random(c.semilla * 31L + ciclo * 7919L);
        int total = 0;
        for (Tipo t : TIPOS) total += t.peso();
        int k = r.nextInt(total);
        Tipo tipo = TIPOS[0];
        for (Tipo t : TIPOS) {
            // Weighted draw: k subtracts each weight until it lands inside one. Example: k = 20
            // skips EMISION (16) and falls in REFLEXION.
            if (k < t.peso()) { tipo = t; break; }
            k -= t.peso();
        }
        return new Objeto(c.ascension, c.declinacion, tipo.textura(),
                1000L + (c.semilla % 1000) * 31L + ciclo * 131L + r.nextInt(1000),
                Mth.lerp(r.nextFloat(), tipo.tamMin(), tipo.tamMax()),
                0.8f + 0.2f * r.nextFloat(),
                r.nextFloat() * 6.2831855f, 0xFFFFFF,
                Mth.lerp(r.nextFloat(), tipo.brilloMin(), tipo.brilloMax()));
    }

    private static void generarCampo(long semilla, int n) {
        Random r = new Random(semilla);
        int intentos = 0;
        // The 4000 limit stops the loop when there is no free spot left in the sky.
        while (CAMPO.size() < n && intentos++ < 4000) {
            float ra = r.nextFloat() * 360f;
            // The arcsine of a uniform value spreads declinations evenly over the sphere, with no
            // clustering at the poles.
            float dec = (float) Math.toDegrees(Math.asin(2 * r.nextFloat() - 1));
            Vec3 d = Cielo.direccion(0f, ra, dec);

            boolean libre = true;
            for (Objeto o : OBJETOS) {
                // Keeps at least 16 degrees from the catalog and 20 degrees between field cells,
                // so the sprites do not overlap.
                if (d.dot(Cielo.direccion(0f, o.ascension(), o.declinacion()))
                        > Math.cos(Math.toRadians(16))) { libre = false; break; }
            }
            for (Casilla o : CAMPO) {
                if (libre && d.dot(Cielo.direccion(0f, o.ascension, o.declinacion))
                        > Math.cos(Math.toRadians(20))) libre = false;
            }
            if (libre) {
                CAMPO.add(new Casilla(ra, dec,
                        Mth.lerp(r.nextFloat(), 5f, 12f),    // periodo de 5 a 12 días
                        r.nextFloat(),
                        Mth.lerp(r.nextFloat(), 0.40f, 0.58f),
                        1000L + CAMPO.size() * 37L + r.nextInt(1000)));
            }
        }
    }

    @SubscribeEvent
    static void dibujar(RenderLevelStageEvent e) {
        if (!DibujoCielo.toca(e)) return;
        inicializar();

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || level.dimension() != Level.OVERWORLD) return;

        // Intensidad de las Gafas, con subida/bajada lenta (~0,6 s).
        long ahora = Util.getMillis();
        // The step is capped at 0.1 s, so a pause or a long frame does not make the Gafas fade
        // jump in one go.
        float dt = ultimo == 0 ? 0f : Math.min(0.1f, (ahora - ultimo) / 1000f);
        ultimo = ahora;
        // Dividing by 0.6 makes a full fade from 0 to 1 take 0.6 seconds of real time.
        vista = Mth.clamp(vista + (Gafas.puestas(mc.player) ? dt : -dt) / 0.6f, 0f, 1f);
        if (vista <= 0f) return;

        float pt = e.getPartialTick().getGameTimeDeltaPartialTick(true);
        // Sin pack de shaders queda un pelín de base aunque no sea de noche.
        float noche = level.getStarBrightness(pt) * 2f;
        float cielo = (CompatShaders.packActivo() ? noche : 0.02f + 0.98f * noche) * vista
                * (1f - level.getRainLevel(pt));
        if (cielo <= 0.01f) return;

        float hora = level.getTimeOfDay(pt);
        // The cycle counts in-game days, not real time, so sleeping or changing the time moves the
        // cycles forward.
        float dia = level.getDayTime() / 24000f;
        DibujoCielo.sprites(e, s -> {
            s.compensarHorizonte(true);
            // Catálogo fijo: se atenúa al acercarse al horizonte.
            for (Objeto o : OBJETOS) {
                Vec3 d = Cielo.direccion(hora, o.ascension(), o.declinacion());
                // Example: 0.3 at the horizon, full from |y| = 0.14 upward. The absolute value
                // also lights objects below the horizon.
                float i = cielo * Mth.clamp((float) Math.abs(d.y) * 5f + 0.3f, 0f, 1f);
                s.poner(o.textura(), o.semilla(), d, o.tam(), o.aspecto(), o.giro(), o.tinte(),
                        o.brillo() * i);
            }

            // El campo: cada casilla a su ritmo, encendiéndose con el objeto de su ciclo activo.
            for (Casilla c : CAMPO) {
                float presencia = mostrarTodo ? 1f : c.presencia(dia);
                if (presencia <= 0.01f) continue;
                // Full display mode uses the fixed cycle 0, the same content objetosParaBanco
                // reports.
                Objeto o = c.contenido(mostrarTodo ? 0 : c.ciclo(dia));
                Vec3 d = Cielo.direccion(hora, o.ascension(), o.declinacion());
                float i = cielo * Mth.clamp((float) Math.abs(d.y) * 5f + 0.3f, 0f, 1f);
                s.poner(o.textura(), o.semilla(), d, o.tam(), o.aspecto(), o.giro(), o.tinte(),
                        o.brillo() * 0.8f * presencia * i);
            }
        });
    }


    /** Versión pastel (50%) de un color. */
    private static int mezclarColor(int c) {
        // Averages each channel with 255. Example: 0x804020 becomes 0xBF9F8F.
        int r = (255 + (c >> 16 & 0xFF)) / 2;
        int g = (255 + (c >> 8 & 0xFF)) / 2;
        int b = (255 + (c & 0xFF)) / 2;
        return (r << 16) | (g << 8) | b;
    }
}

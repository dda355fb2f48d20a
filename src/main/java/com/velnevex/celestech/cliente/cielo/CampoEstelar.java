package com.velnevex.celestech.cliente.cielo;

import com.velnevex.celestech.cielo.Cielo;
import com.velnevex.celestech.cliente.camara.VistaMaquina;
import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.velnevex.celestech.util.Curvas;
import com.velnevex.celestech.util.RelojAnimacion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * El cielo estrellado, dibujado a mano: las estrellas del catálogo de
 * {@link CatalogoEstelar} puestas en el cielo con su magnitud, color y, si toca,
 * sus variaciones.
 *
 * Hay dos modos en el mismo dibujo. A ojo desnudo la magnitud límite depende de
 * la noche, la lluvia y la luna. En la cámara la magnitud límite sube con el zoom
 * y se hacen visibles estrellas más débiles.
 *
 * La bruma nocturna, la Vía Láctea y el muestrario de colores salen también aquí.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class CampoEstelar {

    private CampoEstelar() {
    }

    // ---- estados globales en cliente ------------------------------------------------

    private static final float[] FASE_LUNA = {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F};

    // ---- simulador -------------------------------------------------------------------

    /** Zoom y campo falsos, pone el simulador; no afectan a la cámara de verdad. */
    private static float zoomSimulado = 1.0F;
    private static float campoSimulado = 70.0F;

    /** Dirección en la que se dibuja el muestrario de colores; null si no se muestra. */
    private static Vec3 muestrarioColor = null;

    /** Escala de la separación de las estrellas dobles. */
    private static final float POR_GRADO = 1.7455F;

    public static void simular(float zoom, float campo) {
        zoomSimulado = zoom;
        campoSimulado = campo;
    }
    public static void muestrarioColor(Vec3 direccion) { muestrarioColor = direccion; }
    public static final int[] COLORES_MUESTRARIO = {
        0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFB070, 0xC8DCFF,
    };
    public static final float[] NIVELES_MUESTRARIO = {0.05F, 0.10F, 0.20F, 0.30F, 0.45F, 0.60F, 0.80F, 1.00F};

    /** Intensidad de la bruma nocturna del horizonte. */
    private static final float BRUMA_NOCTURNA = 0.27F;

    static boolean enCamara()            { return VistaMaquina.activa() || zoomSimulado > 1.0F; }
    static float    zoom()               { return VistaMaquina.activa() ? VistaMaquina.zoom() : zoomSimulado; }
    static float    campo()              { return VistaMaquina.activa() ? VistaMaquina.campo() : campoSimulado; }

    /** Logaritmo en base 2, nunca negativo. */
    private static float log2(float x) {
        return (float) (Math.log(Math.max(1.0F, x)) / Math.log(2.0));
    }

    /** El tamaño de la estrella crece con el zoom, pero más despacio que la imagen.
     *  En octavas. */
    static float escalaZoom(float zoom) {
        // For zoom 4: 2 octaves, (1+1)/4 = 0.5; the sprite grows by a factor of 2 on screen while
        // the image grows by 4.
        float octavas = (float) (Math.log(Math.max(1F, zoom)) / Math.log(2));
        return (1F + 0.5F * octavas) / zoom;
    }

    /** Ganancia de brillo con el zoom: +0.32 por octava. */
    static float gananciaZoom(float zoom) {
        return 1F + 0.32F * (float) (Math.log(Math.max(1F, zoom)) / Math.log(2));
    }

    /** Qué tan de noche es: a pleno de día es cero; sale del brillo de las estrellas
     *  del juego. */
    static float noche(ClientLevel level, float pt) {
        return Mth.clamp(level.getStarBrightness(pt) * 2F, 0F, 1F);
    }

    /**
     * La magnitud límite: según la hora de la noche (entre +6.5 a plena noche y
     * -1.6 de día), la lluvia y, en la cámara, el zoom. Recortada a 14.
     */
    static float magnitudLimite(ClientLevel level, float pt, float zoom, boolean camara) {
        float noche  = noche(level, pt);
        float lluvia = 1F - level.getRainLevel(pt);
        // The 0.6 exponent opens up the sky before full night: with noche=0.5 the limit is already
        // about +3.7.
        float limite = Mth.lerp((float) Math.pow(noche, 0.6), -1.6F, 6.5F);
        limite -= 3.5F * (1F - lluvia);          // la lluvia tapa
        // Each doubling of zoom adds 1.5 magnitudes: zoom 8 adds 4.5.
        if (camara) limite += 1.5F * log2(zoom); // y en la cámara se abre
        return Math.min(limite, 14F);
    }

    /**
     * La luz de la luna según su fase y su altura: se toma opuesta al sol, así que
     * se apaga cuando el sol está alto.
     */
    static float luminosidadLuna(ClientLevel level, Vec3 sol) {
        // getMoonPhase indexes FASE_LUNA directly, so it has to stay in 0..7. With the sun at the
        // horizon (y=0) the factor is 0.6; with the sun 20° below it reaches 1.
        return FASE_LUNA[level.getMoonPhase()] * Mth.clamp((float) -sol.y * 3F + 0.6F, 0F, 1F);
    }

    /**
     * El brillo visual de una estrella según su magnitud: una curva de exponente
     * 1.35, con un piso de 0.1.
     */
    static float brilloVisual(float magnitud) {
        // mag 6.9 or fainter gives the 0.1 floor; mag -1.3 or brighter gives 1.
        return 0.1F + 0.9F * (float) Math.pow(Mth.clamp((6.9F - magnitud) / 8.2F, 0F, 1F), 1.35);
    }

    // ---- el dibujo -------------------------------------------------------------------

    @SubscribeEvent
    static void dibujar(RenderLevelStageEvent e) {
        if (!DibujoCielo.toca(e)) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || level.dimension() != Level.OVERWORLD) return;

        float pt = e.getPartialTick().getGameTimeDeltaPartialTick(true);
        boolean camara = enCamara();

        // de día y sin cámara no se dibuja nada
        float noche = noche(level, pt);
        // The camera still draws by day, because its limit rises with the zoom.
        if (noche < 0.02F && !camara) return;

        float zoom     = zoom();
        float limite   = magnitudLimite(level, pt, zoom, camara);
        // -1.4 sits just above the lowest limit possible without camera (-1.6) so that nothing is
        // drawn by day.
        if (limite < -1.4F) return; // ni la más brillante cabe con esta luz: no hay nada que dibujar

        float hora = level.getTimeOfDay(pt);
        double t   = RelojAnimacion.exacto(level.getGameTime(), pt) / 20D; // segundos del juego
        Vec3 sol   = Cielo.direccion(hora, 0F, 0F);
        float luna = luminosidadLuna(level, sol);
        Vec3 haciaLuna = sol.scale(-1);                                  // la luna, opuesta al sol
        Matrix3f giro  = new Matrix3f().set(Cielo.giro(hora)); // de coordenadas celestes a las del mundo
        Matrix4f vista = e.getModelViewMatrix();
        Matrix4f proy  = e.getProjectionMatrix();
        float p00 = proy.m00();
        float p11 = proy.m11();

        // cielo oscuro = exponente 1.3 (atenúa un poco más)
        float noche13 = (float) Math.pow(noche, 1.3);

        // el muestrario tiene prioridad sobre todo lo demás
        if (muestrarioColor != null) {
            Vec3 centro = muestrarioColor;
            DibujoCielo.sprites(e, sprites -> {
                for (int fila = 0; fila < COLORES_MUESTRARIO.length; fila++) {
                    for (int col = 0; col < NIVELES_MUESTRARIO.length; col++) {
                        int base = COLORES_MUESTRARIO[fila];
                        float nivel = NIVELES_MUESTRARIO[col];
                        int rgb = (((int) ((base >> 16 & 255) * nivel)) << 16)
                                | (((int) ((base >> 8 & 255) * nivel)) << 8)
                                | ((int) ((base & 255) * nivel));
                        sprites.poner(TexturasCielo.Textura.PLANO, centro,
                                (col - 3.5F) * 3.2F, (fila - 2.5F) * 3.2F, 1.3F, 1F, 0F, rgb, 1F);
                    }
                }
            });
            return;
        }

        // la bruma del horizonte solo sin paquete de shaders
        float bruma = CompatShaders.packActivo() ? 0F : noche13 * (1F - level.getRainLevel(pt));
        boolean tierraAbajo = true;

        DibujoCielo.sprites(e, sprites -> {
            brumaNocturna(sprites, bruma);
            sprites.compensarHorizonte(tierraAbajo);
            viaLactea(
                sprites,
                giro, vista, p00, p11,
                Math.max(0F, camara ? Math.max(noche13, 0.12F) : noche13)
                    * (1F - 0.82F * luna) * (1F - level.getRainLevel(pt)));

            estrellas(
                sprites,
                giro, vista, p00, p11,
                limite, zoom, t,
                luna, haciaLuna);
        });
    }

    /** La bruma nocturna: un anillo frío al nivel del horizonte, de -2° a 9°. */
    private static void brumaNocturna(DibujoCielo.Sprites sprites, float intensidad) {
        if (intensidad <= 0.01F) return;
        int segmentos = 32;
        float anguloInferior = (float) Math.toRadians(-2.0);
        float anguloSuperior = (float) Math.toRadians(9.0);
        for (int i = 0; i < segmentos; i++) {
            float a0 = i * (float) Math.PI * 2F / segmentos;
            float a1 = (i + 1) * (float) Math.PI * 2F / segmentos;
            Vector3f[] esquinas = {
                haciaDonde(a0, anguloSuperior), haciaDonde(a0, anguloInferior),
                haciaDonde(a1, anguloInferior), haciaDonde(a1, anguloSuperior),
            };
            sprites.cuadro(
                TexturasCielo.Textura.BANDA,
                esquinas,
                new float[] {0, 0, 0, 1, 1, 1, 1, 0},
                0x5C7099,
                BRUMA_NOCTURNA * intensidad);
        }
    }

    private static Vector3f haciaDonde(float acimut, float altura) {
        return new Vector3f(
            Mth.cos(acimut) * Mth.cos(altura),
            Mth.sin(altura),
            Mth.sin(acimut) * Mth.cos(altura));
    }

    /**
     * La Vía Láctea como una banda cortada en cuadros a lo largo del plano
     * galáctico; cada cuadro pide su pedazo de la textura.
     */
    private static Vector3f[][] rejilla;
    private static final int SEGMENTOS = 72, FILAS_B = 4;
    private static final float ANCHO_B = 30F; // media banda, en grados, a cada lado del plano galáctico

    /** La rejilla de la Vía Láctea, se arma una vez y se reusa: son 365 direcciones
     *  fijas. */
    private static void prepararRejilla() {
        // The rows go from +30° to -30° in 15° steps; 73×5 = 365 directions in celestial
        // coordinates, and the sky rotation is applied on each frame.
        if (rejilla != null) return;
        float[][] ejes = CatalogoEstelar.ejesGalacticos();
        Vector3f g = new Vector3f(ejes[0]), c = new Vector3f(ejes[1]), l = new Vector3f(ejes[2]);
        rejilla = new Vector3f[SEGMENTOS + 1][FILAS_B + 1];
        for (int i = 0; i <= SEGMENTOS; i++) {
            float lon = i * (float) Math.PI * 2F / SEGMENTOS;
            for (int j = 0; j <= FILAS_B; j++) {
                float lat = (ANCHO_B - 2F * ANCHO_B * j / FILAS_B) * Mth.DEG_TO_RAD;
                rejilla[i][j] = new Vector3f(c).mul(Mth.cos(lat) * Mth.cos(lon))
                    .add(new Vector3f(l).mul(Mth.cos(lat) * Mth.sin(lon)))
                    .add(new Vector3f(g).mul(Mth.sin(lat)));
            }
        }
    }

    private static void viaLactea(
            DibujoCielo.Sprites sprites,
            Matrix3f giro, Matrix4f vista, float p00, float p11, float intensidad) {

        // con el paquete de shaders se apaga suavemente cuando es tenue
        if (CompatShaders.packActivo()) intensidad *= Curvas.suave(0f, 0.12f, intensidad);
        if (intensidad <= 0.01F) return;
        prepararRejilla();

        Vector3f[][] mundo = new Vector3f[SEGMENTOS + 1][FILAS_B + 1];
        float[][] ndc = new float[(SEGMENTOS + 1) * (FILAS_B + 1)][3]; // proyección a pantalla; [2] = 1 si está delante
        for (int i = 0; i <= SEGMENTOS; i++) {
            for (int j = 0; j <= FILAS_B; j++) {
                Vector3f w = giro.transform(rejilla[i][j], new Vector3f());
                mundo[i][j] = w;
                float vx = vista.m00() * w.x + vista.m10() * w.y + vista.m20() * w.z;
                float vy = vista.m01() * w.x + vista.m11() * w.y + vista.m21() * w.z;
                float vz = vista.m02() * w.x + vista.m12() * w.y + vista.m22() * w.z;
                float[] n = ndc[i * (FILAS_B + 1) + j];
                // Only the rotation part of the view matrix is applied; vertices behind the camera
                // are left with n[2]=0 and no projection.
                if (vz < 0) { n[0] = vx / (-vz) * p00; n[1] = vy / (-vz) * p11; n[2] = 1; }
            }
        }

        for (int i = 0; i < SEGMENTOS; i++) {
            for (int j = 0; j < FILAS_B; j++) {
                // un cuadrito entero se tira solo si todo él queda afuera (a la izquierda,
                // a la derecha, arriba o abajo): no puede asomar ninguna punta a la pantalla
                float[][] esq = {ndc[i * (FILAS_B + 1) + j], ndc[i * (FILAS_B + 1) + j + 1], ndc[(i + 1) * (FILAS_B + 1) + j + 1], ndc[(i + 1) * (FILAS_B + 1) + j]};
                boolean algunoDelante = false, fuera = true;
                float minX = 9, maxX = -9, minY = 9, maxY = -9;
                int delante = 0;
                for (float[] n : esq) {
                    if (n[2] > 0) { delante++; minX = Math.min(minX, n[0]); maxX = Math.max(maxX, n[0]); minY = Math.min(minY, n[1]); maxY = Math.max(maxY, n[1]); }
                }
                algunoDelante = delante > 0;
                // Quads with some vertex behind cannot be judged by NDC and are always drawn; only
                // those fully in front and fully outside ±1.3 are skipped.
                fuera = algunoDelante && delante == 4
                    && (minX > 1.3F || maxX < -1.3F || minY > 1.3F || maxY < -1.3F);
                if (!algunoDelante || fuera) continue;
                Vector3f[] dirs = {mundo[i][j], mundo[i][j + 1], mundo[i + 1][j + 1], mundo[i + 1][j]};
                float u0 = (float) i / SEGMENTOS, u1 = (float) (i + 1) / SEGMENTOS;
                float v0 = (float) j / FILAS_B, v1 = (float) (j + 1) / FILAS_B;
                sprites.cuadro(TexturasCielo.Textura.VIA_LACTEA, dirs,
                    new float[] {u0, v0, u0, v1, u1, v1, u1, v0}, 0xFFFFFF, intensidad);
            }
        }
    }

    private static void estrellas(
            DibujoCielo.Sprites sprites,
            Matrix3f giro, Matrix4f vista, float p00, float p11,
            float limite, float zoom, double t,
            float luna, Vec3 hacia_luna) {

        CatalogoEstelar cat = CatalogoEstelar.catalogo();
        int n = cat.cantidad();

        // cada estrella se gira de coordenadas celestes al mundo y se pasa a la vista;
        // solo se pinta si queda delante y dentro de la pantalla (con margen)

        float m00 = giro.m00(), m01 = giro.m01(), m02 = giro.m02();
        float m10 = giro.m10(), m11 = giro.m11(), m12 = giro.m12();
        float m20 = giro.m20(), m21 = giro.m21(), m22 = giro.m22();
        float v00 = vista.m00(), v01 = vista.m01(), v02 = vista.m02();
        float v10 = vista.m10(), v11 = vista.m11(), v12 = vista.m12();
        float v20 = vista.m20(), v21 = vista.m21(), v22 = vista.m22();

        float l00 = p00, l11 = p11, margen = 1.15F;

        for (int i = 0; i < n; i++) {
            float mag = cat.magnitud(i);
            // Fast culling before rotating: a star more than 3.2 magnitudes past the limit could
            // only show through a strong negative variation (type 5 goes down to -2.4) and would
            // still end with vis at zero.
            if (mag > limite + 3.2F) continue;
            float lx = cat.x(i), ly = cat.y(i), lz = cat.z(i);
            float wx = m00 * lx + m10 * ly + m20 * lz, wy = m01 * lx + m11 * ly + m21 * lz, wz = m02 * lx + m12 * ly + m22 * lz;
            // de espaldas a la cámara
            float vz = v02 * wx + v12 * wy + v22 * wz;
            // In view space the camera looks along -z; vz >= 0 is behind it and also avoids
            // dividing by zero just below.
            if (vz >= 0) continue;
            float vx = v00 * wx + v10 * wy + v20 * wz, vy = v01 * wx + v11 * wy + v21 * wz;
            // Margin of 1.15 in NDC so that stars whose sprite still reaches onto the screen are
            // not cut off at the edge.
            if (Math.abs(vx / (-vz) * l00) > margen || Math.abs(vy / (-vz) * l11) > margen) continue;

            pintar(sprites, cat, i, wx, wy, wz, mag, limite, zoom, t, luna, hacia_luna);
        }
    }

    private static void pintar(
            DibujoCielo.Sprites sprites,
            CatalogoEstelar cat, int i,
            float wx, float wy, float wz, float mag,
            float limite, float zoom, double t, float luna, Vec3 hacia_luna) {

        float azar = cat.azar(i);
        float ph   = azar * 100F;

        // masa de aire según el seno de la altura: 1/(senalt+0.025*exp(-11*senalt)), tope 14
        float senAlt = Math.abs(wy);
        // The 0.025·exp(-11·senAlt) term keeps the denominator above zero at the horizon: at
        // senAlt=0 the mass would be 40, capped at 14; at the zenith it comes out as about 1.
        float masa = Math.min(14F, 1F / (senAlt + 0.025F * (float) Math.exp(-11F * senAlt)));
        // extinción: 0.2 magnitudes por masa de aire más allá de la primera, tope 3.4
        float extincion  = Math.min(3.4F, 0.2F * (masa - 1F));
        float          bajo   = 1F - Mth.clamp(Math.abs(wy) * 2.2F, 0F, 1F); // 1 en el horizonte, 0 a partir de ~27°

        // la luna tapa lo que la rodea, según la fase; a ojo desnudo no se ve nada
        // pegado a ella
        float  parches_luna   = 0;

        // The moon is only considered if it is not far below the horizon (direction y above -0.2).
        if (hacia_luna.y > -0.2) {
            float coseno   = wx * (float) hacia_luna.x + wy * (float) hacia_luna.y + wz * (float) hacia_luna.z;
            float grados = (float) Math.toDegrees(Math.acos(Mth.clamp(coseno, -1F, 1F)));

            // Within 5.6° of the moon, on the same side (positive cosine), the star is dropped at
            // naked eye; in the camera it is drawn normally.
            if (grados < 5.6F && coseno > 0) {
                if (!enCamara())           return;
            }

            // The veil grows toward the moon: with full luna it adds 0.55 magnitudes far away and
            // up to 3.15 right beside it, decaying every 22°.
            if (luna > 0.01F) parches_luna = luna * (0.55F + 2.6F * (float) Math.exp(-grados / 22F));
        }

        float     dm=variacion(cat.rasgo(i), cat.periodo(i), azar, t);
        float mEf = mag + extincion + dm;

        // se desvanece en una magnitud alrededor del límite
        float vis = Mth.clamp((limite - parches_luna - mEf) / 1F + 0.25F, 0F, 1F);
        if (vis <= 0.004F) return;

        float brillo = brilloVisual(mEf) * vis;

        // titileo: dos senos de distinta frecuencia
        double a1 = Math.sin(t * 2.1D + ph);
        double a2 = Math.sin(t * 3.7D + ph * 2.3D);
        float  ondulacion     = (float) (0.6D * a1 + 0.4D * a2);
        // más fuerte cerca del horizonte y en las más débiles
        float amp = 0.03F + 0.17F * (float) Math.pow(bajo, 1.4);
        // The weakest stars (mag 6 or more) twinkle 35% more than those of mag 3 or less.
        float titila = 1F + amp * (1F + 0.35F * Mth.clamp((mag - 3F) / 3F, 0F, 1F)) * ondulacion;

        int color = cat.color(i);
        // enrojecimiento cerca del horizonte
        float saturacion = Mth.clamp((masa - 1.8F) / 11F, 0F, 0.7F);
        if (saturacion > 0F) color = CatalogoEstelar.mezclar(color, 0xFF7A38, saturacion * 0.85F);
        // centelleo de color en las brillantes
        if (mag < 3.4F) {
            // Brighter stars sparkle more: the factor 1.2-0.25·mag is 1.2 at mag 0 and 0.35 at mag
            // 3.4.
            float croma = (0.03F + 0.17F * bajo) * (float) Math.sin(t * 1.6D + ph * 1.7D) * (1.2F - 0.25F * mag);
            color = croma >= 0F ? CatalogoEstelar.mezclar(color, 0xB0CCFF, Math.min(1F, croma))
                    : CatalogoEstelar.mezclar(color, 0xFF9A70, Math.min(1F, -croma));
        }

        // Sine to the power 28: a short flash of up to +38% only near the peak of each cycle.
        float destello      = mag < 1.6F ? 1F + 0.38F * (float) Math.pow(Math.max(0D, Math.sin(t * 1.7D + ph * 3.1D)), 28D) : 1F;
        float inten     = brillo * titila * destello * gananciaZoom(zoom);
        Vec3     d          = new Vec3(wx, wy, wz);
        pintarEstrella(sprites, d, 0, 0, mEf, inten, brillo, color, cat.clase(i), azar, cat.giro(i), zoom);

        if (cat.rasgo(i) == 1) {
            // la compañera de las dobles, desplazada según separación y ángulo
            float sep   = cat.separacion(i) * POR_GRADO;
            float ang = cat.anguloCompanera(i);
            float mc    = mEf + cat.diferenciaCompanera(i);
            float vc    = Mth.clamp((limite - parches_luna - mc) / 1F + 0.25F, 0F, 1F);
            float bc    = brilloVisual(mc) * vc;
            if (bc > 0.02F) {
                pintarEstrella(sprites, d, Mth.cos(ang) * sep, Mth.sin(ang) * sep, mc,
                    bc * titila * gananciaZoom(zoom), bc, cat.colorCompanera(i), (byte) 5, (azar * 7F) % 1F, cat.giro(i) + 0.6F, zoom);
            }
        }
    }

    /** Un sprite de estrella: las brillantes llevan puntas, las débiles son un
     *  punto.*/
    private static void pintarEstrella(
        DibujoCielo.Sprites sprites, Vec3 d, float dx, float dy, float mag,
        float inten, float brillo, int color,
        byte clase, float azar, float giro, float zoom
    ) {
        boolean pack = CompatShaders.packActivo();
        if (mag < 1.3F) {
            float tam = (6F + 6.5F * brillo) * escalaZoom(zoom);
            // sin paquete de shaders se le suma un halo suave
            if (!pack)
                sprites.poner(TexturasCielo.Textura.ESTRELLA_SUAVE, d, dx, dy, tam * 2.8F, 1F,
                    0F, color, inten * 0.24F);
            sprites.poner(azar > 0.45F ? TexturasCielo.Textura.OCHO_PUNTAS : TexturasCielo.Textura.ESTRELLA_GRANDE, d, dx, dy, tam, 1F, giro, color,
                inten);
        } else if (mag < 3.2F) {
            float tam = (2.9F + 3.8F * brillo) * escalaZoom(zoom);
            if (!pack)
                sprites.poner(TexturasCielo.Textura.ESTRELLA_SUAVE, d, dx, dy, tam * 2.4F, 1F,
                    0F, color, inten * 0.2F);
            sprites.poner(
                clase <= 2 && azar > 0.55F ? TexturasCielo.Textura.SEIS_PUNTAS : TexturasCielo.Textura.ESTRELLA, d, dx, dy, tam, 1F, giro, color, inten
            );
        } else if (mag < 5.2F) {
            float tam = (1.9F + 2.6F * brillo) * escalaZoom(zoom);
            if (!pack)
                sprites.poner(TexturasCielo.Textura.ESTRELLA_SUAVE, d, dx, dy, tam, 1F, 0F, color, inten * 0.7F);
            sprites.poner(TexturasCielo.Textura.PUNTO, d, dx, dy, tam * 1.15F, 1F, 0F, color, inten);
        } else {
            float tam = (1.5F + 1.6F * brillo) * escalaZoom(zoom);
            sprites.poner(TexturasCielo.Textura.PUNTO, d, dx, dy, tam, 1F, 0F, color, inten);
        }
    }

    /** Cambio de magnitud de una estrella variable según su tipo y la fase de su período. */
    private static float variacion(byte rasgo, float periodo, float azar, double t) {
        // Rasgo 0 or 1 never varies, and a period of zero or less is treated as constant, which
        // also keeps the division below from producing infinity or NaN. Phase f lies in [0,1):
        // seconds over period plus the star's own offset, so equal periods do not pulse in step.
        if (rasgo < 2 || periodo <= 0F) return 0F;
        float f = (float) ((t / periodo + azar) % 1D);
        return switch (rasgo) {
            // Type 2 rises fast and falls slow: from +0.45 mag at f=0 down to -0.45 at f=0.2, then
            // back up over the remaining 0.8.
            case 2 -> 0.9F * (0.5F - (f < 0.2F ? f / 0.2F : 1F - (f - 0.2F) / 0.8F));
            // Type 3 has two dimmings: a deep, narrow one around f=0.02 (up to +1.4 mag, squared
            // so it has a pointed bottom) and a shallow one of +0.25 around f=0.52; each is 0.045
            // of the phase wide on each side.
            case 3 -> {
                float estrecho      = Math.max(0F, 1F - Math.abs(f - 0.02F) / 0.045F);
                float oposicion = Math.max(0F, 1F - Math.abs(f - 0.52F) / 0.045F);
                yield 1.4F * estrecho * estrecho + 0.25F * oposicion;
            }
            // Type 4 is a plain cosine between 0 and +1.5 mag, dimmest at f=0.5.
            case 4 -> 1.5F * (0.5F - 0.5F * Mth.cos(f * (float) Math.PI * 2F));
            // Type 5 only brightens: it climbs to -2.4 mag in the first 0.0015 of the phase,
            // decays with a time constant of 0.009, and is cut off at f=0.04.
            case 5 -> f < 0.04F ? -2.4F * (float) Math.exp(-f / 0.009F) * Mth.clamp(f / 0.0015F, 0F, 1F) : 0F;
            // Type 6 is two multiplied sines with a 1.6 ratio and a phase that depends on azar, so
            // it is irregular but repeats with the period; its amplitude never exceeds 0.45 mag.
            case 6 -> 0.45F * Mth.sin(f * (float) Math.PI * 2F) * Mth.sin(f * (float) Math.PI * 2F * 1.6F + azar * 6F);
            default -> 0F;
        };
    }
}

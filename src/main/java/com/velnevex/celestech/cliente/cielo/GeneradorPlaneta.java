package com.velnevex.celestech.cliente.cielo;

import com.velnevex.celestech.util.Curvas;

import net.minecraft.util.Mth;

/**
 * Genera por procedimiento las texturas de los planetas del cielo.
 */
public final class GeneradorPlaneta {

    /**
     * One full turn in radians. Longitudes elsewhere are kept in turns, so this converts between
     * turns and angles.
     */
    private static final float TAU = (float) (Math.PI * 2);

    /** Planetas con aspecto propio. */
    public enum Planeta {
        /**
         * Columns: radius on the image, variant count, axis tilt, spin, flattening, limb falloff,
         * wrap light, rings. Only SATURNO has rings, and its tilt must stay nonzero because punto
         * divides by its sine.
         */
        JUPITER(0.9f,  1, 0.05f, 0.000f, 0.935f, 0.60f, 0.12f, false),
        SATURNO(0.4f,  1, 0.30f, 0.420f, 0.902f, 0.55f, 0.12f, true),
        MARTE  (0.9f,  8, 0.18f, 0.350f, 0.990f, 0.20f, 0.04f, false),
        VENUS  (0.9f, 19, 0.00f, 0.000f, 1.000f, 0.25f, 0.28f, false),
        LUNA   (0.9f,  5, 0.00f, 0.000f, 1.000f, 0.00f, 0.00f, false);

        public final float radio;
        public final int variantes;
        /** Inclinación del eje, giro del disco en la imagen, achatamiento, caída al limbo y
         * luz envolvente, que reparte la luz entre cara y limbo para marcar la esfera. */
        final float inclinacion, giro, achatamiento, limbo, suavidad;
        final boolean anillos;

        Planeta(float radio, int variantes, float inclinacion, float giro, float achatamiento,
                float limbo, float suavidad, boolean anillos) {
            this.radio = radio;
            this.variantes = variantes;
            this.inclinacion = inclinacion;
            this.giro = giro;
            this.achatamiento = achatamiento;
            this.limbo = limbo;
            this.suavidad = suavidad;
            this.anillos = anillos;
        }

        /** Ángulo de fase de una variante, en radianes. */
        public float fase(int variante) {
            // JUPITER and SATURNO ignore the variant and use a single fixed phase. The others step
            // by a fixed number of degrees per variant: 6 for MARTE, 10 for VENUS, 45 for LUNA.
            return switch (this) {
                case JUPITER -> 0.13962634f;
                case SATURNO -> 0.20943952f;
                case MARTE -> variante * 6 * 0.017453292f;
                case VENUS -> variante * 10 * 0.017453292f;
                case LUNA -> variante * 45 * 0.017453292f;
            };
        }

        /** Variante más cercana a una fase dada, según el paso de {@link #fase(int)}. */
        public int variante(float fase) {
            // A single variant has no step, and the division below would divide by zero.
            if (variantes == 1) return 0;
            // The step is the phase gap between neighbouring variants, for example 6 degrees
            // (about 0.1047 rad) for MARTE. Phase 0.32 rad then rounds to variant 3.
            float paso = (fase(variantes - 1) - fase(0)) / (variantes - 1);
            // Phases outside the covered range fall back to the first or last variant.
            return Mth.clamp(Math.round(fase / paso), 0, variantes - 1);
        }
    }

    private GeneradorPlaneta() {}

    /** Octavas de ruido para un lado dado: una más por cada duplicación, entre 4 y 9. */
    static int octavas(int lado) {
        // Worked values: 128 or less gives 4 octaves, 256 gives 4, 512 gives 5, and 8192 reaches
        // the cap of 9. The -1 holds the first extra octave back until 512.
        return Mth.clamp(4 + (int) Math.round(Math.log(lado / 128.0) / Math.log(2)) - 1, 4, 9);
    }

    /** Fila de una textura de una sola tesela. */
    public static void fila(Planeta planeta, int variante, int lado, int y, float[] fila) {
        // With one tile, the tile coordinates 0,0 make the whole texture one image.
        fila(planeta, variante, lado, y, fila, 1, 0, 0);
    }

    /**
     * Fila {@code y} de la tesela {@code tx,ty} de una textura partida en {@code teselas} x
     * {@code teselas}; escribe RGB por píxel en {@code fila}.
     */
    public static void fila(Planeta planeta, int variante, int lado, int y, float[] fila,
                            int teselas, int tx, int ty) {
        // Noise octaves and pixel size come from the full texture side, so every tile is sampled
        // at the same detail and the tiles meet without seams.
        int total = lado * teselas;
        int oct = octavas(total);
        float fase = planeta.fase(variante);
        float[] color = new float[3];
        // This maps the pixel centre to the range [-1, 1] over the whole tiled image. For example,
        // side 4, 2 tiles, ty 1 and y 0 give ((1 + 0.125) / 2) * 2 - 1 = 0.125.
        float v = ((ty + (y + 0.5f) / lado) / teselas) * 2 - 1;
        // The sign is flipped so that up in the image is +y. Dividing by the radius turns the
        // value into planetary radii, where the disc edge sits at 1.
        float py = -v / planeta.radio;
        // This is the width of one pixel in planetary radii. The disc edge and the ring edges use
        // it to smooth over roughly one pixel.
        float pixel = 2f / (total * planeta.radio);
        for (int x = 0; x < lado; x++) {
            float u = ((tx + (x + 0.5f) / lado) / teselas) * 2 - 1;
            color[2] = 0f;
            color[1] = 0f;
            color[0] = 0f;
            // The output array holds three floats per pixel, so it must hold at least 3 * lado
            // entries.
            punto(planeta, fase, u / planeta.radio, py, pixel, oct, color);
            fila[x * 3] = color[0];
            fila[x * 3 + 1] = color[1];
            fila[x * 3 + 2] = color[2];
        }
    }

    /**
     * Color de un punto de la imagen. Primero el disco y luego los anillos, para que el disco
     * ocluya al anillo lejano y el más cercano quede encima.
     */
    private static void punto(Planeta p, float fase, float px, float py, float pixel, int oct,
                              float[] c) {
        // Imagen -> marco girado del planeta.
        float cr = Mth.cos(p.giro), sr = Mth.sin(p.giro);
        // This rotates the image point by the spin angle into the planet's frame.
        float x = px * cr + py * sr, y = -px * sr + py * cr;

        // Dirección de la luz según la fase, en el marco girado.
        float sf = Mth.sin(fase), cf = Mth.cos(fase);
        // The light lies in the plane at the spin angle. At phase 0 it points straight at the
        // viewer (+z), and at 90 degrees it comes from the side.
        float lx = sf * cr;
        float ly = -sf * sr;
        float lz = cf;

        // Dividing y by the flattening stretches the oblate disc back into a unit circle, so r2 =
        // 1 is the rim.
        float ey = y / p.achatamiento;
        float r2 = x * x + ey * ey;
        float entrante = (float) Math.sqrt(r2);
        // Distancia al borde del disco en píxeles, para la cobertura sub-píxel.
        float dentro = (1 - entrante) / pixel;
        // The half-pixel margin lets rim pixels that are only partly covered still take a share of
        // the surface.
        boolean enDisco = dentro >= -0.5f;
        // z is the sphere's depth toward the viewer. The rim clamp keeps the root from going
        // negative for margin pixels.
        float z = enDisco ? (float) Math.sqrt(Math.max(0, 1 - Math.min(1, r2))) : 0;
        float[] pl = new float[3];
        float cobertura = 0;
        if (enDisco) {
            // A pixel centred exactly on the rim gets coverage 0.5. Half a pixel outside gets 0,
            // and half a pixel inside gets 1.
            cobertura = Mth.clamp(dentro + 0.5f, 0, 1);
            superficie(p, x, ey, z, lx, ly, lz, oct, pl);
            // The ring shadow darkens the surface before coverage is applied, so it fades out at
            // the rim together with the surface.
            if (p.anillos) sombraDeLosAnillos(p, x, ey, z, lx, ly, lz, oct, pl);
            pl[0] *= cobertura;
            pl[1] *= cobertura;
            pl[2] *= cobertura;
        }
        // El halo pinta fuera del disco y en la fracción no cubierta del borde.
        if (!enDisco || cobertura < 1) halo(p, x, y, entrante, fase, lx, ly, pl, 1 - cobertura);
        if (p.anillos) {
            float sB = Mth.sin(p.inclinacion);
            float cB = Mth.cos(p.inclinacion);
            // This is the depth where the line of sight crosses the ring plane, which is tilted by
            // the axis tilt. It divides by sin of the tilt, so the tilt must not be zero.
            float tAnillo = -y * cB / sB;
            // This is the 3D distance from the centre to the crossing point on the ring plane, in
            // planetary radii.
            float rho = (float) Math.sqrt(x * x + y * y + tAnillo * tAnillo);
            // The window is a little wider than the ring edges (1.24 to 2.27), so the smoothed
            // inner and outer edges are not cut off.
            if (rho > 1.18f && rho < 2.32f) {
                float[] col = new float[3];
                // Bordes del anillo suavizados a dos píxeles.
                float tau = anillo(rho, oct, pixel * 2, col);
                // Sombra que el planeta proyecta sobre el anillo, suavizada en su borde.
                float rl = x * lx + y * ly + tAnillo * lz;
                // perp is the distance of the ring point from the light axis through the centre.
                // Below about 1 it lies in the planet's shadow cylinder.
                float perp = (float) Math.sqrt(Math.max(0,
                        x * x + y * y + tAnillo * tAnillo - rl * rl));
                // Shadow applies only on the far side from the light (rl < 0). It fades in between
                // 0.92 and 1.07 radii from the axis.
                float sombra = rl < 0 ? 1 - Curvas.suave(0.92f, 1.07f, perp) : 0;
                // Fully shadowed ring keeps 4% of its light.
                float luz = 0.04f + 0.96f * (1 - sombra);
                // Delante del disco el anillo cubre; detrás solo asoma por la fracción no
                // cubierta del borde.
                boolean delante = !enDisco || tAnillo > z;
                if (delante) {
                    for (int k = 0; k < 3; k++) {
                        c[k] = pl[k] * (1 - tau) + col[k] * tau * luz;
                    }
                    return;
                }
                if (cobertura < 1) {
                    for (int k = 0; k < 3; k++) {
                        // Behind the disc, the ring is added only through the uncovered rim
                        // fraction, on top of the surface and halo already in pl.
                        c[k] = pl[k] + col[k] * tau * luz * (1 - cobertura);
                    }
                    return;
                }
            }
        }
        c[0] = pl[0];
        c[1] = pl[1];
        c[2] = pl[2];
    }

    /** Color de la superficie en un punto del disco, con iluminación y bruma. */
    private static void superficie(Planeta p, float x, float y, float z, float lx, float ly, float lz,
                                   int oct, float[] c) {
        // La Luna tiene su propio sombreado.
        if (p == Planeta.LUNA) {
            luna(x, y, z, lx, ly, lz, oct, c);
            return;
        }
        float sB = Mth.sin(p.inclinacion);
        float cB = Mth.cos(p.inclinacion);
        // These are latitude and longitude in the tilted body frame, so bands and spots follow the
        // inclined axis. The clamp guards asin against rounding just past ±1.
        float sinLat = Mth.clamp(y * cB + z * sB, -1, 1);
        float lat = (float) Math.asin(sinLat);
        // Longitude is in turns, in the range [-0.5, 0.5]. 0 points toward the viewer.
        float lon = (float) Math.atan2(x, -y * sB + z * cB) / TAU;

        switch (p) {
            case JUPITER -> superficieJupiter(lon, lat, oct, c);
            case SATURNO -> superficieSaturno(lon, lat, oct, c);
            case MARTE -> superficieMarte(lon, lat, oct, c);
            case VENUS -> superficieVenus(lon, lat, oct, c);
            default -> { }
        }

        // Iluminación con luz envolvente, realce atenuado y oscurecimiento hacia el limbo.
        float mu = z;
        // mu is the cosine toward the viewer and mu0 the cosine toward the light, both on the unit
        // sphere.
        float mu0 = x * lx + y * ly + z * lz;
        // Wrap light shifts the lit side forward by suavidad. For VENUS (0.28), the light reaches
        // 0 at mu0 = -0.28 instead of at 0.
        float m0 = Math.max(0, (mu0 + p.suavidad) / (1 + p.suavidad));
        // This has the form 2·mu0/(mu0+mu) of the Lommel-Seeliger law. The tiny term keeps the
        // division defined where both cosines are zero.
        float ls = 2 * m0 / (m0 + mu + 1e-4f);
        // Values above 1, near the limb facing the light, keep only 35% of their excess. For
        // example, 1.6 becomes 1.21.
        if (ls > 1) ls = 1 + (ls - 1) * 0.35f;
        // The limb falloff has exponent limbo. LUNA's 0 makes this factor exactly 1, and the 0.4
        // floor keeps the limb from going black.
        float luz = ls * (0.4f + 0.6f * (float) Math.pow(mu, p.limbo));
        // Apagado suave en el terminador.
        float vis = Curvas.suave(0, 0.08f + 1.1f * p.suavidad, m0);
        luz *= vis;

        // Bruma atmosférica hacia el limbo: color y cantidad por planeta.
        float[] bruma = switch (p) {
            case JUPITER -> new float[]{0.74f, 0.66f, 0.55f};
            case SATURNO -> new float[]{0.80f, 0.72f, 0.55f};
            case MARTE -> new float[]{0.62f, 0.60f, 0.62f};
            case VENUS -> new float[]{0.98f, 0.95f, 0.80f};
            case LUNA -> new float[]{0f, 0f, 0f};
        };
        float velo = switch (p) {
            case JUPITER -> 0.30f;
            case SATURNO -> 0.32f;
            case MARTE -> 0.22f;
            case VENUS -> 0.50f;
            case LUNA -> 0f; // sin atmósfera no hay bruma
        };
        // Crece hacia el limbo con (1 - mu)^3.
        float cantidad = velo * (float) Math.pow(1 - mu, 3);
        for (int k = 0; k < 3; k++) c[k] = Mth.lerp(cantidad, c[k], bruma[k]) * luz;
    }

    /**
     * Halo atmosférico del limbo: cae exponencialmente fuera del disco y se reparte según el
     * lado iluminado.
     */
    private static void halo(Planeta p, float x, float y, float r, float fase, float lx, float ly,
                             float[] c, float peso) {
        float fuera = r - 1;
        // Beyond 0.2 radii the halo is negligible. With zero weight there is nothing uncovered to
        // paint.
        if (fuera > 0.2f || peso <= 0) return;
        // Dirección radial del punto.
        float dx = r > 1e-4f ? x / r : 0, dy = r > 1e-4f ? y / r : 0;
        // Con la luz de frente el halo es uniforme; con la luz de lado sigue al limbo iluminado.
        float mu0Limbo = dx * lx + dy * ly;
        // At phase 0 the first smoothstep is 0, so the lerp gives a uniform 1. As the phase moves
        // toward the side, the halo follows only the limb facing the light.
        float lado = Mth.lerp(Curvas.suave(0.15f, 0.9f, Mth.sin(fase)),
                1, Curvas.suave(-0.15f, 0.4f, mu0Limbo));
        // Intensidad por planeta.
        float base = switch (p) {
            case JUPITER -> 0.14f;
            case SATURNO -> 0.10f;
            case MARTE -> 0.07f;
            case VENUS -> 0.22f;
            case LUNA -> 0f; // sin atmósfera no hay halo
        };
        // Decay scale 0.022 radii: at 0.022 outside the rim the halo is 1/e of its base. Inside
        // the rim it keeps its full base.
        float fuerza = base * (float) Math.exp(Math.max(0, fuera) / -0.022f) * lado * peso;
        float[] col = switch (p) {
            case MARTE -> new float[]{0.70f, 0.72f, 0.80f};
            case VENUS -> new float[]{0.98f, 0.94f, 0.76f};
            // JUPITER, SATURNO and LUNA share this tint. LUNA never shows it because its base
            // strength is 0.
            default -> new float[]{0.93f, 0.84f, 0.68f};
        };
        for (int k = 0; k < 3; k++) c[k] += col[k] * fuerza;
    }

    // ---- Anillos --------------------------------------------------------------------

    // Bordes de los anillos C, B y A, en radios planetarios.
    private static final float C_R = 1.24f;
    /**
     * The order C_R < B_R < 1.95 < 2.03 < A_R defines the zones in anillo, so these edges must
     * stay increasing.
     */
    private static final float B_R = 1.53f;
    private static final float A_R = 2.27f;

    // Centro y semiejes de la Gran Mancha Roja en Júpiter.
    private static final float GMR_LON = 0.075f;
    /**
     * Latitude is in radians and longitude in turns. The semi-axes are in radians after the
     * cos(latitude) scaling.
     */
    private static final float GMR_LAT = -0.385f;
    private static final float GMR_A = 0.23f;
    private static final float GMR_B = 0.12f;

    /**
     * Opacidad de los anillos a una distancia {@code rho} del centro; escribe su color en
     * {@code col}.
     */
    private static float anillo(float rho, int oct, float ancho, float[] col) {
        // Zonas C, B, división de Cassini y A, con bordes suavizados.
        float suav = Math.max(0.004f, ancho);
        // Each zone is its own smoothed window between two edges. Neighbouring windows share an
        // edge, so their weights add to about 1 across it.
        float c = Curvas.suave(C_R - suav, C_R + suav, rho) * (1 - Curvas.suave(B_R - suav, B_R + suav, rho));
        float b = Curvas.suave(B_R - suav, B_R + suav, rho) * (1 - Curvas.suave(1.95f - suav, 1.95f + suav, rho));
        float cassini = Curvas.suave(1.95f - suav, 1.95f + suav, rho) * (1 - Curvas.suave(2.03f - suav, 2.03f + suav, rho));
        float a = Curvas.suave(2.03f - suav, 2.03f + suav, rho) * (1 - Curvas.suave(A_R - suav, A_R + suav, rho));

        // Detalle radial fino, solo en las frecuencias más anchas que el píxel.
        float fino = 0;
        float amp = 0.5f;
        int o = 0;
        // Frequencies grow by 2.1 from 38 per radius. The loop stops once a wavelength is narrower
        // than 1.2 of the smoothing width, to avoid aliasing, and after at most 8 octaves.
        for (float frec = 38f; o < Math.min(oct + 1, 8) && !(1 / frec < ancho * 1.2f); frec *= 2.1f, o++) {
            fino += amp * (Procedural.ruido(rho * frec, 3.7f + o, 401 + o) - 0.5f);
            amp *= 0.62f;
        }
        // Ondulación de densidad y opacidad por zona.
        float ondas = 0.5f + 0.5f * Mth.sin(rho * 170f);
        float tauB = 0.9f * (0.8f + 0.65f * fino + 0.06f * ondas);
        float tauC = 0.13f * (0.8f + 0.9f * fino);
        float tauA = 0.60f * (0.85f + 0.7f * fino);
        // Divisiones de Encke y Keeler dentro del anillo A.
        float encke = 1 - 0.88f * (float) Math.exp(-Curvas.sq((rho - 2.215f) / Math.max(0.006f, suav)));
        float keeler = 1 - 0.7f * (float) Math.exp(-Curvas.sq((rho - 2.262f) / Math.max(0.004f, suav)));
        // The Cassini division keeps only a fixed faint opacity of 0.06.
        float tau = c * tauC + b * tauB + cassini * 0.06f + a * tauA * encke * keeler;

        // Color por zona: el C oscuro, el B claro y el A intermedio.
        float[] cc = {0.50f, 0.45f, 0.40f}, cb = {0.97f, 0.90f, 0.74f}, ca = {0.84f, 0.79f, 0.69f};
        // The colour blends use their own fixed edges, separate from the opacity edges. This keeps
        // colour transitions from depending on pixel size.
        float tb = Curvas.suave(1.5f, 1.58f, rho) * (1 - Curvas.suave(1.92f, 2.0f, rho));
        float ta = Curvas.suave(2.0f, 2.06f, rho);
        for (int k = 0; k < 3; k++) {
            // The 1.22 factor brightens the rings on purpose, so channels can end up above 1.
            col[k] = Mth.lerp(ta, Mth.lerp(tb, cc[k], cb[k]), ca[k]) * (0.92f + 0.16f * fino) * 1.22f;
        }
        // Only the opacity is clamped. The colour written to col is not.
        return Mth.clamp(tau, 0, 1);
    }

    /**
     * Oscurece la superficie donde los anillos se interponen entre ella y la luz: se corta el
     * rayo hacia la luz con el plano de los anillos.
     */
    private static void sombraDeLosAnillos(Planeta p, float x, float y, float z,
                                           float lx, float ly, float lz, int oct, float[] c) {
        float cB = Mth.cos(p.inclinacion), sB = Mth.sin(p.inclinacion);
        float sa = y * cB + z * sB;            // altura sobre el plano del anillo
        float la = ly * cB + lz * sB;          // componente de la luz a lo largo de la normal del anillo
        // sa < 0 is the side of the ring plane facing away from the light. A ray from there must
        // climb through the plane to reach the light.
        if (la < 1e-3f || sa >= 0) return;     // luz rasante o del lado opuesto: sin sombra
        // The distance along the light ray to the ring plane is positive because sa < 0 and la >
        // 0.
        float s = -sa / la;                    // parámetro de la intersección con el plano
        float qx = x + s * lx, qy = y + s * ly, qz = z + s * lz;
        float rho = (float) Math.sqrt(qx * qx + qy * qy + qz * qz);
        if (rho < 1.2f || rho > 2.3f) return;  // fuera de los anillos
        // A fixed 0.01 width and at most 6 octaves keep the shadow soft and cheap, whatever the
        // resolution.
        float tau = anillo(rho, Math.min(oct, 6), 0.01f, new float[3]);
        float k = 1 - 0.88f * tau;             // densa en B/A, leve en C, y huecos en Cassini/Encke
        c[0] *= k; c[1] *= k; c[2] *= k;
    }

    // ---- Superficies por planeta ----------------------------------------------------

    // Júpiter: zonas y cinturones deformados por ruido, la Gran Mancha Roja con su remolino,
    // óvalos blancos, festones y polos oscurecidos.
    static void superficieJupiter(float lon, float lat, int oct, float[] c) {
        // ln is the latitude normalised to [-1, 1], with the poles at ±1.
        float ln = lat / (float) (Math.PI / 2);
        float abs = Math.abs(ln);

        // Remolino de la Gran Mancha Roja: gira las coordenadas alrededor de su centro.
        float cosGmr = Mth.cos(GMR_LAT);
        // envolver keeps the spot continuous across the longitude seam. cos(latitude) turns turns
        // into distance along the parallel.
        float dxr = envolver(lon - GMR_LON) * TAU * cosGmr;
        float dyr = lat - GMR_LAT;
        float q2 = Curvas.sq(dxr / GMR_A) + Curvas.sq(dyr / GMR_B);
        // The twist is strongest at the centre (1.7 rad) and fades with the elliptical distance,
        // so the field outside the spot stays nearly untouched.
        float giro = 1.7f * (float) Math.exp(-q2 * 0.22f);
        float cg = Mth.cos(giro), sg = Mth.sin(giro);
        float dx2 = dxr * cg - dyr * sg, dy2 = dxr * sg + dyr * cg;
        // The rotation offset goes back into turns and radians, so the bands below are sampled
        // along the swirl.
        float lonS = lon + (dx2 - dxr) / (TAU * cosGmr), latS = lat + (dy2 - dyr);

        // Bandas en latitud con ondulación y turbulencia en sus bordes.
        float ondaLat = (fbm(lonS, 7, latS * 9, 11, 3) - 0.5f) * 0.06f;
        float fase0 = (latS + ondaLat) * 9.4f + 0.75f * (float) Math.sin(latS * 3.7 + 1.3);
        float banda0 = 0.5f + 0.5f * (float) Math.sin(fase0);
        // borde peaks at 1 where the band crosses its middle, between zone and belt, and drops to
        // 0 at the band centres. Turbulence is weighted toward the edges.
        float borde = 1 - Math.abs(2 * banda0 - 1);
        float wx = (fbm(lonS, 9, latS * 14, 23, 4) - 0.5f) * 0.075f * (0.3f + borde);
        float wy = (fbm(lonS + 0.37f, 11, latS * 17, 29, 4) - 0.5f) * 0.055f * (0.3f + borde);
        float lonW = lonS + wx, latW = latS + wy + ondaLat;
        float fase = latW * 9.4f + 0.75f * (float) Math.sin(latW * 3.7 + 1.3);
        float banda = Mth.clamp(0.5f + 0.5f * (float) Math.sin(fase) + 0.12f * (fbm(lonW, 5, latW * 6, 31, 3) - 0.5f), 0, 1);

        float[] zona = {0.95f, 0.89f, 0.77f}, cinturon;
        // The index counts sine periods, with boundaries at the sine minima (the belt centres).
        // Every point of one belt then shares the same hash tint.
        int k = Mth.floor((fase + (float) (Math.PI / 2)) / TAU);
        float tinte = hash(k, 3, 7);
        // Cada cinturón con su propio tono entre pardo oscuro y óxido.
        float[] oscuro = {0.50f, 0.32f, 0.23f}, oxido = {0.78f, 0.50f, 0.34f};
        cinturon = mezcla(oscuro, oxido, tinte);

        float t = Curvas.suave(0.25f, 0.75f, banda);
        c[0] = Mth.lerp(t, cinturon[0], zona[0]);
        c[1] = Mth.lerp(t, cinturon[1], zona[1]);
        c[2] = Mth.lerp(t, cinturon[2], zona[2]);

        float vetas = fbm(lonW, 36, latW * 120, 41, oct) - 0.5f;
        float nubes = fbm(lonW, 70, latW * 210, 53, oct) - 0.5f;
        // Streaks are stronger on the band edges: the weight runs from 0.35 at the centres to 1 at
        // the edges.
        float cantidad = 0.35f + 0.65f * borde;
        float k1 = 1 + vetas * 0.85f * cantidad + nubes * 0.38f;
        c[0] *= k1; c[1] *= k1; c[2] *= k1;

        // Festones oscuros en una franja estrecha al norte del ecuador.
        float festones = Curvas.suave(0.45f, 0.95f, (float) Math.sin(lonW * TAU * 11 + 5 * (fbm(lonW, 6, latW * 20, 61, 3) - 0.5f)) * 0.5f + 0.5f);
        // The strip is centred at 0.135 rad of latitude with width 0.032. It uses the unswirled
        // latitude, so it does not follow the bands.
        float franja = (float) Math.exp(-Curvas.sq((lat - 0.135f) / 0.032f));
        mezclar(c, 0.40f, 0.44f, 0.50f, 0.55f * festones * franja);

        // Óvalos blancos en el hemisferio sur.
        ovalBlanco(c, lon, lat, 0.205f, -0.62f, 0.115f, 0.065f);
        ovalBlanco(c, lon, lat, 0.46f, -0.60f, 0.085f, 0.050f);
        ovalBlanco(c, lon, lat, 0.78f, -0.64f, 0.100f, 0.055f);

        // Interior de la Gran Mancha Roja: núcleo de ladrillo, anillo oscuro y collar claro.
        float q = Mth.sqrt(q2);
        // Past 1.8 elliptical radii the core, dark ring and collar weights are all negligible, so
        // the block is skipped.
        if (q < 1.8f) {
            float ang = (float) Math.atan2(dyr / GMR_B, dxr / GMR_A);
            float espiral = (float) Math.sin(ang * 2 + q * 11 - 1.3f) * 0.5f + 0.5f;
            float vetaGmr = fbm(lon + q * 0.1f, 40, lat * 110, 67, oct) - 0.5f;
            float nucleo = 1 - Curvas.suave(0.80f, 1.0f, q);
            float[] ladrillo = mezcla(new float[]{0.66f, 0.30f, 0.21f}, new float[]{0.84f, 0.46f, 0.32f},
                    0.5f * espiral + 0.5f * (1 - q));
            float ke = 1 + vetaGmr * 0.45f;
            mezclar(c, ladrillo[0] * ke, ladrillo[1] * ke, ladrillo[2] * ke, nucleo);
            float anillo = (float) Math.exp(-Curvas.sq((q - 0.93f) / 0.07f));
            mezclar(c, 0.50f, 0.24f, 0.17f, 0.55f * anillo);

            float collar = (float) Math.exp(-Curvas.sq((q - 1.28f) / 0.17f));
            mezclar(c, 0.97f, 0.92f, 0.82f, 0.6f * collar);
        }

        // Oscurecimiento polar.
        float polo = Curvas.suave(0.6f, 0.96f, abs);
        float rugoso = 0.85f + 0.3f * fbm(lonW, 18, latW * 50, 71, Math.min(oct, 6));
        mezclar(c, 0.40f * rugoso, 0.45f * rugoso, 0.55f * rugoso, 0.7f * polo);
    }

    private static void ovalBlanco(float[] c, float lon, float lat, float lonO, float latO,
                                   float a, float b) {
        float dx = envolver(lon - lonO) * TAU * Mth.cos(latO), dy = lat - latO;
        float q = Mth.sqrt(Curvas.sq(dx / a) + Curvas.sq(dy / b));
        // Both the fill and the dark rim are negligible from 1.15 elliptical radii outward.
        if (q >= 1.15f) return;
        float k = 1 - Curvas.suave(0.72f, 1.0f, q);
        mezclar(c, 0.98f, 0.95f, 0.88f, 0.9f * k);
        // Aro más oscuro en el borde.
        float aro = (float) Math.exp(-Curvas.sq((q - 1.0f) / 0.07f));
        mezclar(c, 0.58f, 0.40f, 0.30f, 0.3f * aro);
    }

    /**
     * Saturno: bandas pastel de poco contraste, un óvalo blanco, el hexágono del polo norte,
     * el casquete sur gris y los polos oscurecidos.
     */
    static void superficieSaturno(float lon, float lat, int oct, float[] c) {
        float abs = Math.abs(lat);

        // Bandas en latitud con una leve ondulación.
        float ondaLat = (fbm(lon, 6, lat * 8, 111, 3) - 0.5f) * 0.05f;
        float fase = (lat + ondaLat) * 11 + 0.5f * (float) Math.sin(lat * 5 + 0.6);
        float banda = 0.5f + 0.5f * (float) Math.sin(fase);
        float wx = (fbm(lon, 8, lat * 12, 121, 4) - 0.5f) * 0.05f;
        float lonW = lon + wx;

        float[] oscuro = {0.76f, 0.62f, 0.42f}, claro = {0.93f, 0.83f, 0.60f};
        float t = Curvas.suave(0.2f, 0.8f, banda);
        for (int k = 0; k < 3; k++) c[k] = Mth.lerp(t, oscuro[k], claro[k]);

        // Zona ecuatorial más clara.
        mezclar(c, 0.97f, 0.89f, 0.66f, 0.55f * (float) Math.exp(-Curvas.sq(lat / 0.14f)));

        // Vetas y nubes suaves.
        float vetas = fbm(lonW, 30, lat * 100, 131, oct) - 0.5f;
        float nubes = fbm(lonW, 60, lat * 190, 141, oct) - 0.5f;
        float k1 = 1 + vetas * 0.32f + nubes * 0.16f;
        c[0] *= k1; c[1] *= k1; c[2] *= k1;

        // Un óvalo blanco en el hemisferio norte.
        ovalBlanco(c, lon, lat, 0.30f, 0.62f, 0.10f, 0.045f);

        // Hexágono del polo norte.
        float colat = (float) (Math.PI / 2) - lat;
        // Longitude is folded into a 60-degree sector. Dividing by the cosine of the offset from
        // the sector middle draws a regular hexagon.
        float ang = lon * TAU, lado = (float) (Math.PI / 3.0);
        float m = ang - lado * Mth.floor(ang / lado);
        // The radius is 0.1732 rad of colatitude at the middle of each side and about 0.2 at the
        // corners.
        float hex = 0.1732f / Mth.cos(m - lado / 2); // radio del hexágono en esa dirección
        float dentro = 1 - Curvas.suave(hex - 0.012f, hex + 0.012f, colat);
        float[] polar = {0.56f, 0.60f, 0.66f};
        float remolino = 0.85f + 0.3f * fbm(lonW, 10, colat * 40, 151, Math.min(oct, 6));
        mezclar(c, polar[0] * remolino, polar[1] * remolino, polar[2] * remolino, 0.75f * dentro);
        // Borde claro del hexágono.
        mezclar(c, 0.98f, 0.92f, 0.76f, 0.5f * (float) Math.exp(-Curvas.sq((colat - hex) / 0.012f)));
        // Casquete sur grisáceo.
        mezclar(c, 0.62f, 0.64f, 0.66f, 0.5f * Curvas.suave(1.2f, 1.5f, -lat));
        // Oscurecimiento polar.
        float polo = Curvas.suave(0.9f, 1.4f, abs);
        mezclar(c, 0.66f, 0.62f, 0.52f, 0.35f * polo);
    }

    // Marte: suelo ocre con regiones claras y oscuras, cráteres, un cañón, una mancha volcánica
    // y casquetes polares de borde irregular.
    static void superficieMarte(float lon, float lat, int oct, float[] c) {
        float abs = Math.abs(lat);

        float variacion = fbm(lon, 38, lat * 6, 201, 5);

        // Regiones claras y oscuras por máscaras continuas de ruido.
        float[] ocre = {0.80f, 0.47f, 0.27f}, claro = {0.93f, 0.66f, 0.43f}, oscuro = {0.37f, 0.24f, 0.19f};
        float[] base = mezcla(ocre, claro, Curvas.suave(0.45f, 0.7f, fbm(lon, 25, lat * 4 + 9, 211, 4)));
        float oscura = Curvas.suave(0.52f, 0.66f, fbm(lon, 25, lat * 4 + 2, 221, 5)) * (1 - Curvas.suave(0.85f, 1.15f, abs));
        // Textura fina del suelo.
        float borde = 0.88f + 0.24f * fbm(lon, 250, lat * 40, 223, Math.min(oct, 6));
        float[] suelo = mezcla(base, oscuro, oscura * 0.9f);
        c[0] = suelo[0] * (0.82f + 0.36f * variacion) * borde;
        c[1] = suelo[1] * (0.82f + 0.36f * variacion) * borde;
        c[2] = suelo[2] * (0.82f + 0.36f * variacion) * borde;

        // Cráteres a dos escalas; los pequeños solo con octavas suficientes.
        float f = craterizar(lon, lat, 56, 233, 0.3f);
        c[0] *= f; c[1] *= f; c[2] *= f;
        if (oct >= 5) {
            float g = craterizar(lon, lat, 150, 239, 0.22f);
            c[0] *= g; c[1] *= g; c[2] *= g;
        }

        // Cañón oscuro y ondulado al sur del ecuador.
        float cLat = -0.13f + 0.025f * (float) Math.sin(lon * TAU * 7);
        float dLon = envolver(lon - 0.78f);
        float largo = 1 - Curvas.suave(0.05f, 0.085f, Math.abs(dLon));
        float grieta = (float) Math.exp(-Curvas.sq((lat - cLat) / (0.01f + 0.008f * fbm(lon, 250, 0.5f, 241, 3)))) * largo;
        mezclar(c, 0.33f, 0.20f, 0.15f, 0.8f * grieta);
        // Mancha volcánica clara con centro oscuro.
        float dv = Mth.sqrt(Curvas.sq(envolver(lon - 0.62f) * TAU * Mth.cos(0.33f)) + Curvas.sq(lat - 0.33f));
        mezclar(c, 0.95f, 0.82f, 0.68f, 0.5f * (1 - Curvas.suave(0.04f, 0.075f, dv)));
        mezclar(c, 0.45f, 0.30f, 0.24f, 0.7f * (1 - Curvas.suave(0.006f, 0.014f, dv)));
        // Casquetes polares con el borde roto por ruido.
        float rotura = (fbm(lon, 88, lat * 14, 251, 4) - 0.5f) * 0.14f;
        // The noise shifts the start of each cap by up to ±0.07 rad. The caps start near 1.2 rad
        // north and 1.12 rad south.
        float norte = Curvas.suave(1.2f + rotura, 1.27f + rotura, lat);
        float sur = Curvas.suave(1.12f + rotura, 1.20f + rotura, -lat);
        float cap = Math.max(norte, sur);
        mezclar(c, 0.96f, 0.96f, 0.99f, 0.95f * cap);
    }

    /** Cráteres dispersos en una rejilla de celdas: centro, radio y presencia por hash. */
    private static float craterizar(float lon, float lat, float celdas, int semilla, float fuerza) {
        // Latitude from -π/2 to π/2 maps onto half as many rows as columns, so the cells come out
        // roughly square.
        float x = lon * celdas, y = (lat / (float) Math.PI + 0.5f) * celdas * 0.5f;
        int ix = Mth.floor(x), iy = Mth.floor(y);
        float resultado = 1;
        // A centre lies 0.15 to 0.85 into its cell, and a crater reaches up to 0.46 × 1.5 of a
        // cell, so a 3×3 neighbourhood covers every crater that can touch the point.
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int cx = ix + dx, cy = iy + dy;
                // Only the hash uses the wrapped column, so craters match across the seam. The
                // centre uses the unwrapped column, so distance stays continuous.
                int cxw = Math.floorMod(cx, (int) celdas);
                // Solo algunas celdas tienen cráter.
                if (hash(cxw, cy, semilla) > 0.3f) continue;
                float ox = cx + 0.15f + 0.7f * hash(cxw, cy, semilla + 1);
                float oy = cy + 0.15f + 0.7f * hash(cxw, cy, semilla + 2);
                float rad = 0.16f + 0.3f * hash(cxw, cy, semilla + 3);
                float d = Mth.sqrt(Curvas.sq(x - ox) + Curvas.sq(y - oy)) / rad;
                if (d > 1.5f) continue;
                // Cuenco oscuro con un borde apenas más brillante.
                float cuenco = (1 - Curvas.suave(0.55f, 1.0f, d)) * 0.35f;
                float filo = (float) Math.exp(-Curvas.sq((d - 1.0f) / 0.12f)) * 0.22f;
                resultado *= 1 - fuerza * cuenco + fuerza * filo * 0.6f;
            }
        }
        // Overlapping craters multiply, so the result is clamped to keep dark pits and bright rims
        // within bounds.
        return Mth.clamp(resultado, 0.5f, 1.25f);
    }

    // Venus: nubes crema con un giro de gran escala en longitud, vetas débiles y polos más claros.
    static void superficieVenus(float lon, float lat, int oct, float[] c) {
        float abs = Math.abs(lat);

        float[] base = {0.96f, 0.91f, 0.74f}, sombra = {0.84f, 0.76f, 0.54f};
        // The longitude shift grows with latitude, which shears the clouds into a large-scale
        // swirl.
        float giro = (fbm(lon, 3, lat * 3 + 5, 301, 4) - 0.5f) * 0.5f + lat * 0.45f * (float) Math.sin(lat * 2);
        float lonW = lon + giro;
        float grande = fbm(lonW, 4, lat * 5, 311, 5);
        // Manchas oscuras de gran escala, más débiles hacia los polos.
        float y = Curvas.suave(0.5f, 0.78f, grande) * (1 - 0.5f * Curvas.suave(0.9f, 1.4f, abs));
        for (int k = 0; k < 3; k++) c[k] = Mth.lerp(0.55f * y, base[k], sombra[k]);

        float vetas = fbm(lonW, 18, lat * 60, 321, oct) - 0.5f;
        float finas = fbm(lonW, 40, lat * 130, 331, oct) - 0.5f;
        float k1 = 1 + 0.05f * vetas + 0.025f * finas;
        c[0] *= k1; c[1] *= k1; c[2] *= k1;

        // Polos más claros.
        mezclar(c, 1.0f, 0.97f, 0.84f, 0.50f * Curvas.suave(1.0f, 1.45f, abs));
    }

    // ---- Luna -----------------------------------------------------------------------

    /** Mar lunar elíptico: centro (longitud en vueltas, latitud en radianes), semiejes y tinte. */
    private record Mar(float lon, float lat, float a, float b, float tinte) {}

    private static final Mar[] MARES = {
            new Mar(-0.047f,  0.56f, 0.34f, 0.30f,  0.6f),
            new Mar( 0.050f,  0.49f, 0.21f, 0.20f, -0.5f),
            new Mar( 0.086f,  0.14f, 0.27f, 0.22f, -0.9f),
            new Mar( 0.142f, -0.14f, 0.18f, 0.20f, -0.3f),
            new Mar( 0.164f,  0.30f, 0.12f, 0.10f, -0.2f),
            new Mar(-0.042f, -0.37f, 0.20f, 0.17f,  0.4f),
            new Mar(-0.108f, -0.42f, 0.10f, 0.10f,  0.5f),
            new Mar(-0.158f,  0.31f, 0.36f, 0.46f,  0.8f),
            new Mar( 0.000f,  0.98f, 0.60f, 0.07f,  0.2f),
            new Mar( 0.010f,  0.10f, 0.11f, 0.10f, 0.0f),};

    /** Cráter joven brillante con rayos: centro, radio y alcance de los rayos. */
    private record Joven(float lon, float lat, float radio, float rayos) {}

    private static final Joven[] JOVENES = {
            new Joven(-0.031f, -0.75f, 0.030f, 0.9f),
            new Joven(-0.056f,  0.18f, 0.034f, 0.45f),
            new Joven(-0.106f,  0.14f, 0.022f, 0.30f),
            new Joven(-0.130f,  0.40f, 0.022f, 0.20f),
            new Joven( 0.092f,  0.34f, 0.016f, 0.25f),};

    /**
     * Luna: altiplanos claros, mares oscuros, cráteres jóvenes con rayos y un relieve de
     * cráteres por niveles que inclina la normal del sombreado. Sin atmósfera.
     */
    private static void luna(float x, float y, float z, float lx, float ly, float lz, int oct, float[] c) {
        // LUNA has no tilt or flattening, so latitude and longitude come straight from the sphere
        // point.
        float lat = (float) Math.asin(Mth.clamp(y, -1, 1));
        float lon = (float) Math.atan2(x, z) / TAU;
        float mu = Math.max(0.05f, Mth.cos(lat));

        // Altiplanos claros con variación de albedo a dos escalas.
        float alto = 0.60f + 0.14f * (fbm(lon, 57, lat * 9, 501, 5) - 0.5f)
                + 0.05f * (fbm(lon, 377, lat * 60, 503, Math.min(oct, 6)) - 0.5f);
        float[] albedo = {alto, alto * 0.985f, alto * 0.95f};

        // Mares: manda el más cubriente, con el borde deformado por ruido; su tinte se guarda.
        float mar = 0f, tinte = 0f;
        for (Mar m : MARES) {
            float dx = envolver(lon - m.lon()) * TAU * Mth.cos(m.lat()), dy = lat - m.lat();
            float q = Mth.sqrt(Curvas.sq(dx / m.a()) + Curvas.sq(dy / m.b()));
            // Points more than 1.5 elliptical radii out are skipped before the noise. The two
            // noise terms can pull the edge in by at most about 0.39.
            if (q > 1.5f) continue; // demasiado lejos del mar
            q += (fbm(lon + m.lon(), 75, lat * 12, 511, 4) - 0.5f) * 0.55f
                    + (fbm(lon + m.lon(), 276, lat * 44, 513, 4) - 0.5f) * 0.22f;
            float k = 1 - Curvas.suave(0.5f, 1.05f, q);
            // The strongest mare wins rather than being added, so overlapping maria do not get
            // darker than one mare.
            if (k > mar) { mar = k; tinte = m.tinte(); }
        }
        // Albedo oscura de los mares, teñida según el mar dominante.
        float rugoso = 0.85f + 0.3f * fbm(lon, 251, lat * 40, 521, Math.min(oct, 6));
        float[] oscuro = {0.34f + 0.035f * tinte, 0.335f, 0.34f - 0.035f * tinte};
        for (int k = 0; k < 3; k++) albedo[k] = Mth.lerp(mar * 0.92f, albedo[k], oscuro[k] * rugoso);

        // Cráteres jóvenes claros que elevan la albedo con su manto y sus rayos.
        for (Joven j : JOVENES) {
            float dx = envolver(lon - j.lon()) * TAU * Mth.cos(j.lat()), dy = lat - j.lat();
            float d = Mth.sqrt(dx * dx + dy * dy);
            // Rays fade as exp(-d / (0.45 · reach)). Beyond 1.2 times the reach they are
            // negligible.
            if (d > j.rayos() * 1.2f) continue;
            // Rayos direccionales que se diluyen con la distancia.
            float ang = (float) Math.atan2(dy, dx) / TAU;
            float haz = (float) Math.pow(fbm(ang + 0.31f * j.lon(), 18, d * 2 + 0.3f, 531, 4), 2.4) * 2.2f;
            // The rays start between 1.2 and 2.5 crater radii, so they stay off the bright mantle.
            float rayo = (float) Math.exp(-d / (j.rayos() * 0.45f)) * Mth.clamp(haz, 0, 1.4f)
                    * Curvas.suave(j.radio() * 1.2f, j.radio() * 2.5f, d);
            // Manto difuso alrededor del cráter.
            float manto = (float) Math.exp(-Curvas.sq(d / (j.radio() * 2.20f)));
            float mas = Math.min(0.55f, 0.42f * rayo + 0.30f * manto);
            // The brightening is capped at 0.55 per crater. Adding an amount scaled by (1 -
            // 0.6·albedo) gives bright areas less gain, and the min keeps albedo at or below 1.
            for (int k = 0; k < 3; k++) albedo[k] = Math.min(1, albedo[k] + mas * (1 - albedo[k] * 0.6f));
        }

        // Relieve de cráteres por niveles de rejilla: acumula la pendiente y modula la albedo.
        float gx = 0, gy = 0, sombraAlbedo = 1;
        // There are 2 to 7 levels, two fewer than the noise octaves. Each level doubles the grid:
        // 12, 24, 48 cells around.
        int niveles = Mth.clamp(oct - 2, 2, 7);
        for (int l = 0; l < niveles; l++) {
            int celdas = 12 << l;
            // One cell's width in radians along the equator. Crater radii are 0.13 to 0.43 of it.
            float lado = TAU / celdas;
            float u = lon * celdas, v = (lat / (float) Math.PI + 0.5f) * celdas * 0.5f;
            int iu = Mth.floor(u), iv = Mth.floor(v);
            for (int dv = -1; dv <= 1; dv++) {
                for (int du = -1; du <= 1; du++) {
                    int cu = iu + du, cv = iv + dv;
                    int cuw = Math.floorMod(cu, celdas);
                    // Menos cráteres en los mares.
                    if (hash(cuw, cv, 600 + l) > (l == 0 ? 0.30f : l <= 2 ? 0.58f : 0.46f) * (1 - 0.6f * mar)) continue;
                    float cLon = (cu + 0.15f + 0.7f * hash(cuw, cv, 610 + l)) / celdas;
                    float cLat = ((cv + 0.15f + 0.7f * hash(cuw, cv, 620 + l)) / (celdas * 0.5f) - 0.5f) * (float) Math.PI;
                    float r = lado * (0.13f + 0.30f * hash(cuw, cv, 630 + l));
                    float ddx = envolver(lon - cLon) * TAU * Mth.cos(cLat), ddy = lat - cLat;
                    float d = Mth.sqrt(ddx * ddx + ddy * ddy);
                    // The exact centre is skipped because the radial direction below divides by d.
                    if (d > r * 1.6f || d < 1e-6f) continue;
                    // Pendiente radial: cuenco, borde y, en los niveles grandes, pico central.
                    float q = (d - r) / (0.18f * r);
                    // q is 0 at the rim. The first term rises inside the bowl, and the Gaussian
                    // term adds the raised rim.
                    float pendiente = (d < r ? 0.42f * d / r : 0f) + (-0.7f * q * (float) Math.exp(-q * q));
                    // A central peak appears only in the three largest levels, and only for
                    // craters wider than 0.05 rad.
                    if (l <= 2) pendiente += -0.22f * (d / (0.12f * r)) * (float) Math.exp(-Curvas.sq(d / (0.12f * r))) * (r > 0.05f ? 1 : 0);
                    // The slope is added in east and north components. Neighbouring craters sum.
                    gx += pendiente * ddx / d; gy += pendiente * ddy / d;
                    // Interior algo más oscuro y borde algo más claro en los cráteres grandes.
                    if (l <= 3) {
                        if (d < r) sombraAlbedo *= 1 - 0.05f * (1 - d / r);
                        else sombraAlbedo *= 1 + 0.045f * (float) Math.exp(-q * q);
                    }
                }
            }
        }
        for (int k = 0; k < 3; k++) albedo[k] = Mth.clamp(albedo[k] * sombraAlbedo, 0, 1);

        // Normal inclinada por el gradiente sobre el plano tangente (base este/norte).
        float h = Math.max(0.02f, (float) Math.sqrt(x * x + z * z));
        // The basis is east = (z, 0, -x)/h and north = (-xy, h, -yz)/h, both tangent to the unit
        // sphere at (x, y, z).
        float ex = z / h, ez = -x / h, nx2 = -x * y / h, ny2 = h, nz2 = -y * z / h;
        float escala = 0.85f;
        float px = x - escala * (gx * ex + gy * nx2), py = y - escala * (gy * ny2), pz = z - escala * (gx * ez + gy * nz2);
        float n = (float) Math.sqrt(px * px + py * py + pz * pz);
        px /= n; py /= n; pz /= n;
        // The viewer cosine uses the unperturbed sphere, floored at 0.02 so the ratio below stays
        // bounded at the limb.
        float mu0n = Math.max(0.02f, z);

        // Iluminación sobre la normal inclinada, apagada más allá del terminador de la esfera.
        float mu0 = px * lx + py * ly + pz * lz;
        float m0 = Math.max(0, mu0);
        float ls = 2 * m0 / (m0 + mu0n + 1e-3f);
        // Values above 1 keep only 12% of their excess, a harder cap than on the other planets.
        if (ls > 1) ls = 1 + (ls - 1) * 0.12f;
        // The terminator follows the smooth sphere, 0.015 beyond it, so tilted crater walls cannot
        // light up the night side.
        float luz = ls * Curvas.suave(0, 0.03f, x * lx + y * ly + z * lz + 0.015f);
        for (int k = 0; k < 3; k++) c[k] = albedo[k] * luz * 0.88f;
    }

    // ---- Ruido ----------------------------------------------------------------------

    /** Ruido de valor con interpolación suave, periódico en x con {@code periodo}. */
    private static float ruido(float x, float y, int s, int periodo) {
        int ix = Mth.floor(x), iy = Mth.floor(y);
        float fx = x - ix, fy = y - iy;
        // Smoothstep weights (3t² - 2t³) give zero slope at the cell corners, so the value noise
        // has no creases.
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);

        // Wrapping the column indices makes the noise repeat every periodo units in x.
        int i0 = Math.floorMod(ix, periodo), i1 = Math.floorMod(ix + 1, periodo);
        float a = hash(i0, iy, s), b = hash(i1, iy, s);
        float c = hash(i0, iy + 1, s), d = hash(i1, iy + 1, s);
        return Mth.lerp(fy, Mth.lerp(fx, a, b), Mth.lerp(fx, c, d));
    }

    /**
     * Suma por octavas. {@code vueltas} se multiplica por {@code celdas} y el periodo se duplica
     * con cada octava, de modo que el ruido da la vuelta completa en longitud sin costura.
     */
    private static float fbm(float vueltas, int celdas, float y, int s, int octavas) {
        // Dividing by the summed amplitudes keeps the result in the same range as one octave,
        // whatever the octave count.
        float suma = 0, amp = 0.5f, total = 0;
        float x = vueltas * celdas;
        int periodo = celdas;
        for (int o = 0; o < octavas; o++) {
            suma += amp * ruido(x, y, s + o * 101, periodo);
            total += amp;
            amp *= 0.52f;
            x *= 2;
            y *= 2;
            // x and the period double together, so every octave still repeats once per longitude
            // turn.
            periodo *= 2;
        }
        return suma / total;
    }

    private static float hash(int x, int y, int s) {
        return Procedural.hash(x, y, s);
    }

    /** Diferencia envuelta al intervalo {@code [-0,5, 0,5)}. */
    private static float envolver(float d) {
        // For example, 0.7 becomes -0.3 and -0.5 stays -0.5.
        return d - Mth.floor(d + 0.5f);
    }

    private static float[] mezcla(float[] a, float[] b, float t) {
        return new float[]{
                Mth.lerp(t, a[0], b[0]),
                Mth.lerp(t, a[1], b[1]),
                Mth.lerp(t, a[2], b[2])
        };
    }

    /** Mezcla un píxel existente hacia un color objetivo. */
    private static void mezclar(float[] c, float r, float g, float b, float t) {
        // A weight of 0 or less leaves the pixel as it is. Weights are not clamped above 1.
        if (t <= 0) return;
        c[0] = Mth.lerp(t, c[0], r);
        c[1] = Mth.lerp(t, c[1], g);
        c[2] = Mth.lerp(t, c[2], b);
    }
}

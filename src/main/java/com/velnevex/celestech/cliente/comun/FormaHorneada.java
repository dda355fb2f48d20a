package com.velnevex.celestech.cliente.comun;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/**
 * Geometría de un hueso GeckoLib <b>horneada una sola vez</b> en una malla de quads
 * (posición + uv), con la rotación propia de cada cubo ya aplicada.
 *
 * <p><b>Layout</b>:
 * <ul>
 *   <li>{@code vertices}: 20 floats por quad — 4 vértices de {@code x,y,z,u,v}.</li>
 *   <li>{@code normales}: 3 por quad, la normal del quad rotada con su cubo.</li>
 *   <li>{@code centros}: centro geométrico de cada quad, usado para descartar las caras que
 *       miran lejos de la cámara sin promediar 4 vértices por quad en cada frame.</li>
 *   <li>{@code uvs}: 4 por quad, el rectángulo UV mínimo/máximo.</li>
 *   <li>{@code cubo}: a qué cubo pertenece cada quad; los quads de un mismo cubo son
 *       contiguos.</li>
 * </ul>
 */
public final class FormaHorneada {

    /** Coseno mínimo entre normal y dirección de vista para descartar una cara. */
    private static final float COS_MINIMO = 0.001f;

    /** Indica si un rectángulo de la textura es completamente opaco. */
    @FunctionalInterface
    public interface Opacidad {
        /** {@code u0,v0} esquina mínima del rectángulo UV, {@code u1,v1} esquina máxima. */
        boolean opaca(float u0, float v0, float u1, float v1);
    }

    /** Destino de un vértice transformado. */
    @FunctionalInterface
    public interface Sumidero {
        /**
         * Receives positions already transformed by the pose and normals in pose space.
         */
        void vertice(float x, float y, float z, int color, float u, float v,
                     int overlay, int luz, float nx, float ny, float nz);
    }

    /** Malla horneada y caché de las caras descartables resueltas para una textura dada. */
    public static final class Horneado {
        private final float[] vertices;     // 20 por quad
        private final float[] normales;     // 3 por quad
        private final float[] centros;      // 3 por quad
        private final float[] uvs;          // 4 por quad
        private final int[] cubo;           // índice de cubo por quad
        /**
         * Also per quad: true when the quad belongs to a box cube.
         */
        private final boolean[] geometrica; // null = ningún cubo es caja
        /** Quads descartables por quad resueltos para la textura pedida; {@code null} = ninguno. */
        private boolean[] cerrada;
        /** Textura para la que se resolvió {@link #cerrada}; {@code null} = nunca resuelto. */
        private Object textura;
        /** Tangentes por quad (xyz, w = paridad) y centroide UV; 6 floats por quad, calculadas
         *  de forma perezosa. */
        private float[] tangentes;

        private Horneado(float[] vertices, float[] normales, float[] centros, float[] uvs,
                         int[] cubo, boolean[] geometrica) {
            this.vertices = vertices;
            this.normales = normales;
            this.centros = centros;
            this.uvs = uvs;
            this.cubo = cubo;
            this.geometrica = geometrica;
        }

        public float[] vertices() { return vertices; }
        public float[] normales() { return normales; }
        public int caras() { return normales.length / 3; }

        /**
         * Tangente y centroide UV por quad, derivados de las posiciones y UVs de los tres primeros
         * vértices de cada cara. Empaquetados como 6 floats por quad ({@code tx,ty,tz,w,uc,vc}):
         * {@code w} es la paridad {@code ±1} (0 si la tangente es nula) y {@code (uc,vc)} el
         * centroide de las 4 UVs del quad.
         */
        public float[] tangentes() {
            // Computed once on first call and cached; the array returned is shared, not a copy.
            float[] t = tangentes;
            if (t != null) return t;
            int caras = caras();
            t = new float[6 * caras];
            for (int q = 0; q < caras; q++) {
                int i = q * 20;
                float x0 = vertices[i], y0 = vertices[i + 1], z0 = vertices[i + 2];
                float u0 = vertices[i + 3], v0 = vertices[i + 4];
                float u1 = vertices[i + 8], v1 = vertices[i + 9];     // vértice 1
                float u2 = vertices[i + 13], v2 = vertices[i + 14];   // vértice 2
                float e1x = vertices[i + 5] - x0, e1y = vertices[i + 6] - y0, e1z = vertices[i + 7] - z0;
                float e2x = vertices[i + 10] - x0, e2y = vertices[i + 11] - y0, e2z = vertices[i + 12] - z0;
                float du1 = u1 - u0, dv1 = v1 - v0, du2 = u2 - u0, dv2 = v2 - v0;
                float det = du1 * dv2 - du2 * dv1;
                // Degenerate UVs (det 0) skip the scaling instead of dividing by zero; the tangent
                // is then unnormalized.
                float r = det == 0f ? 1f : 1f / det;
                float tx = r * (dv2 * e1x - dv1 * e2x);
                float ty = r * (dv2 * e1y - dv1 * e2y);
                float tz = r * (dv2 * e1z - dv1 * e2z);
                float bx = r * (-du2 * e1x + du1 * e2x);
                float by = r * (-du2 * e1y + du1 * e2y);
                float bz = r * (-du2 * e1z + du1 * e2z);
                float nx = normales[3 * q], ny = normales[3 * q + 1], nz = normales[3 * q + 2];
                // Paridad: w = sign(bitangente·(t×n)).
                float gx = ty * nz - tz * ny;
                float gy = tz * nx - tx * nz;
                float gz = tx * ny - ty * nx;
                // A null tangent gets w=0 so consumers can tell it apart from a real ±1 parity.
                float w = (tx == 0f && ty == 0f && tz == 0f) ? 0f
                        : (bx * gx + by * gy + bz * gz < 0f ? -1f : 1f);
                int o = 6 * q;
                t[o] = tx;
                t[o + 1] = ty;
                t[o + 2] = tz;
                t[o + 3] = w;
                t[o + 4] = (u0 + u1 + u2 + vertices[i + 18]) * 0.25f;  // centroide UV
                t[o + 5] = (v0 + v1 + v2 + vertices[i + 19]) * 0.25f;  // (u3,v3 en el offset 18/19)
            }
            tangentes = t;
            return t;
        }

        public float[] uvs() { return uvs; }
        /** {@code true} si al menos un cubo es una caja con las 6 caras (elegible para la poda). */
        public boolean hayCajas() { return geometrica != null; }
        /** Quads descartables resueltos, o {@code null} si ninguno. */
        public boolean @Nullable [] cerrada() { return cerrada; }
        /** Textura por la que se resolvió {@link #cerrada}. */
        @Nullable
        public Object textura() { return textura; }

        /** A qué cubo pertenece cada quad. */
        public int[] cubo() { return cubo; }
        /** Centro geométrico de cada quad en la pose del modelo. */
        public float[] centros() { return centros; }
    }

    /** Vector auxiliar reutilizado; no es seguro entre hilos. */
    private static final Vector3f NORMAL = new Vector3f();

    private FormaHorneada() {}

    /**
     * Resuelve contra una textura qué quads pueden descartarse al mirar lejos de la cámara: los
     * de un cubo-caja solo si <em>todos</em> sus quads caen sobre zonas opacas. No hace nada si
     * la clave es la misma que la ya resuelta.
     */
    public static void resolver(Horneado h, Object clave, Opacidad opacidad) {
        // clave must not be null. Changing texture always resets the previous result before
        // recomputing.
        if (clave.equals(h.textura)) return;
        h.textura = clave;
        h.cerrada = null;
        if (h.geometrica == null) return;
        int caras = h.caras();
        boolean[] cerrada = new boolean[caras];
        boolean alguna = false;
        // Walks runs of quads sharing a cube; this relies on hornear keeping each cube's quads
        // contiguous.
        for (int a = 0, b;
             a < caras;
             a = b) {
            for (b = a + 1;
                 b < caras && h.cubo[b] == h.cubo[a];
                 b++) {
            }
            // All quads of a run share the same geometrica value, so checking the first one is
            // enough.
            if (h.geometrica[a]) {
                boolean opaco = true;
                for (int q = a;
                     q < b && opaco;
                     q++) opaco = opacidad.opaca(h.uvs[4 * q], h.uvs[4 * q + 1], h.uvs[4 * q + 2], h.uvs[4 * q + 3]);
                if (opaco) {
                    for (int q = a; q < b; q++) cerrada[q] = true;
                    alguna = true;
                }
            }
        }
        // cerrada stays null when no cube qualifies, letting seleccionar skip projection entirely.
        if (alguna) h.cerrada = cerrada;
    }

    /**
     * Transforma las normales de cada quad a la pose dada y marca como no visibles los quads
     * descartables que miran lejos de la cámara. Si todos los quads de un cubo quedan ocultos,
     * el cubo entero vuelve a ser visible.
     * @return los quads a mandar
     */
    public static int seleccionar(Horneado h, Matrix4f m, Matrix3f nm, boolean[] visibles,
                                  float[] normalesPose) {
        float[] n = h.normales;
        float[] c = h.centros;
        boolean[] cerrada = h.cerrada;
        int[] cubo = h.cubo;
        int caras = h.caras();
        int mandadas = caras;
        float m00 = m.m00(), m01 = m.m01(), m02 = m.m02(), m10 = m.m10(), m11 = m.m11(), m12 = m.m12();
        float m20 = m.m20(), m21 = m.m21(), m22 = m.m22(), m30 = m.m30(), m31 = m.m31(), m32 = m.m32();
        float eps2 = COS_MINIMO * COS_MINIMO;
        for (int q = 0; q < caras; q++) {
            nm.transform(n[3 * q], n[3 * q + 1], n[3 * q + 2], NORMAL);
            float nx = NORMAL.x, ny = NORMAL.y, nz = NORMAL.z;
            normalesPose[3 * q] = nx;
            normalesPose[3 * q + 1] = ny;
            normalesPose[3 * q + 2] = nz;
            visibles[q] = true;
            // Solo los quads descartables se proyectan.
            if (cerrada == null || !cerrada[q]) continue;
            float cx = c[3 * q], cy = c[3 * q + 1], cz = c[3 * q + 2];
            float px = m00 * cx + m10 * cy + m20 * cz + m30;
            float py = m01 * cx + m11 * cy + m21 * cz + m31;
            float pz = m02 * cx + m12 * cy + m22 * cz + m32;
            // Positive d means the normal points along the vector from the eye to the quad centre,
            // i.e. away from the viewer in view space.
            float d = nx * px + ny * py + nz * pz;
            // Se descarta solo si el coseno entre normal y posición supera COS_MINIMO; comparado
            // al cuadrado para evitar la raíz.
            if (d > 0f && d * d > eps2 * (nx * nx + ny * ny + nz * nz) * (px * px + py * py + pz * pz)) {
                visibles[q] = false;
                mandadas--;
            }
        }
        if (cerrada == null) return mandadas;
        // Un cubo con todos sus quads descartados vuelve a mostrarse entero.
        for (int a = 0, b;
             a < caras;
             a = b) {
            for (b = a + 1;
                 b < caras && cubo[b] == cubo[a];
                 b++) {
            }
            // Runs not marked closed never had a quad hidden, so they are skipped.
            if (!cerrada[a]) continue;
            boolean alguna = false;
            for (int q = a;
                 q < b;
                 q++) alguna |= visibles[q];
            // Hiding every face of a cube would make it vanish; this happens when the view falls
            // inside it, so the whole cube is drawn again.
            if (!alguna) {
                for (int q = a; q < b; q++) visibles[q] = true;
                mandadas += b - a;
            }
        }
        return mandadas;
    }

    /**
     * Recorte de visibilidad en Y: un quad visible solo se mantiene si la Y de su centro cae
     * dentro de {@code [yMin, yMax]}.
     * @return los quads que quedan visibles
     */
    public static int recortarY(Horneado h, boolean[] visibles, float yMin, float yMax) {
        // Works in the model pose centres, not view space; only clears flags, never sets them.
        float[] c = h.centros;
        int caras = h.caras();
        int quedan = 0;
        for (int q = 0; q < caras; q++) {
            if (visibles[q]) {
                float y = c[3 * q + 1];
                if (y < yMin || y > yMax) visibles[q] = false;
            }
            if (visibles[q]) quedan++;
        }
        return quedan;
    }

    /**
     * Escribe los quads visibles al sumidero, transformando las posiciones con {@code m}.
     * @param visibles máscara por quad, o {@code null} para escribirlos todos
     * @param normalesPose las normales ya transformadas que entregó {@link #seleccionar}, o
     *        {@code null} para transformarlas aquí con {@code nm}
     * @return los quads emitidos
     */
    public static int escribir(Horneado h, Matrix4f m, Matrix3f nm, boolean @Nullable [] visibles,
                               float @Nullable [] normalesPose, Sumidero sumidero,
                               int color, int overlay, int luz) {
        float m00 = m.m00(), m01 = m.m01(), m02 = m.m02(), m10 = m.m10(), m11 = m.m11(), m12 = m.m12();
        float m20 = m.m20(), m21 = m.m21(), m22 = m.m22(), m30 = m.m30(), m31 = m.m31(), m32 = m.m32();
        float[] v = h.vertices;
        float[] n = h.normales;
        int i = 0;
        int escritas = 0;
        // q steps over normals 3 at a time while i steps 20 floats per quad, so both indices must
        // advance together, including on skipped quads.
        for (int q = 0; q < n.length; q += 3) {
            if (visibles != null && !visibles[q / 3]) {
                i += 20;
                continue;
            }
            float nx, ny, nz;
            if (normalesPose != null) {
                nx = normalesPose[q];
                ny = normalesPose[q + 1];
                nz = normalesPose[q + 2];
            } else {
                // Falls back to the shared NORMAL vector; not thread safe.
                nm.transform(n[q], n[q + 1], n[q + 2], NORMAL);
                nx = NORMAL.x;
                ny = NORMAL.y;
                nz = NORMAL.z;
            }
            escritas++;
            for (int k = 0; k < 4; k++) {
                float x = v[i++], y = v[i++], z = v[i++];
                sumidero.vertice(m00 * x + m10 * y + m20 * z + m30, m01 * x + m11 * y + m21 * z + m31,
                        m02 * x + m12 * y + m22 * z + m32, color, v[i++], v[i++], overlay, luz, nx, ny, nz);
            }
        }
        return escritas;
    }

    /**
     * Hornea un hueso. Los cubos cuyo lado mayor es menor que {@code minimo} se omiten; solo se
     * incluyen los quads de 4 vértices, conservando el orden de cubos y de quads.
     */
    public static Horneado hornear(GeoBone hueso, float minimo) {
        // First pass only counts, so the arrays are sized exactly; its filters must match the
        // second pass or the indices would go out of range.
        int caras = 0;
        for (GeoCube cubo : hueso.getCubes()) {
            if (lado(cubo) >= minimo) {
                for (GeoQuad q : cubo.quads()) {
                    if (q != null && q.vertices().length == 4) caras++;
                }
            }
        }
        float[] vertices = new float[caras * 4 * 5];
        float[] normales = new float[caras * 3];
        float[] centros = new float[caras * 3];
        float[] uvs = new float[caras * 4];
        boolean[] geometrica = new boolean[caras];
        int[] cuboDe = new int[caras];
        boolean alguna = false;
        int iv = 0;
        int in = 0;
        int cara = 0;
        int nCubo = 0;
        Vector3f p = new Vector3f();
        Vector3f nr = new Vector3f();
        for (GeoCube cubo : hueso.getCubes()) {
            if (lado(cubo) < minimo) continue;
            boolean caja = esCaja(cubo);
            alguna |= caja;
            // Pivots are in model pixel units; dividing by 16 turns them into block units like the
            // vertex positions.
            float px = (float) cubo.pivot().x() / 16f;
            float py = (float) cubo.pivot().y() / 16f;
            float pz = (float) cubo.pivot().z() / 16f;
            // Rotación del cubo alrededor de su pivote, en orden Z·Y·X.
            Matrix4f local = new Matrix4f().translate(px, py, pz)
                    .rotateZ((float) cubo.rotation().z()).rotateY((float) cubo.rotation().y())
                    .rotateX((float) cubo.rotation().x()).translate(-px, -py, -pz);
            // Rotation only, no translation: normals must not be shifted by the pivot.
            Matrix3f giro = new Matrix3f().rotateZ((float) cubo.rotation().z())
                    .rotateY((float) cubo.rotation().y()).rotateX((float) cubo.rotation().x());
            for (GeoQuad q : cubo.quads()) {
                if (q == null || q.vertices().length != 4) continue;
                // La normal del quad se gira con la misma rotación que sus vértices.
                giro.transform(q.normal(), nr);
                arreglarCuboPlano(cubo, nr);
                normales[in++] = nr.x;
                normales[in++] = nr.y;
                normales[in++] = nr.z;
                // Start values beyond the 0..1 UV range so the first vertex always sets the min
                // and max.
                float sx = 0, sy = 0, sz = 0, u0 = 2, v0 = 2, u1 = -1, v1 = -1;
                for (GeoVertex vx : q.vertices()) {
                    local.transformPosition(vx.position(), p);
                    vertices[iv++] = p.x;
                    vertices[iv++] = p.y;
                    vertices[iv++] = p.z;
                    vertices[iv++] = vx.texU();
                    vertices[iv++] = vx.texV();
                    sx += p.x;
                    sy += p.y;
                    sz += p.z;
                    u0 = Math.min(u0, vx.texU());
                    v0 = Math.min(v0, vx.texV());
                    u1 = Math.max(u1, vx.texU());
                    v1 = Math.max(v1, vx.texV());
                }
                centros[3 * cara] = sx / 4f;
                centros[3 * cara + 1] = sy / 4f;
                centros[3 * cara + 2] = sz / 4f;
                uvs[4 * cara] = u0;
                uvs[4 * cara + 1] = v0;
                uvs[4 * cara + 2] = u1;
                uvs[4 * cara + 3] = v1;
                // Stored per quad so resolver can check a cube's run by its first quad.
                geometrica[cara] = caja;
                cuboDe[cara] = nCubo;
                cara++;
            }
            nCubo++;
        }
        // geometrica is passed only when at least one box exists, so hayCajas() means there is
        // something to prune.
        return new Horneado(vertices, normales, centros, uvs, cuboDe, alguna ? geometrica : null);
    }

    /** Caja con volumen, sin espejo y con sus 6 quads de 4 vértices presentes. */
    private static boolean esCaja(GeoCube cubo) {
        if (!(cubo.size().x() > 0 && cubo.size().y() > 0 && cubo.size().z() > 0)
                || cubo.mirror()) return false;
        GeoQuad[] quads = cubo.quads();
        // Only a cube with exactly 6 complete quads is closed, so hiding its back faces cannot
        // reveal a hole.
        if (quads.length != 6) return false;
        for (GeoQuad q : quads) {
            if (q == null || q.vertices().length != 4) return false;
        }
        return true;
    }

    private static double lado(GeoCube cubo) {
        return Math.max(cubo.size().x(), Math.max(cubo.size().y(), cubo.size().z()));
    }

    /** En cubos planos (alguna dimensión a cero), las componentes negativas de la normal
     *  perpendiculares al plano se invierten para que apunten en sentido positivo. */
    private static void arreglarCuboPlano(GeoCube cubo, Vector3f n) {
        // A flat cube has one real face seen from both sides; forcing the sign keeps its normal
        // consistent so the lighting does not flip.
        if (n.x < 0 && (cubo.size().y() == 0 || cubo.size().z() == 0)) n.x = -n.x;
        if (n.y < 0 && (cubo.size().x() == 0 || cubo.size().z() == 0)) n.y = -n.y;
        if (n.z < 0 && (cubo.size().x() == 0 || cubo.size().y() == 0)) n.z = -n.z;
    }
}

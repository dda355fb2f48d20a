package com.velnevex.celestech.cliente.mesa;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.Luz;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.cliente.medicion.Ablacion;
import com.velnevex.celestech.cliente.plataforma.LlamasCohete;
import com.velnevex.celestech.implantes.mesa.CoreografiaMesa;
import com.velnevex.celestech.implantes.mesa.EstadoMesa;
import com.velnevex.celestech.implantes.mesa.GrabadoMesa;
import com.velnevex.celestech.implantes.mesa.MesaImplantesBE;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.util.Curvas;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Los efectos visuales de la mesa: el circuito grabado, el laser, las chispas, los anillos y las motas de halo.
 * El renderer le pasa la pose y los puntos que el modelo acaba de articular en este frame.
 *
 * <ul>
 * <li><b>Laser:</b> un haz en capas (corona naranja, ambar y nucleo blanco) que ondula sobre su eje, mas una
 * hebra en espiral.</li>
 * <li><b>Chispas:</b> salen del punto de corte mientras el laser corta y siguen cayendo hasta apagarse.</li>
 * <li><b>Motas:</b> pulso en la pinza, fogonazo en el punto de corte y en el emisor.</li>
 * <li><b>Nada ensucia cuando no fabrica.</b> Si no hay trabajo ni nada pendiente, no se dibuja nada.</li>
 * </ul>
 */
public final class EfectosMesa {
    private EfectosMesa() {}

    /** Puntos articulares ya calculados por el modelo en el frame corriente. */
    public static final class Puntos {
        @Nullable
        public Vector3f laser;   // emisor del laser
        @Nullable
        public Vector3f pinza;   // punta de la pinza
        @Nullable
        public Vector3f implante; // implante
        public void limpiar() { implante = null; pinza = null; laser = null; }
    }

    private static final ResourceLocation HALO = CelesTech.id("textures/misc/halo_llama.png");
    private static final float[] NARANJA = {1.00F, 0.50F, 0.12F};
    private static final float[] AMBAR = {1.00F, 0.72F, 0.30F};
    private static final float[] BLANCO = {1.00F, 0.96F, 0.86F};

    private static final float PLATO_Y = 0F;
    private static final float CUBIERTA_Y = -0.0875F;
    private static final float PLATO_R = 0.19F;

    private static final int MAX_CHISPAS = 160;

    /** Estado por mesa: chispas y el reloj para integrar. Las pinta SIEMPRE, aunque ya no fabrique (es lo que
     *  baila mientras muere). */
    private static final Map<MesaImplantesBE, Estado> ESTADOS = new MapaDeMaquinas<>();

    private static final class Estado {
        final List<Chispa> chispas = new ArrayList<>();
        float ultimoT = -1F;
        float acumulado;
        final RandomSource azar = RandomSource.create();
    }

    private static final class Chispa {
        float x, y, z, vx, vy, vz, vida, edad;
    }

    /** Motas del frame, en un arreglo reutilizado. */
    private static final class Motas {
        /** x, y, z, radio, intensidad */
        final float[] d = new float[2560];
        int n;
        void add(float x, float y, float z, float radio, float intensidad) {
            int k = n * 5;
            // Silently drops motes past capacity: 2560 floats divided by 5 per mote gives at most
            // 512 motes per frame.
            if (k + 5 > d.length) return;
            d[k] = x; d[k + 1] = y; d[k + 2] = z; d[k + 3] = radio; d[k + 4] = intensidad;
            n++;
        }
    }

    private static final Motas MOTAS = new Motas();
    private static final Vector3f ESCALA = new Vector3f();

    /* Escrachos para la geometria (set()+add()+div(): jamas un .new por esquina). */
    private static final Vector3f CA = new Vector3f(), CB = new Vector3f();
    private static final Vector3f CL = new Vector3f(), CL2 = new Vector3f();
    private static final Map<Integer, float[][]> TABLAS = new HashMap<>();

    /* Cuanto cuestan los efectos mientras la mesa fabrica. */
    public static long nanos, llamadas;
    /**
     * Returns the average milliseconds per call since the last read and resets both counters; with
     * no calls it returns 0 instead of dividing by zero.
     */
    public static double mediaMs() {
        double ms = llamadas == 0 ? 0 : (nanos / 1e6) / llamadas;
        nanos = 0;
        llamadas = 0;
        return ms;
    }

    /**
     * Dibuja los efectos de la mesa con los puntos de laser/agarre/implante que el modelo termino de articular
     * en este frame. Si no fabrica y no queda nada pendiente, no dibuja nada.
     */
    public static void dibujar(MesaImplantesBE mesa, float partialTick, PoseStack ps, MultiBufferSource buffers,
            float t, Puntos pts) {
        long t0 = System.nanoTime();
        // The timing in finally is counted only while the table is fabricating, so idle frames do
        // not lower the average that mediaMs reports.
        try { dibujarInterno(mesa, partialTick, ps, buffers, t, pts); }
        finally { if (mesa.fabricando()) { nanos += System.nanoTime() - t0; llamadas++; } }
    }

    private static void dibujarInterno(MesaImplantesBE mesa, float partialTick, PoseStack ps, MultiBufferSource buffers,
            float t, Puntos pts) {
        // Nothing is drawn without the implant point; beyond 48 blocks the squared distance is
        // compared against 48*48.
        if (Ablacion.sinHalos || mesa.getLevel() == null || pts.implante == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.player.distanceToSqr(mesa.getBlockPos().getCenter()) > 48D * 48D) return;

        // One Estado per table, created on first use; it holds the sparks and the clock between
        // frames.
        Estado est = ESTADOS.computeIfAbsent(mesa, k -> new Estado());
        boolean fabricando = mesa.fabricando();
        /* Lo que espera en la salida. */
        ItemStack sale = mesa.inventario().getStackInSlot(9);
        float tFin = mesa.segundosDesdeTerminar(t);
        float p = fabricando ? mesa.progresoVivo(partialTick) : 0F;
        // The laser cuts only while fabricating, in the FUNCIONANDO state and with no pause;
        // otherwise iLaser is 0 and neither laser nor sparks are emitted.
        boolean enPuesto = fabricando && mesa.estado() == EstadoMesa.FUNCIONANDO && mesa.pausa() == 0;

        /* ¿Hay algo que dibujar? Si no fabrica y esta todo frio, no hay nada que entregar ni que bailar. */
        if (!fabricando && sale.isEmpty() && tFin > 2F && est.chispas.isEmpty()) return;

        VisualMesa vis = VisualMesa.de(mesa);
        vis.actualizar(mesa, partialTick, t);
        CoreografiaMesa.Objetivo ob = vis.objetivo;

        Matrix4f pose = ps.last().pose();
        double[] pl = vis.placa(); // El centro EXACTO del plato segun la animacion del bloque.
        float caraY = (float) pl[1] + 0.2F;
        Vector3f c = CARA;
        aPunto(pose, (float) pl[0], caraY, (float) pl[2], c);
        Camera cam = mc.gameRenderer.getMainCamera();
        Vector3f izq = cam.getLeftVector(), arriba = cam.getUpVector();
        Motas motas = MOTAS;
        // MOTAS is shared and reset every frame, so it only works while drawing happens on one
        // thread, one table at a time.
        motas.n = 0;
        VertexConsumer luz = TiposRender.luz(buffers);

        /* --- El laser solo corta mientras la mesa trabaja en su puesto; el circuito solo existe mientras hay
         *      objetivo y la placa se ve. --- */
        float iLaser = enPuesto ? (float) vis.laser : 0F;

        Vector3f trabajo = null;
        if (ob != null && fabricando && vis.placaVisible()) {
            circuito(luz, pose, pl, ob, p);
            if (pts.laser != null && iLaser > 0.02F) {
                /* El punto de corte: sobre la cara, en la posicion del objetivo. */
                trabajo = punto(pose, (float) (pl[0] + ob.u()), caraY + 0.1F, (float) (pl[2] + ob.v()));
                laser(luz, pts.laser, trabajo, t, iLaser);
                motas.add(trabajo.x, trabajo.y, trabajo.z, 0.060F, 0.95F * iLaser);
                motas.add(trabajo.x, trabajo.y, trabajo.z, 0.130F, 0.22F * iLaser);
                motas.add(pts.laser.x, pts.laser.y, pts.laser.z, 0.050F, 0.50F * iLaser);
            }
        }

        /* --- La pinza agarrando: un pulso de luz en la punta, maximo a mitad del agarre. --- */
        if (pts.pinza != null && vis.agarre > 0.03) {
            float v = (float) vis.agarre;
            // 4v(1-v) is 0 at v=0 and v=1 and peaks at 1 when v=0.5, so the pulse is strongest
            // halfway through the grip.
            float pulso = 4F * v * (1F - v);
            motas.add(pts.pinza.x, pts.pinza.y, pts.pinza.z, 0.045F + 0.030F * pulso, 0.30F + 0.60F * pulso);
        }

        /* --- Al posarse la pieza: un anillo que se abre sobre la cara del plato. --- */
        if (fabricando && ob != null) {
            // The ring opens over a progress window of width 0.06 starting at 0.205; it is drawn
            // only while posa lies strictly between 0 and 1, and it fades quadratically.
            float posa = (p - 0.205F) / 0.06F;
            if (posa > 0F && posa < 1F) {
                circulo(luz, new Vector3f(c).add(0F, 0.004F, 0F), 0.030F + 0.220F * posa, AMBAR,
                        0.70F * (1F - posa) * (1F - posa), 0.008F, 28);
            }
            /* Al final del trabajo: un anillo que se abre bajo la camara. */
            float guarda = (p - 0.936F) / 0.06F;
            if (guarda > 0F && guarda < 1F) {
                Vector3f cam2 = punto(pose, (float) CoreografiaMesa.CAMARA[0], 18.6F,
                        (float) CoreografiaMesa.CAMARA[2]);
                circulo(luz, cam2, 0.030F + 0.120F * guarda, AMBAR, 0.70F * (1F - guarda) * (1F - guarda), 0.008F, 24);
            }
            /* Los anillos alrededor del plato: solo cuando el haz esta prendido. */
            if (iLaser > 0.02F) anillosDelPlato(luz, punto(pose, (float) pl[0], 19.75F, (float) pl[2]), t, iLaser);
        }

        /* --- Al terminar: UNA onda que se abre desde el centro. --- */
        if (tFin < 1.80F) {
            Vector3f cp = punto(pose, 0F, 18.6F, 0F);
            // u runs from 0 to 1 over the 1.8 s after finishing; the ring grows and its alpha
            // falls as (1-u)^2.
            float u = tFin / 1.80F;
            circulo(luz, cp, 0.10F + u * 0.62F, AMBAR, 0.50F * (1F - u) * (1F - u), 0.012F, 40);
            circulo(luz, cp, 0.10F + u * 0.50F, NARANJA, 0.25F * (1F - u) * (1F - u), 0.025F, 40);
        }

        /* --- Las chispas: crack en los puntos de corte. --- */
        chispas(luz, est, trabajo, c, t, iLaser);

        /* --- Motas: halos de cara a la camara. --- */
        VertexConsumer halos = buffers.getBuffer(TiposRender.resplandor(HALO));
        for (int i = 0; i < motas.n; i++) {
            int k = i * 5;
            ESCALA.set(motas.d[k], motas.d[k + 1], motas.d[k + 2]);
            sprite(halos, ESCALA, izq, arriba, motas.d[k + 3], LlamasCohete.color(Mth.clamp(motas.d[k + 4], 0F, 1F)));
        }
    }

    /* Escrachos propios del circuito y el centro de la cara. */
    private static final Vector3f TA = new Vector3f(), TB = new Vector3f(), CARA = new Vector3f();

    /* ==================================================================================================
     *  El circuito grabado en la cara activa: lo escribe el LASER al moverse. Cada trecho nace blanco-
     *  caliente y se apaga a rojo oscuro: es calor que se va, no un plano que se dibuja.
     * ==================================================================================================
     */
    private static void circuito(VertexConsumer vc, Matrix4f pose, double[] placa, CoreografiaMesa.Objetivo ob, float p) {
        double g = ob.grabado();
        if (g <= 0) return;
        float y = (float) placa[1] + 0.2F + 0.12F;
        /* Ancho de la ventana de progreso en que el laser graba el recorrido. */
        double span = 0.40499999999999997;
        for (int i = 1; i < GrabadoMesa.puntos(); i++) {
            if (GrabadoMesa.salto(i)) continue;
            double s0 = GrabadoMesa.acumulada(i - 1) / GrabadoMesa.LARGO;
            double s1 = GrabadoMesa.acumulada(i) / GrabadoMesa.LARGO;
            // Segments are ordered by accumulated length: once the engraved fraction g fails to
            // pass a segment's start, no later segment is drawn either.
            if (g <= s0) break;
            double[] a = GrabadoMesa.punto(i - 1);
            double[] b = GrabadoMesa.punto(i);
            double bu = b[0], bv = b[1];
            // The segment the laser is currently on is cut off at the reached fraction k, so the
            // trace grows smoothly.
            if (g < s1) {
                double k = (g - s0) / (s1 - s0);
                bu = a[0] + (b[0] - a[0]) * k;
                bv = a[1] + (b[1] - a[1]) * k;
            }
            /* Edad del segmento: se tiñe segun cuando lo pintó el laser. */
            double edad = p - (0.33 + 0.5 * (s0 + Math.min(g, s1)) * span);
            float f = (float) Mth.clamp(edad / 0.07, 0, 1); // 0 recien pintado → 1 frio
            float r = 1F, gg = Mth.clamp(0.97F - f * 0.55F, 0.35F, 1F), bb = Mth.clamp(0.75F - f * 1.4F, 0.08F, 1F);
            float al = 0.95F - 0.50F * f;
            aPunto(pose, (float) (placa[0] + a[0]), y, (float) (placa[2] + a[1]), TA);
            aPunto(pose, (float) (placa[0] + bu), y, (float) (placa[2] + bv), TB);
            // Segments that project to a single point are skipped; the wider glow is drawn only
            // while f is below 0.6, and it fades out toward 0.6.
            if (!perpendicular(TA, TB, 0.006F, CL)) continue;
            Luz.cinta(vc, TA, TB, CL, CL, r, gg, bb, al, al);
            if (f < 0.6F && perpendicular(TA, TB, 0.014F, CL)) {
                Luz.cinta(vc, TA, TB, CL, CL, 1F, 0.50F, 0.12F, 0.25F * (1F - f / 0.6F), 0.25F * (1F - f / 0.6F));
            }
        }
    }

    /** Coordenadas del bloque (pixeles) a las de la pose, en un {@link Vector3f} ya reservado (nunca un
     *  {@code .new} por llamada). */
    private static void aPunto(Matrix4f pose, float x, float y, float z, Vector3f dest) {
        // The model uses pixels (16 per block); dividing by 16 turns them into block units before
        // applying the pose.
        pose.transformPosition(x / 16F, y / 16F, z / 16F, dest);
    }

    private static void item(MultiBufferSource buffers, ItemStack stack,
            Vector3f pos, float escala, float giro, float frente, float banda, float alfaAbajo, float alfaArriba,
            boolean fantasma) {
        Minecraft mc = Minecraft.getInstance();
        PoseStack ps = new PoseStack();
        ps.translate(pos.x, pos.y, pos.z);
        ps.mulPose(Axis.YP.rotation(giro));
        ps.scale(escala, escala, escala);
        /* El tinte ambar de lo fantasma se aplica en cada vertice. */
        float[] tinte = fantasma ? new float[]{1.0F, 0.62F, 0.22F} : new float[]{1.0F, 1.0F, 1.0F};
        MultiBufferSource env = tipo -> new AlfaPorAltura(
                buffers.getBuffer(TiposRender.itemTraslucido()), frente, banda, alfaAbajo, alfaArriba,
                tinte[0], tinte[1], tinte[2]);
        mc.getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED, 0x00F000F0,
                OverlayTexture.NO_OVERLAY, ps, env, mc.level, 0);
    }

    /* ==================================================================================================
     *  El laser: un haz en capas. Corona naranja, ambar y nucleo blanco, con ondas transversales en los
     *  dos planos normales y una hebra en espiral alrededor del eje. Va del emisor al punto de corte.
     * ==================================================================================================
     */
    private static final float[] EJE = new float[3 * 13];
    private static final float[] ESP = new float[3 * 13];
    private static final float[] SENO_PI = new float[13];
    static {
        // Precomputed sine envelope over the 13 points: it is 0 at the emitter and at the cut
        // point, so the waves and the spiral do not move the beam's ends.
        for (int i = 0; i <= 12; i++) SENO_PI[i] = (float) Math.sin(Math.PI * i / 12.0);
    }

    private static void laser(VertexConsumer vc, Vector3f a, Vector3f b, float t, float intensidad) {
        final int n = 12;
        float dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
        float largo = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (largo < 0.0001F) return;
        dx /= largo; dy /= largo; dz /= largo;
        // The first normal is the cross product of the direction with the emitter position; if
        // that is degenerate (the beam points through the origin), it falls back to the Y axis.
        float n1x = dy * a.z - dz * a.y, n1y = dz * a.x - dx * a.z, n1z = dx * a.y - dy * a.x;
        float l1 = (float) Math.sqrt(n1x * n1x + n1y * n1y + n1z * n1z);
        if (l1 < 0.000001F) { n1x = 0; n1y = 1; n1z = 0; } else { n1x /= l1; n1y /= l1; n1z /= l1; }
        float n2x = dy * n1z - dz * n1y, n2y = dz * n1x - dx * n1z, n2z = dx * n1y - dy * n1x;

        /* Respiro: el haz no es un cilindro muerto, vibra sobre el eje. */
        float respira = 0.88F + 0.12F * Mth.sin(t * 7.3F) * Mth.sin(t * 3.1F + 1F);
        // The width never drops below 40%, even at low intensity.
        float ancho = Mth.clamp(0.40F + intensidad * 0.60F, 0.4F, 1);

        /* Poliline del eje, con las ondas transversales ya aplicadas en los dos planos normales. */
        for (int i = 0; i <= n; i++) {
            float s = i / (float) n;
            float env = SENO_PI[i];
            float ond = 0.005F * env * Mth.sin(s * 11F - t * 16F);
            float ond2 = 0.004F * env * Mth.sin(s * 7F - t * 12F + 2F);
            float px = a.x + s * (b.x - a.x) + ond * n1x + ond2 * n2x;
            float py = a.y + s * (b.y - a.y) + ond * n1y + ond2 * n2y;
            float pz = a.z + s * (b.z - a.z) + ond * n1z + ond2 * n2z;
            EJE[3 * i] = px; EJE[3 * i + 1] = py; EJE[3 * i + 2] = pz;
            /* Espiral chiquita alrededor del eje. */
            float fi = s * 15F - t * 20F;
            float r = 0.014F * (0.4F + env);
            float cf = Mth.cos(fi) * r, sf = Mth.sin(fi) * r;
            ESP[3 * i] = px + cf * n1x + sf * n2x;
            ESP[3 * i + 1] = py + cf * n1y + sf * n2y;
            ESP[3 * i + 2] = pz + cf * n1z + sf * n2z;
        }
        /* La corona naranja, la capa ambar, el nucleo blanco y la hebra espiral. */
        trazoPlano(vc, EJE, n + 1, 0.070F * ancho, NARANJA[0], NARANJA[1], NARANJA[2], 0.17F * intensidad * respira);
        trazoPlano(vc, EJE, n + 1, 0.030F * ancho, AMBAR[0], AMBAR[1], AMBAR[2], 0.55F * intensidad * respira);
        trazoPlano(vc, EJE, n + 1, 0.008F * ancho, BLANCO[0], BLANCO[1], BLANCO[2], 0.95F * intensidad * respira);
        trazoPlano(vc, ESP, n + 1, 0.005F, AMBAR[0], AMBAR[1], AMBAR[2], 0.7F * intensidad);
    }

    /** Tira siguiendo el trazado (cada segmento con su PROPIO plano perpendicular). */
    private static void trazoPlano(VertexConsumer vc, float[] p, int puntos, float ancho, float r, float g, float b,
            float a) {
        for (int i = 0; i + 1 < puntos; i++) {
            CA.set(p[3 * i], p[3 * i + 1], p[3 * i + 2]);
            CB.set(p[3 * i + 3], p[3 * i + 4], p[3 * i + 5]);
            if (!perpendicular(CA, CB, ancho, CL)) continue;
            Luz.cinta(vc, CA, CB, CL, CL, r, g, b, a, a);
        }
    }

    /** Plano perpendicular al segmento a→b: el "fuera" va a {@code fuera}, a distancia {@code ancho}. Devuelve
     *  false si el segmento es degenerado. */
    private static boolean perpendicular(Vector3f a, Vector3f b, float ancho, Vector3f fuera) {
        float dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
        float ld = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (ld < 0.000001F) return false;
        dx /= ld; dy /= ld; dz /= ld;
        // The "outward" direction is the cross product of the segment with position a; because the
        // pose is relative to the camera, the ribbon roughly faces the viewer.
        fuera.set(dy * a.z - dz * a.y, dz * a.x - dx * a.z, dx * a.y - dy * a.x);
        float ll = fuera.length();
        if (ll < 0.000001F) fuera.set(0, 1, 0); else fuera.div(ll);
        fuera.mul(ancho);
        return true;
    }

    /* ==================================================================================================
     *  Los anillos del plato: tres anillos que se abren desde el centro mientras el haz esta prendido.
     *  Cada anillo es una faja plana sobre aro precomputado.
     * ==================================================================================================
     */
    private static void anillosDelPlato(VertexConsumer vc, Vector3f c, float t, float marcha) {
        for (int k = 0; k < 3; k++) {
            // The three rings are offset by a third of a phase; the period shrinks from 1.6 s to
            // 1.2 s at full intensity.
            float ph = Lucero.frac(t / (1.6F - 0.4F * marcha) + k / 3F);
            float a = (1F - ph) * (1F - ph);
            circulo(vc, new Vector3f(c).add(0F, 0.003F, 0F), 0.040F + 0.210F * ph, AMBAR, 0.40F * a * marcha, 0.007F, 28);
            circulo(vc, new Vector3f(c).add(0F, 0.003F, 0F), 0.040F + 0.210F * ph, NARANJA, 0.12F * a * marcha, 0.016F, 28);
        }
    }

    /* ==================================================================================================
     *  Las chispas ("crack"): pellizcos de plasma en el punto de corte. Se emiten MIENTRAS el laser muerde
     *  y, ya lanzadas, siguen su parabola y se apagan SOLAS aunque el haz se corte. Blanco-calientes al
     *  salir, naranja al apagarse, y rebotan un poquito en el plato (para que no se hundan).
     * ==================================================================================================
     */
    private static void chispas(VertexConsumer vc, Estado est, @Nullable Vector3f trabajo, Vector3f c, float t, float iLaser) {
        // dt is 0 on the first call (ultimoT starts at -1) and clamped to at most 0.05 s, so a
        // stalled or paused frame never throws sparks far in one step or emits a burst.
        float dt = est.ultimoT < 0 ? 0 : Mth.clamp(t - est.ultimoT, 0, 0.05F);
        est.ultimoT = t;
        /* Emision: ~75 chispas/s por punto de corte, con la intensidad del haz. */
        if (trabajo != null && dt > 0) {
            // Fractional sparks carry over between frames: at 75 per second and full intensity, a
            // 0.016 s frame adds 1.2, emits one spark and keeps 0.2 for the next frame.
            est.acumulado += dt * 75F * iLaser;
            while (est.acumulado >= 1F && est.chispas.size() < MAX_CHISPAS) {
                est.acumulado -= 1F;
                Chispa s = new Chispa();
                // Sparks are stored relative to the plate face centre c, so they follow the face
                // if the pose moves between frames.
                s.x = trabajo.x - c.x; s.y = trabajo.y - c.y; s.z = trabajo.z - c.z;
                float v = 0.70F + est.azar.nextFloat() * 1.9F;
                s.vx = (est.azar.nextFloat() - 0.5F) * 2F * v;
                s.vy = (0.35F + est.azar.nextFloat() * 0.9F) * v;
                s.vz = (est.azar.nextFloat() - 0.5F) * 2F * v;
                s.vida = 0.45F + est.azar.nextFloat() * 0.75F;
                est.chispas.add(s);
            }
            // The carry-over is capped at 3 so that, when the list is full at MAX_CHISPAS, the
            // backlog does not pour out all at once as soon as room frees up.
            est.acumulado = Math.min(est.acumulado, 3F);
        }
        /* Integracion de vuelo + rebote en el plato. */
        for (int i = est.chispas.size() - 1; i >= 0; i--) {
            Chispa s = est.chispas.get(i);
            s.edad += dt;
            if (s.edad >= s.vida) { est.chispas.remove(i); continue; }
            s.vy -= 9.5F * dt;
            s.x += s.vx * dt; s.y += s.vy * dt; s.z += s.vz * dt;
            /* Rebote: dentro del radio del plato el suelo es el plato; fuera, la cubierta. Al tocarlo sube y se
             * frena un poco. */
            float suelo = s.x * s.x + s.z * s.z < 0.0361F ? PLATO_Y : CUBIERTA_Y;
            // Only bounces while moving down; each bounce keeps 42% of the vertical speed and 70%
            // of the horizontal, and below 0.25 it sets vy to 0 so the spark settles instead of
            // jittering.
            if (s.y < suelo && s.vy < 0) { s.y = suelo; s.vy = -s.vy * 0.42F; s.vx *= 0.7F; s.vz *= 0.7F; if (Math.abs(s.vy) < 0.25F) s.vy = 0; }
        }
        /* Dibujo: punta blanco-caliente con cola naranja oscura (cinta corta en la direccion del vuelo). */
        for (Chispa s : est.chispas) {
            float f = s.edad / s.vida;
            float r = 1F, g = Mth.clamp(1F - f * 1.15F, 0.12F, 1F), b = Mth.clamp(0.85F - f * 2.2F, 0, 1);
            float a = (1F - f * f) * 0.95F;
            CA.set(c.x + s.x, c.y + s.y, c.z + s.z);
            CB.set(CA.x - s.vx * 0.022F, CA.y - s.vy * 0.022F, CA.z - s.vz * 0.022F); // cola = un paso atras
            // A stopped spark would give a null tail; a 0.004 downward one is forced so
            // perpendicular does not discard it.
            if (CA.distanceSquared(CB) < 0.0000001F) { CB.set(CA.x, CA.y - 0.004F, CA.z); }
            if (!perpendicular(CA, CB, 0.0045F * (1F - 0.5F * f), CL)) continue;
            CL2.set(CL).mul(0.6F);
            Luz.cinta(vc, CA, CB, CL, CL2, r, g, b, a, a * 0.10F);
        }
    }

    /* Un aro horizontal de {@code lados} segmentos, con la tabla de cosenos/senos reutilizada por numero de lados. */
    private static void circulo(VertexConsumer vc, Vector3f c, float r, float[] col, float alfa, float ancho, int lados) {
        // Rings that are almost invisible are not drawn, which also skips them once the fade has
        // finished.
        if (alfa <= 0.01F) return;
        // The cos/sin table is cached by number of sides and has n+1 entries so that i+1 closes
        // the ring without a modulo.
        float[][] tabla = TABLAS.computeIfAbsent(lados, n -> {
            float[][] t = new float[2][n + 1];
            for (int i = 0; i <= n; i++) {
                t[0][i] = Mth.cos(2F * (float) Math.PI * i / n);
                t[1][i] = Mth.sin(2F * (float) Math.PI * i / n);
            }
            return t;
        });
        for (int i = 0; i < lados; i++) {
            CA.set(c.x + tabla[0][i] * r, c.y, c.z + tabla[1][i] * r);
            CB.set(c.x + tabla[0][i + 1] * r, c.y, c.z + tabla[1][i + 1] * r);
            /* Tira cruzada sobre el segmento del aro. */
            float dx = CB.x - CA.x, dy = CB.y - CA.y, dz = CB.z - CA.z;
            float ld = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (ld < 0.000001F) continue;
            dx /= ld; dy /= ld; dz /= ld;
            CL.set(dy * CA.z - dz * CA.y, dz * CA.x - dx * CA.z, dx * CA.y - dy * CA.x);
            float ll = CL.length();
            if (ll < 0.000001F) CL.set(0, 1, 0); else CL.div(ll);
            CL.mul(ancho);
            Luz.cinta(vc, CA, CB, CL, CL, col[0], col[1], col[2], alfa, alfa);
        }
    }

    /** Punto del modelo (coordenadas de pixel del bloque) a las de la pose, en un {@link Vector3f} nuevo. */
    private static Vector3f punto(Matrix4f pose, float x, float y, float z) {
        // Unlike aPunto, this returns a new Vector3f, so the result can be kept across calls that
        // reuse the shared vectors.
        return pose.transformPosition(new Vector3f(x / 16F, y / 16F, z / 16F));
    }

    /**
     * Four vertices of a quad facing the camera, built on its left and up vectors, with UVs
     * covering the full texture.
     */
    private static void sprite(VertexConsumer vc, Vector3f c, Vector3f izq, Vector3f arriba, float r, int color) {
        esquina(vc, c, izq, arriba, r, r, color, 0, 0);
        esquina(vc, c, izq, arriba, r, -r, color, 0, 1);
        esquina(vc, c, izq, arriba, -r, -r, color, 1, 1);
        esquina(vc, c, izq, arriba, -r, r, color, 1, 0);
    }

    private static void esquina(VertexConsumer vc, Vector3f c, Vector3f izq, Vector3f arriba, float a, float b,
                                int color, float u, float v) {
        // Full light 0x00F000F0 so the halos glow the same whatever the surrounding lighting is.
        vc.addVertex(c.x + izq.x * a + arriba.x * b, c.y + izq.y * a + arriba.y * b, c.z + izq.z * a + arriba.z * b)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0x00F000F0)
                .setNormal(0, 1, 0);
    }

    private static final class Lucero {
        static float suave(float x) { return Curvas.suave(x); }
        static float frac(float x) { return Luz.frac(x); }
    }
}

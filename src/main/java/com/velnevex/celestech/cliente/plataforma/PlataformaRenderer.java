package com.velnevex.celestech.cliente.plataforma;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.anexo.PantallasAnexo;
import com.velnevex.celestech.cliente.cinematica.EstadoRodaje;
import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.velnevex.celestech.cliente.comun.ContenidoMonitor;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.velnevex.celestech.cliente.medicion.Ablacion;
import com.velnevex.celestech.cliente.medicion.Medicion;
import com.velnevex.celestech.plataforma.CinematicaPluma;
import com.velnevex.celestech.plataforma.FaseCohete;
import com.velnevex.celestech.plataforma.FaseMontaje;
import com.velnevex.celestech.plataforma.PlataformaBE;
import com.velnevex.celestech.plataforma.TrayectoriaCohete;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * Plataforma de lanzamiento: {@link Modelo} dibuja la estructura y anima la
 * pluma, los brazos y las abrazaderas; el cohete se delega en
 * {@link CoheteRenderer}.
 * <p>
 * Las cajas de cada dibujo llevan a propósito una banda gorda de margen
 * para que la estela y el cohete en vuelo no se salgan de ellas.
 */
public class PlataformaRenderer extends RendererMaquina<PlataformaBE> {

    /** Distancia de dibujo normal desde el suelo. */
    private static final double DISTANCIA_TIERRA = 128;

    /** Distancia de dibujo con la calidad maxima de rodaje. */
    private static final double DISTANCIA_CIELO = 512;

    /**
     * Below the squared-distance checks, the draw reach grows from 128 to 512 blocks only while
     * maximum filming quality is on; it is read each call, so toggling the quality takes effect on
     * the next frame.
     */
    private static double distanciaTierra() {
        return EstadoRodaje.calidadMaxima() ? DISTANCIA_CIELO : DISTANCIA_TIERRA;
    }

    /** Alto del modelo del cohete y margen por encima de la punta. */
    private static final double ALTO_MODELO = 21;
    private static final double MARGEN_ALTURA = 10;

    private static final double ANCHO_MODELO = 4.0;
    /** Margen por debajo del cohete para que la llama no se salga de la caja. */
    private static final double MARGEN_LLAMA = 15;

    private static final LucesPlataforma LUCES = new LucesPlataforma();
    private static final MonitorPlataforma MONITOR = new MonitorPlataforma();

    private final CoheteRenderer cohete;

    public PlataformaRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new Modelo());
        this.cohete = new CoheteRenderer();
    }

    @Override
    protected @Nullable ProgramaLuces<PlataformaBE> programaLuces() {
        return LUCES;
    }

    @Override
    protected Map<String, ContenidoMonitor<PlataformaBE>> pantallasSecundarias() {
        return PantallasAnexo.PLATAFORMA;
    }

    @Override
    protected @Nullable ContenidoMonitor<PlataformaBE> contenidoMonitor() {
        return MONITOR;
    }

    @Override
    protected @Nullable PantallaEnMonitor pantallaEnMonitor(PlataformaBE be) {
        return PlataformaScreen.enMonitor(be);
    }

    @Override
    protected boolean usaArmazonAuto() {
        return false;
    }

    /** La plataforma se ve de lejos: nunca se oculta. */
    @Override
    protected boolean puedeOcultarse(PlataformaBE be) {
        return false;
    }

    /**
     * The block entity's detail level is capped at 1, whatever higher value the base renderer
     * would compute.
     */
    @Override
    protected int nivelDetalle(PlataformaBE be) {
        // Nunca pasa del nivel 1
        return Math.min(1, super.nivelDetalle(be));
    }

    @Override
    public void render(PlataformaBE be, float pt, PoseStack pose, MultiBufferSource buffers, int luz, int overlay) {
        // Poses de este frame para el cohete, la torre, el montaje y la grua
        var p = be.poseCohete(pt);
        // These visual poses are written before the unformed early return so that the model's
        // animation code, which reads them, always sees this frame's values.
        be.poseVisual = p;
        be.movimientoVisual = TrayectoriaCohete.de(p);
        be.poseTorreVisual = be.poseTorre(pt);
        var montaje = be.poseMontaje(pt);
        be.poseMontajeVisual = montaje;
        be.gruaPoseVisual = be.poseGrua(pt);
        be.gruaModuloVisual = be.gruaModuloVisual();

        // Sin formar es una estructura como las demas
        if (!be.isFormado()) {
            super.render(be, pt, pose, buffers, luz, overlay);
            return;
        }
        // During the shadow pass both the distance and frustum checks are skipped, and the seat
        // effects and halos are not drawn.
        var sombras = CompatShaders.pasadaSombras();
        var cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // En la pasada de sombras no se recorta por el campo de vision
        Frustum frustum = sombras ? null : Minecraft.getInstance().levelRenderer.getFrustum();

        // La plataforma entera: solo dentro de la distancia y del campo de vision
        var caja = cajaPlataforma(be);
        // The squared distance is compared with the squared reach, so 128 blocks becomes 16384 and
        // no square root is needed.
        if (sombras
                || (caja.distanceToSqr(cam) <= distanciaTierra() * distanciaTierra()
                        && (frustum == null || frustum.isVisible(caja)))) {
            super.render(be, pt, pose, buffers, luz, overlay);
            if (!sombras) {
                EfectosAsiento.dibujar(be, pt, pose, buffers);
            }
        }

        // El cohete: el montado o lanzado, o la parte que la pluma va izando
        boolean llevaParte = be.gruaModuloVisual >= 0 && be.gruaPoseVisual.parteVisible();
        // The rocket is drawn when it is mounted or launched, or when the boom is carrying a
        // visible part. It can pass the frustum through its own box or through the hanging part's
        // box, so a part still on the boom is not culled while the rocket box is off screen.
        if (p.visible() && (montaje.hayCohete() || llevaParte)
                && (sombras || (coheteCerca(be, p, cam)
                        && (frustum == null
                                || frustum.isVisible(cajaCohete(be, p))
                                || (llevaParte && frustum.isVisible(cajaParte(be, be.gruaPoseVisual))))))) {
            Level level = be.getLevel();
            // Without a level the incoming packed light is used unchanged.
            cohete.dibujar(be, pt, pose, buffers, level == null ? luz : luzCohete(be, level, p));
        }

        if (!sombras && p.visible()) {
            alDibujar(be, p, pt, pose, buffers);
        }
    }

    /** Los halos del cohete, con la pose de la torre de este frame. */
    protected void alDibujar(PlataformaBE plataforma, FaseCohete.Pose pose, float docena, PoseStack stack, MultiBufferSource buffers) {
        HalosCohete.dibujar(plataforma, pose, plataforma.poseTorreVisual == null ? plataforma.poseTorre(docena) : plataforma.poseTorreVisual, stack, buffers);
    }

    /**
     * La luz del cohete: la del propio bloque, con el cielo a tope en cuanto
     * pasa de seis bloques de altitud.
     */
    private static int luzCohete(PlataformaBE be, Level level, FaseCohete.Pose pose) {
        int luz = luzDe(level, be);
        // Above six blocks the block light is kept and sky light is forced to 15, so a high rocket
        // is not darkened by the pad's block light.
        return pose.altitud() > 6 ? LightTexture.pack(LightTexture.block(luz), 15) : luz;
    }

    /** Caja de dibujo de la plataforma, ensanchada y alta hasta la torre. */
    private static AABB cajaPlataforma(PlataformaBE be) {
        var c = be.cajaDibujo();
        // The box is widened 8 blocks on each horizontal side and reaches at least 36 blocks above
        // the block position, whichever top is higher.
        return new AABB(c.minX - 8, c.minY, c.minZ - 8, c.maxX + 8, Math.max(c.maxY, be.getBlockPos().getY() + 36), c.maxZ + 8);
    }

    /** Envolvente del cohete en vuelo. */
    private static AABB cajaCohete(PlataformaBE be, FaseCohete.Pose pose) {
        // The box is 24 blocks wide around the flight anchor. It reaches 15 blocks below the
        // altitude for the flame and 31 above it, which is model height 21 plus a margin of 10.
        double altitud = pose.altitud();
        var ancla = be.anclaVuelo(pose);
        double ancho = 12.0;
        // El modelo mide unos 21 bloques de punta a cola, con la llama debajo
        double arriba = ALTO_MODELO + MARGEN_ALTURA;
        double abajo = MARGEN_LLAMA;
        return new AABB(ancla.x - ancho, ancla.y + altitud - abajo, ancla.z - ancho, ancla.x + ancho, ancla.y + altitud + arriba, ancla.z + ancho);
    }

    /** Caja de la parte que cuelga de la pluma. */
    private static AABB cajaParte(PlataformaBE be, CinematicaPluma.Pose grua) {
        var c = be.modeloAMundo(grua.parteX(), grua.parteY(), grua.parteZ());
        // A 9-block cube centred on the part, after converting from model to world coordinates.
        return new AABB(c.x - 4.5, c.y - 4.5, c.z - 4.5, c.x + 4.5, c.y + 4.5, c.z + 4.5);
    }

    /**
     * Si el cohete esta al alcance de la camara: por distancia cerca del
     * suelo, y en alto solo por distancia horizontal.
     */
    private static boolean coheteCerca(PlataformaBE be, FaseCohete.Pose p, Vec3 cam) {
        var ancla = be.anclaVuelo(p);
        // Below 40 blocks the check uses 3D distance to a point 10.5 blocks above the rocket base.
        // Higher up only horizontal distance counts, so a rocket straight overhead stays visible.
        if (p.altitud() < 40)
            return ancla.add(0, p.altitud() + 10.5, 0).closerThan(cam, distanciaTierra());
        // En alto, hasta la distancia de renderizado con un tope de 256
        double pared = Math.min(256.0, Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0 + 32);
        double dx = cam.x - ancla.x;
        double dz = cam.z - ancla.z;
        return dx * dx + dz * dz <= pared * pared;
    }

    @Override
    public AABB getRenderBoundingBox(PlataformaBE be) {
        var caja = cajaPlataforma(be);
        // Formada, la caja se extiende hasta el cohete visible
        if (!be.isFormado())
            return caja;
        // A partial tick of 0 is used here because this box is not tied to a frame.
        var p = be.poseCohete(0);
        // The rocket box is merged in only while the rocket is visible, so the culling box follows
        // it into flight.
        return p.visible() ? caja.minmax(cajaCohete(be, p)) : caja;
    }

    @Override
    public boolean shouldRender(PlataformaBE be, Vec3 cam) {
        // Unformed platforms never pass this check, even though render() draws them through the
        // base renderer.
        if (!be.isFormado())
            return false;
        if (cajaPlataforma(be).distanceToSqr(cam) <= distanciaTierra() * distanciaTierra())
            return true;
        var p = be.poseCohete(0);
        return p.visible() && coheteCerca(be, p, cam);
    }

    /** El modelo Geckolib de la plataforma y sus animaciones por codigo. */
    private static final class Modelo extends GeoModel<PlataformaBE> {
        private static final ResourceLocation GEO = CelesTech.id("geo/block/plataforma_lanzamiento.geo.json");
        private static final ResourceLocation TEXTURA = CelesTech.id("textures/block/plataforma_lanzamiento.png");
        private static final ResourceLocation ANIMACIONES = CelesTech.id("animations/block/plataforma_lanzamiento.animation.json");

        /** Lo que cuesta el ciclo de las animaciones de Geckolib por frame. */
        private static final int CAT_ANIMACION = Medicion.categoria("plataforma_animacion");

        /** Constante de la vuelta suave de la pluma al reposo. */
        private static final float K_GRUA = 1.4f;

        @Override
        public void handleAnimations(PlataformaBE plataforma, long instanceId, AnimationState<PlataformaBE> estado, float partialTick) {
            // Con la ablacion activa no se anima; si no, se mide el ciclo
            if (Ablacion.sinAnimacion) {
                return;
            }
            long t = Medicion.empezar(CAT_ANIMACION);
            try {
                super.handleAnimations(plataforma, instanceId, estado, partialTick);
            } finally {
                Medicion.acabar(CAT_ANIMACION, t);
            }
        }

        @Override
        public void setCustomAnimations(PlataformaBE plataforma, long instanceId, AnimationState<PlataformaBE> estado) {
            // The boom is posed before the early return below, so it always animates.
            grua(plataforma);
            // Los brazos y abrazaderas solo los mueve el codigo en reposo
            var m = plataforma.poseMontajeVisual;
            // The arms are offset by adding to the current bone values rather than setting them. A
            // connected arm is skipped and keeps its animated pose.
            if (m == null || !m.mandaElCodigo() || plataforma.estado() != PlataformaBE.Estado.REPOSO) {
                return;
            }
            for (int i = 0; i < FaseMontaje.BRAZOS.length; i++) {
                if (m.brazoConectado(i)) {
                    continue;
                }
                String nombre = "brazo_" + FaseMontaje.BRAZOS[i];
                var giro = getAnimationProcessor().getBone(nombre);
                if (giro != null) {
                    giro.setRotY(giro.getRotY() + (float) Math.toRadians(-m.brazoGiro(i)));
                }
                var tele = getAnimationProcessor().getBone(nombre + "_tele");
                if (tele != null) {
                    tele.setPosZ(tele.getPosZ() + (float) m.brazoTele(i));
                }
                var cabeza = getAnimationProcessor().getBone(nombre + "_cabeza");
                if (cabeza != null) {
                    cabeza.setPosZ(cabeza.getPosZ() + (float) m.brazoCabeza(i));
                }
            }
            double abr = m.abrazadera();
            double gan = m.gancho();
            // The clamps are only touched when either value is non-zero, because the offsets are
            // added onto the animated pose.
            if (abr != 0 || gan != 0) {
                // Cada lado gira sobre su eje con su signo (-1, 1)
                abrazadera("n", abr, gan, 'x', -1);
                abrazadera("s", abr, gan, 'x', 1);
                abrazadera("e", abr, gan, 'z', -1);
                abrazadera("o", abr, gan, 'z', 1);
            }
        }

        /** La pose de reposo de la pluma. */
        private static final double[] REPOSO = {CinematicaPluma.REPOSO.rumbo(), CinematicaPluma.REPOSO.alcance(), CinematicaPluma.REPOSO.pinY(), CinematicaPluma.REPOSO.adaptador(), CinematicaPluma.REPOSO.inclZ(),
                CinematicaPluma.REPOSO.alas(), CinematicaPluma.REPOSO.carro(),};

        /** Los valores que se ven, suavizados hacia el reposo. */
        private final double[] suave = REPOSO.clone();
        private boolean gruaIniciada;
        private long ultimoMs;

        /**
         * La pluma: mientras trabaja sigue la pose de {@link CinematicaPluma}
         * directamente; al acabar vuelve suavemente al reposo.
         */
        private void grua(PlataformaBE plataforma) {
            long ahora = Util.getMillis();
            // The first frame uses dt = 0. Gaps longer than 100 ms are clamped so a pause does not
            // snap the boom to rest.
            float dt = ultimoMs == 0 ? 0 : Math.min(0.1f, (ahora - ultimoMs) / 1000f);
            ultimoMs = ahora;

            CinematicaPluma.Pose destino = plataforma.gruaPoseVisual;
            // While a part is being carried, the smoothed values follow the target exactly. The
            // first call also snaps to the target so that the boom does not glide in from the rest
            // pose.
            boolean cargando = plataforma.gruaModuloVisual >= 0 && destino != CinematicaPluma.REPOSO;
            if (!gruaIniciada || cargando) {
                suave[0] = destino.rumbo();
                suave[1] = destino.alcance();
                suave[2] = destino.pinY();
                suave[3] = destino.adaptador();
                suave[4] = destino.inclZ();
                suave[5] = destino.alas();
                suave[6] = destino.carro();
                gruaIniciada = true;
            } else {
                // Vuelta exponencial al reposo
                double k = 1 - Math.exp(-K_GRUA * dt);
                for (int i = 0; i < suave.length; i++) {
                    suave[i] += (REPOSO[i] - suave[i]) * k;
                }
            }

            AnimationProcessor<PlataformaBE> h = getAnimationProcessor();
            double rumbo = suave[0];
            // The hook offset is taken relative to 305 on the Y pin; the carriage likewise uses 74
            // as its zero.
            double gancho = suave[2] - 305;
            poner(h.getBone("pluma_giro"), 'y', Math.toRadians(rumbo));
            var carro = h.getBone("carro_pluma");
            if (carro != null)
                carro.setPosZ((float) (suave[1] - 74));
            // El adaptador deshace el giro de la pluma
            var adapt = h.getBone("adaptador_giro");
            if (adapt != null)
                adapt.setRotY((float) Math.toRadians(-rumbo));
            var ganchoHueso = h.getBone("gancho_pluma");
            if (ganchoHueso != null)
                ganchoHueso.setPosY((float) gancho);
            // El cable se acorta o alarga con el gancho
            var cable = h.getBone("cable_pluma");
            if (cable != null)
                cable.setScaleY((float) Math.max(0.1, (115.6 - gancho) / 115.6));
            // La polea y el tambor giran con el cable
            poner(h.getBone("polea_gancho"), 'x', -gancho / 4.9);
            poner(h.getBone("tambor_cabrestante"), 'x', gancho / 6.5);
            // El adaptador que agarra bajo el gancho
            var adaptador = h.getBone("adaptador_izado");
            if (adaptador != null) {
                adaptador.setRotZ((float) Math.toRadians(suave[3] - 90));
                adaptador.setRotX((float) Math.toRadians(suave[4]));
            }
            // A value of 1 for the wings gives 110 degrees; each wing opens with the opposite
            // sign.
            double ala = Math.toRadians(55.0 * suave[5] * 2.0);
            poner(h.getBone("ala_carga_1"), 'x', ala);
            poner(h.getBone("ala_carga_2"), 'x', -ala);
            var extraccion = h.getBone("carro_extraccion");
            if (extraccion != null)
                extraccion.setPosX((float) -suave[6]);
            // El anemometro gira sin mas, una vuelta cada cuatro segundos
            poner(h.getBone("nido_anemometro"), 'y', ahora % 4000 / 4000.0 * Math.PI * 2);
        }

        /**
         * Any axis other than 'x' or 'y' is treated as z, and a missing bone is ignored.
         */
        private static void poner(@Nullable GeoBone hueso, char eje, double rad) {
            if (hueso == null)
                return;
            if (eje == 'x')
                hueso.setRotX((float) rad);
            else if (eje == 'y')
                hueso.setRotY((float) rad);
            else
                hueso.setRotZ((float) rad);
        }

        /** La abrazadera y su gancho de un lado; acumulado sobre la posición base. */
        private void abrazadera(String lado, double enganche, double gancho, char eje, int signo) {
            var h = getAnimationProcessor();
            var pata = h.getBone("abrazadera_" + lado);
            var punta = h.getBone("abrazadera_" + lado + "_gancho");
            if (pata != null)
                giro(pata, eje, (float) Math.toRadians(signo * enganche));
            if (punta != null)
                giro(punta, eje, (float) Math.toRadians(signo * gancho));
        }

        /**
         * Any axis other than 'x' rotates around z. The angle is added to the existing rotation.
         */
        private static void giro(GeoBone hueso, char eje, float rad) {
            if (eje == 'x')
                hueso.setRotX(hueso.getRotX() + rad);
            else
                hueso.setRotZ(hueso.getRotZ() + rad);
        }

        @Override
        public ResourceLocation getModelResource(PlataformaBE animatable) {
            return GEO;
        }

        @Override
        public ResourceLocation getTextureResource(PlataformaBE animatable) {
            return TEXTURA;
        }

        @Override
        public ResourceLocation getAnimationResource(PlataformaBE animatable) {
            return ANIMACIONES;
        }
    }
}

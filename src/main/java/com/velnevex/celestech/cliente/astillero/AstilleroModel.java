/*
 * Animates the shipyard's GeckoLib bones each frame from the VisualAstillero state, which lives on
 * the block entity and persists between frames. setCustomAnimations first measures the frame time.
 * It then picks one of three modes: delivery, a scripted sequence (guion), or free fabrication
 * activity. In that mode it eases or sets the arms, hook, cable, clamps, hatch and floor and
 * writes their bones. The optional static banco hook may then rewrite the state, and actores
 * applies the carriage, scissor lift, clamps, shutter and claws from whatever values remain.
 * Because of that order, banco can change what actores draws but not the bones already posed.
 */
package com.velnevex.celestech.cliente.astillero;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.astillero.AstilleroBE;
import com.velnevex.celestech.astillero.BrazosFabricacion;
import com.velnevex.celestech.astillero.FaseEntrega;
import com.velnevex.celestech.astillero.FaseFabricacion;
import com.velnevex.celestech.astillero.GeometriaAstillero;
import com.velnevex.celestech.astillero.GuionFabricacion;
import com.velnevex.celestech.astillero.VisualAstillero;

import java.util.function.BiConsumer;

import net.minecraft.Util;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/** Modelo GeckoLib del astillero: cada hueso recibe su transform por separado a partir del
 *  estado visual de la máquina. */
public class AstilleroModel extends GeoModel<AstilleroBE> {

    private static final ResourceLocation GEO =
            CelesTech.id("geo/block/astillero_cohetes.geo.json");
    private static final ResourceLocation TEXTURA =
            CelesTech.id("textures/block/astillero_cohetes.png");
    private static final ResourceLocation ANIMACIONES =
            CelesTech.id("animations/block/astillero_cohetes.animation.json");

    /**
     * Target hook spin speed in radians per second: v.velocidad is multiplied by dt in seconds.
     */
    private static final float VELOCIDAD_GIRO = 8f * Mth.DEG_TO_RAD;
    /**
     * Largest change of spin speed per second. Each frame the speed moves at most ACELERACION * dt
     * toward its target, so at dt 0.05 it changes by 0.006 per frame.
     */
    private static final float ACELERACION = 0.12f;
    /** Suavizado de los brazos que siguen al frente. */
    private static final float K_BRAZO = 2.6f;
    /**
     * Easing rate for the hook height outside delivery and scripted mode.
     */
    private static final float K_GANCHO = 1.6f;
    /**
     * Cable scale is (41 - gancho) / 41. A hook at 0 gives scale 1, and the resting target 38
     * gives 3/41, about 0.073.
     */
    private static final float CABLE_LARGO = 41f;
    /** Parte en la que el gancho no gira. */
    private static final int MODULO_CON_ALETAS = 1;

    /** Enganche opcional que puede reescribir el estado visual antes de aplicarlo a los actores. */
    public static @Nullable
    BiConsumer<AstilleroBE, VisualAstillero> banco;

    public static final double TIJERA_LARGO = 40.0;
    /**
     * Upper clamp for the scissor lift height applied in actores.
     */
    public static final double ELEVAR_MAX = 74.0;
    private static final int TIJERA_TRAMOS = 2;
    /**
     * Vertical spacing between shutter slats. Slat k sits at 48 + (k - 1) * 8 plus the shutter
     * rise.
     */
    private static final float LAMA = 8f;
    /**
     * Full shutter travel when persiana is 1.
     */
    private static final float PUERTA = 104f;
    /**
     * Height at which a slat counts as inside the box and is hidden. With persiana 0 the top slat
     * 13 sits at 144 and stays visible; with persiana 1 the rise is 104, so even slat 1, at 152,
     * is hidden.
     */
    private static final float CAJON_Y = 151.2f;

    @Override
    public ResourceLocation getModelResource(AstilleroBE b) { return GEO; }

    @Override
    public ResourceLocation getTextureResource(AstilleroBE b) { return TEXTURA; }

    @Override
    public ResourceLocation getAnimationResource(AstilleroBE b) { return ANIMACIONES; }

    @Override
    public void setCustomAnimations(AstilleroBE blockEntity, long instanceId,
                                    AnimationState<AstilleroBE> animationState) {
        VisualAstillero v = blockEntity.visual;
        long ahora = Util.getMillis();
        // Frame time in seconds, capped at 0.1 so a pause or stall does not make the smoothing
        // jump. The very first frame (ultimoFotograma 0) yields 0, so nothing moves on it.
        float dt = v.ultimoFotograma == 0 ? 0f
                : Math.min(0.1f, (ahora - v.ultimoFotograma) / 1000f);
        v.ultimoFotograma = ahora;

        int m = blockEntity.parteEnCurso();
        // The three modes exclude each other. Delivery needs a part in progress, a script is only
        // used outside delivery, and activo needs work, a part, no delivery and no script.
        boolean entrega = blockEntity.entregando() && m >= 0;
        float p = blockEntity.avance(animationState.getPartialTick());
        GuionFabricacion guion = m >= 0 && !entrega ? blockEntity.guion() : null;
        double tGuion = guion == null ? 0 : guion.segundo(p);
        boolean activo = blockEntity.trabajando() && m >= 0 && !entrega && guion == null;
        v.parte = m;

        v.actividad = VisualAstillero.suavizar(v.actividad, activo ? 1f : 0f, 2.2f, dt);

        // First frame only: arms start at height 172 and extension 62. Activity snaps to its
        // target instead of fading in.
        if (!v.iniciado) {
            v.iniciado = true;
            for (int n = 0; n < 4; n++) {
                v.alturaBrazo[n] = 172f;
                v.extensionBrazo[n] = 62f;
            }
            v.actividad = activo ? 1f : 0f;
        }

        AnimationProcessor<AstilleroBE> proceso = getAnimationProcessor();
        // Fabrication front of part m at progress p. frenteY stays -1 when no part is in progress.
        double frente = m >= 0 ? FaseFabricacion.frentePx(m, p) : 0;
        v.frenteY = m >= 0 ? (float) GeometriaAstillero.yAstillero(m, frente) : -1f;
        // Section being built, or -1 unless active.
        int pieza = m >= 0 && activo ? FaseFabricacion.tramoEnCurso(m, p) : -1;

        // Targets default to the current values, so inactive arms hold their last pose while their
        // blend falls toward rest.
        for (int n = 0; n < 4; n++) {
            float y = v.alturaBrazo[n];
            float d = v.extensionBrazo[n];
            if (activo && pieza >= 0) {
                /* Con un tramo en curso, los brazos siguen la junta de ese tramo. */
                double junta = FaseFabricacion.frenteTramoPx(m, pieza, p);
                // The target height is limited to 100..172 before the extension is taken from the
                // rocket radius at that height.
                double yA = Mth.clamp(GeometriaAstillero.yAstillero(m, junta), 100, 172);
                y = (float) yA;
                d = (float) GeometriaAstillero.extension(n,
                        GeometriaAstillero.radio(m, GeometriaAstillero.yCohete(m, yA)));
            } else if (activo) {
                double yA = GeometriaAstillero.alturaBrazo(n, GeometriaAstillero.yAstillero(m, frente));
                float r = GeometriaAstillero.radio(m, GeometriaAstillero.yCohete(m, yA));
                y = (float) yA;
                d = (float) GeometriaAstillero.extension(n, r);
            }
            // Height and extension ease toward their targets. The inverse-kinematics angles are
            // computed from the eased values, not from the raw targets.
            v.alturaBrazo[n] = VisualAstillero.suavizar(v.alturaBrazo[n], y, K_BRAZO, dt);
            v.extensionBrazo[n] = VisualAstillero.suavizar(v.extensionBrazo[n], d, K_BRAZO, dt);

            double[] ik = GeometriaAstillero.angulos(v.extensionBrazo[n], v.alturaBrazo[n]);
            GeoBone hombro = proceso.getBone("hombro_" + (n + 1));
            GeoBone codo = proceso.getBone("antebrazo_" + (n + 1));
            GeoBone muneca = proceso.getBone("muneca_" + (n + 1));

            /* Del reposo al ángulo calculado con la misma actividad. */
            float mezcla = v.actividad;
            // Blend from the rest angles to the IK angles by actividad: 0 leaves the arm at rest
            // and 1 applies the full IK pose. In scripted mode these rotations are overwritten
            // further down.
            if (hombro != null) hombro.setRotX((float) Math.toRadians(Mth.lerp(mezcla, GeometriaAstillero.REPOSO[0], ik[0])));
            if (codo != null) codo.setRotX((float) Math.toRadians(Mth.lerp(mezcla, GeometriaAstillero.REPOSO[1], ik[1])));
            if (muneca != null) muneca.setRotX((float) Math.toRadians(Mth.lerp(mezcla, GeometriaAstillero.REPOSO[2], ik[2])));
        }

        float objetivoGancho = 0f;
        // Delivery takes every value directly from the FaseEntrega pose, with no easing.
        if (entrega) {
            FaseEntrega.Pose pose = FaseEntrega.calcular(
                    blockEntity.faseEntrega(animationState.getPartialTick()),
                    GeometriaAstillero.altoModulo(m));
            /* Durante la entrega la parte solo se desplaza en vertical. */
            v.parteDx = 0f;
            v.parteDy = (float) pose.dy();
            v.parteDz = 0f;
            v.escotilla = pose.escotilla();
            v.testigo = pose.testigo();
            v.piso = pose.piso();
            v.corteY = pose.corteY();
            v.pinza = pose.agarre();
            v.gancho = (float) pose.gancho();
        } else {
        // Outside delivery the part is not offset and corteY is set to negative infinity. The
        // floor, hatch and indicator ease back to 0 and the clamps ease shut (pinza 1).
        v.parteDx = 0f;
        v.parteDy = 0f;
        v.parteDz = 0f;
        v.corteY = Double.NEGATIVE_INFINITY;
        v.piso = VisualAstillero.suavizar(v.piso, 0f, 1.6f, dt);

        v.pinza = VisualAstillero.suavizar(v.pinza, 1f, 3.2f, dt);
        v.escotilla = VisualAstillero.suavizar(v.escotilla, 0f, 1.6f, dt);
        v.testigo = VisualAstillero.suavizar(v.testigo, 0f, 3f, dt);
        // The hook rests at 38 while a part exists and eases toward 0 otherwise.
        if (m >= 0) objetivoGancho = 38f;
        v.gancho = VisualAstillero.suavizar(v.gancho, objetivoGancho, K_GANCHO, dt);

        /* Con guion, el gancho y las pinzas salen del guion. */
        if (guion != null) {
            // A script overrides the eased hook and clamps, so the easing above has no effect this
            // frame. The script's hook value is shifted down by 140.
            v.gancho = (float) (guion.gancho.en(tGuion) - 140);
            v.pinza = (float) guion.pinzas.en(tGuion);
        }
        }

        // No spin while inactive, and none on MODULO_CON_ALETAS. The angle wraps at 2π.
        float objetivoVel = activo ? (m == MODULO_CON_ALETAS ? 0f : VELOCIDAD_GIRO) : 0f;
        v.velocidad += Mth.clamp(objetivoVel - v.velocidad, -ACELERACION * dt, ACELERACION * dt);
        v.giro = (v.giro + v.velocidad * dt) % Mth.TWO_PI;
        // A script sets the angle directly and zeroes the speed, so spinning ramps up from rest
        // once the script ends.
        if (guion != null) {
            v.giro = (float) guion.giro.en(tGuion);
            v.velocidad = 0f;
        }

        // Clamped to 0.04..8. A scripted hook at -100 gives 141/41, about 3.44.
        v.cable = Mth.clamp((CABLE_LARGO - v.gancho) / CABLE_LARGO, 0.04f, 8f);

        GeoBone gancho = proceso.getBone("gancho");
        GeoBone cable = proceso.getBone("cable");

        /* Apertura de las hojas de la escotilla, con un leve rebase a medio recorrido. */
        float apertura = 92f * v.escotilla + 2.2f * Mth.sin(v.escotilla * Mth.PI) * v.escotilla;
        GeoBone hoja1 = proceso.getBone("hoja_1");
        GeoBone hoja2 = proceso.getBone("hoja_2");
        if (hoja1 != null) hoja1.setRotZ((float) Math.toRadians(-apertura));
        if (hoja2 != null) hoja2.setRotZ((float) Math.toRadians(apertura));

        GeoBone piso1 = proceso.getBone("piso_1");
        GeoBone piso2 = proceso.getBone("piso_2");
        // The floor halves slide apart by up to 32 each.
        float corrida = 32f * v.piso;
        if (piso1 != null) piso1.setPosX(-corrida);
        if (piso2 != null) piso2.setPosX(corrida);

        if (gancho != null) {
            gancho.setPosY(v.gancho);
            gancho.setRotY(v.giro);
        }

        /* Las pinzas se abren escalando en X y Z. */
        float abre = 1f + 0.55f * (1f - v.pinza);
        for (int k = 1; k <= 4; k++) {
            GeoBone pinza = proceso.getBone("pinza_" + k);
            if (pinza != null) { pinza.setScaleX(abre); pinza.setScaleZ(abre); }
        }

        if (cable != null) {
            cable.setScaleY(v.cable);
            cable.setRotY(v.giro);
        }

        /* Actores del guion; sin guion quedan en reposo. */
        v.carroX = guion == null ? -117f : (float) guion.carroX.en(tGuion);
        v.carroVel = guion == null ? 0f : (float) guion.carroX.velocidad(tGuion);
        v.elevar = guion == null ? 0f : (float) guion.elevar.en(tGuion);
        v.mordaza = guion == null ? 20f : (float) guion.mordaza.en(tGuion);
        v.persiana = guion == null ? 0f : (float) guion.persiana.en(tGuion);
        // arco and punta are cleared every frame, so they only carry values while a script is
        // running.
        for (int n = 0; n < 4; n++) {
            v.arco[n] = 0f;
            v.punta[n] = null;
        }
        if (guion != null) {
            // Scripted arm poses replace the IK rotations written earlier on the same hombro,
            // antebrazo and muneca bones.
            BrazosFabricacion brazos = BrazosFabricacion.de(guion);
            for (int n = 0; n < 4; n++) {
                BrazosFabricacion.Pose b = brazos.pose(n, tGuion);
                GeoBone carroN = proceso.getBone("carro_" + (n + 1));
                GeoBone base = proceso.getBone("brazo_" + (n + 1));
                /* Los carros pares corren en X y los impares en Z. */
                if (carroN != null) {
                    if (n % 2 == 0) carroN.setPosX((float) -b.carro());
                    else carroN.setPosZ((float) b.carro());
                }
                if (base != null) base.setRotY((float) b.giroBase());
                GeoBone hombro = proceso.getBone("hombro_" + (n + 1));
                GeoBone codo = proceso.getBone("antebrazo_" + (n + 1));
                GeoBone muneca = proceso.getBone("muneca_" + (n + 1));
                if (hombro != null) hombro.setRotX((float) Math.toRadians(b.hombro()));
                if (codo != null) codo.setRotX((float) Math.toRadians(b.codo()));
                if (muneca != null) muneca.setRotX((float) Math.toRadians(b.muneca()));
                // The script's grip is inverted: a grip of 1 leaves v.garra at 0, which is a
                // closed claw angle in actores.
                v.garra[n] = (float) (1 - b.garra());
                v.sonda[n] = (float) b.sonda();
                v.arco[n] = (float) b.arco();
                v.punta[n] = b.punta();
            }
        }

        /* El sistema externo puede reescribir cualquier valor ya calculado. */
        if (banco != null) banco.accept(blockEntity, v);

        // Runs after banco so any rewritten values reach these bones.
        actores(v);
    }

    /** Carro de piezas, tijera, abrazaderas, persiana y garras. */
    private void actores(VisualAstillero v) {
        AnimationProcessor<AstilleroBE> proceso = getAnimationProcessor();

        GeoBone carro = proceso.getBone("carro_piezas");
        // Offset from the rest position -117: carroX -117 gives 0.
        if (carro != null) carro.setPosX(-117f - v.carroX);

        /* Tijera elevadora: el ángulo se estima con la altura y se corrige con el desfase
         * de las juntas; el último tramo baja ese desfase. */
        double alto = Mth.clamp(v.elevar, 0, ELEVAR_MAX);
        // Pivot spacing used for every scissor stage.
        double ejes = 38.2;

        // First estimate of the stage angle from half the height, with the asin argument capped at
        // 0.99. dy2 is the rise per stage, corrected for the joint offset. For alto 38.2 the
        // estimate is 30°, dy2 is about 19.27, and betaA comes out near 30.3°. For alto 0 every
        // term is 0.
        double byA = Math.asin(Mth.clamp(alto / 2.0 / ejes, 0, 0.99));
        double dy2 = (alto + 2.6 * (1 - Math.cos(byA))) / 2.0;
        double betaA = Math.asin(Mth.clamp(dy2 / ejes, 0, 0.995));
        // Horizontal shift from the arms shortening as they tilt, and the joint drop that only the
        // top stage subtracts.
        float corre = (float) (ejes / 2.0 * (1 - Math.cos(betaA)));
        float derr = (float) (2.6 * (1 - Math.cos(betaA)));
        for (int k = 1; k <= TIJERA_TRAMOS; k++) {
            // Stage centres sit at 0.5 and 1.5 times dy2.
            double alt = (k - 0.5) * dy2;
            for (String ab : new String[]{"a", "b"}) {
                GeoBone tijera = proceso.getBone("tijera_" + k + "_" + ab);
                if (tijera != null) {
                    tijera.setPosY((float) (alt - (k == TIJERA_TRAMOS ? derr : 0)));
                    tijera.setPosX(-corre);
                    // The a and b arms of a stage cross at opposite angles, given in radians.
                    tijera.setRotZ((float) (ab.equals("a") ? betaA : -betaA));
                }
            }
        }
        GeoBone mesa = proceso.getBone("mesa");
        // The table rides at the full clamped height.
        if (mesa != null) mesa.setPosY((float) alto);

        /* Las abrazaderas se desplazan respecto a su posición de reposo (mordaza 20). */
        float dr = v.mordaza - 20f;
        GeoBone abrazadera1 = proceso.getBone("abrazadera_1");
        GeoBone abrazadera2 = proceso.getBone("abrazadera_2");
        GeoBone abrazadera3 = proceso.getBone("abrazadera_3");
        GeoBone abrazadera4 = proceso.getBone("abrazadera_4");
        // Opposite clamps move symmetrically: 1 and 2 in X, 3 and 4 in Z. Mordaza 26 moves each
        // one 6 from rest.
        if (abrazadera1 != null) abrazadera1.setPosX(dr);
        if (abrazadera2 != null) abrazadera2.setPosX(-dr);
        if (abrazadera3 != null) abrazadera3.setPosZ(dr);
        if (abrazadera4 != null) abrazadera4.setPosZ(-dr);

        /* La persiana sube y las lamas que llegan al cajón se ocultan. */
        float sube = PUERTA * Mth.clamp(v.persiana, 0f, 1f);
        GeoBone persiana = proceso.getBone("persiana");
        if (persiana != null) persiana.setPosY(sube);
        // Slats 1 to 13 are shown or hidden only if the bone exists.
        final int lamas = 13;
        for (int k = 1; k <= lamas; k++) {
            GeoBone lama = proceso.getBone("lama_" + k);
            if (lama != null) lama.setHidden(48f + (k - 1) * LAMA + sube >= CAJON_Y);
        }

        /* Apertura de las garras de cada brazo. */
        for (int n = 0; n < 4; n++) {
            // Grip 0..1 maps to 0..28°, mirrored between the two fingers.
            float angulo = (float) Math.toRadians(28f * Mth.clamp(v.garra[n], 0f, 1f));
            GeoBone g1 = proceso.getBone("garra_" + (n + 1) + "_1");
            GeoBone g2 = proceso.getBone("garra_" + (n + 1) + "_2");
            if (g1 != null) g1.setRotY(angulo);
            if (g2 != null) g2.setRotY(-angulo);
        }
    }

}

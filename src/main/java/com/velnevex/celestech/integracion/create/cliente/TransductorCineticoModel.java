package com.velnevex.celestech.integracion.create.cliente;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.integracion.create.TransductorCineticoBE;
import com.velnevex.celestech.util.RelojAnimacion;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * Modelo GeckoLib del transductor: gira el rotor con el ángulo cinético de Create y hace temblar el
 * conjunto mientras gira.
 */
public class TransductorCineticoModel extends GeoModel<TransductorCineticoBE> {

    private static final ResourceLocation GEO = CelesTech.id("geo/block/transductor_cinetico.geo.json");
    private static final ResourceLocation TEX = CelesTech.id("textures/block/transductor_cinetico.png");
    private static final ResourceLocation ANIM = CelesTech.id("animations/block/transductor_cinetico.animation.json");

    @Override
    public ResourceLocation getModelResource(TransductorCineticoBE be) {
        return GEO;
    }

    @Override
    public ResourceLocation getTextureResource(TransductorCineticoBE be) {
        return TEX;
    }

    @Override
    public ResourceLocation getAnimationResource(TransductorCineticoBE be) {
        return ANIM;
    }

    /** Gira el rotor con el ángulo de KineticBlockEntityRenderer.getAngleForBe y aplica el temblor. */
    @Override
    public void setCustomAnimations(TransductorCineticoBE be, long instanceId,
                                    AnimationState<TransductorCineticoBE> estado) {
        super.setCustomAnimations(be, instanceId, estado);
        // Without a level there is neither a kinetic angle nor game time.
        if (be.getLevel() == null) return;
        GeoBone rotor = getAnimationProcessor().getBone("rotor");
        // Models without a "rotor" bone keep only the base animation.
        if (rotor == null) return;
        Direction frente = be.getBlockState().getValue(DirectionalKineticBlock.FACING);
        Direction.Axis eje = frente.getAxis();
        float angulo = KineticBlockEntityRenderer.getAngleForBe(be, be.getBlockPos(), eje);
        // En el sentido positivo del eje el ángulo va negado.
        rotor.setRotZ(frente.getAxisDirection() == Direction.AxisDirection.POSITIVE ? -angulo : angulo);

        // Temblor del conjunto: amplitud según la carga de la red y las RPM, más un empujón al arrancar.
        GeoBone conjunto = getAnimationProcessor().getBone("transductor_cinetico");
        if (conjunto != null) {
            float fuerza = be.girando()
                    ? (0.02f + 0.06f * be.cargaRed()) * Math.min(1f, be.rpm() / 128f) : 0f;
            float seg = CicloArranque.segundosDeArranque(be,
                    RelojAnimacion.segundos(be.getLevel().getGameTime(), estado.getPartialTick()));
            // seg is -1 once start-up is over, so the push only applies during the first second.
            if (seg >= 0f && seg < 1f)
                // Empujón cuadrático que se apaga durante el primer segundo de arranque.
                fuerza += 0.09f * (1f - seg) * (1f - seg);
            // Senos de frecuencias y fases distintas por eje para que el ciclo no se note.
            float t = RelojAnimacion.ticks(be.getLevel().getGameTime(), estado.getPartialTick()) * 1.9f;
            // Unrelated frequencies and phases per axis keep the shake from repeating visibly.
            conjunto.setPosX(Mth.sin(t * 3.1f) * fuerza);
            conjunto.setPosY(Mth.sin(t * 4.3f + 1.7f) * fuerza);
            conjunto.setPosZ(Mth.sin(t * 2.7f + 0.6f) * fuerza);
        }
    }
}

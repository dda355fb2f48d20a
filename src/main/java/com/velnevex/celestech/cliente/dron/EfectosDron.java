package com.velnevex.celestech.cliente.dron;

import com.velnevex.celestech.dron.DronCombate;
import com.velnevex.celestech.dron.EstadoDron;
import com.velnevex.celestech.dron.VisualDron;
import com.velnevex.celestech.registro.ModParticulas;

import net.minecraft.client.Minecraft;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Vapor y estelas de las toberas del dron. */
public final class EfectosDron {

    private EfectosDron() {}

    private static final int AZUL = 0x52C2FF;
    /** Solo emitimos con el dron a esta distancia de la cámara. */
    private static final double DISTANCIA = 48.0;

    /**
     * Chorro por tobera: chispas que salen a lo largo del eje de cada tobera, con
     * poca dispersión lateral para que formen una línea y no un abanico.
     */
    public static void tick(DronCombate d) {
        // Parked or removed drones emit nothing at all, not even vapor; vapor is still emitted at
        // idle and at any camera distance.
        if (d.estado() == EstadoDron.APARCADO || d.isRemoved()) return;

        EfectosCombate.vapor(d);

        float p = d.empuje();
        if (p < 0.12f) return;                                  // a ralentí no hay chorro

        // Squared distances avoid a square root; 48 blocks compares against 2304.
        if (Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
                .distanceToSqr(d.position()) > DISTANCIA * DISTANCIA) return;

        RandomSource rng = d.getRandom();
        VisualDron v = d.visual;
        // Adds 60% of the last tick's displacement so the jet follows a moving drone instead of
        // lagging behind it.
        Vec3 deriva = new Vec3(d.getX() - d.xo, d.getY() - d.yo, d.getZ() - d.zo).scale(0.6);

        for (int t = 0; t < 2; t++) {
            // A nozzle whose pose was last refreshed more than 3 ticks ago is treated as stopped
            // and emits nothing.
            if (d.tickCount - v.toberaTick[t] > 3) continue;    // más vieja que 3 ticks: parada
            Vector3f c = v.toberaPos[t], dir = v.toberaDir[t];

            // Random rounding gives a fractional average: at full thrust p=1, 3.2 plus a random
            // value in 0..1 yields 3 or 4 particles, about 3.2 per tick.
            int n = (int) (p * 3.2f + rng.nextFloat());
            for (int i = 0; i < n; i++) {
                // Velocidad grande y eje casi fijo, con una dispersión lateral pequeña.
                float vel = 0.10f + 0.28f * p * (0.7f + 0.3f * rng.nextFloat());
                double side = 0.018;

                d.level().addParticle(ModParticulas.de(ModParticulas.PIXEL, AZUL, 1.0f),
                        c.x + rng.nextGaussian() * 0.03, c.y + rng.nextGaussian() * 0.03,
                        c.z + rng.nextGaussian() * 0.03,
                        dir.x * vel + deriva.x + rng.nextGaussian() * side,
                        dir.y * vel + deriva.y + rng.nextGaussian() * side,
                        dir.z * vel + deriva.z + rng.nextGaussian() * side);
            }
        }
    }

}

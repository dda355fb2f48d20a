/*
 * Each frame's camera-angle event is handled here: it returns early when there are no active
 * chambers, a recording is running, intensity is zero or there is no level. Otherwise it takes the
 * strongest shake among the chambers in range, scales it by the client intensity and adds a sum of
 * two sines to each angle.
 */
package com.velnevex.celestech.cliente.supernova;

import com.velnevex.celestech.ConfiguracionCliente;
import com.velnevex.celestech.cliente.cinematica.EstadoRodaje;
import com.velnevex.celestech.supernova.CamaraSupernovaBE;
import com.velnevex.celestech.util.RelojAnimacion;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Temblor de cámara cerca de las cámaras de supernova: balanceo compuesto de
 * roll, pitch y yaw que crece con la carga y con el golpe del estallido y se
 * atenúa con la distancia. Se apaga por completo mientras se graba.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class TemblorSupernova {

    /**
     * Peak offset per axis, in degrees, at amplitude and intensity 1; the sine mix peaks at 0.6 +
     * 0.4 = 1.
     */
    private static final float ROLL = 1.5F, PITCH = 0.85F, YAW = 0.6F;
    /**
     * Distance in blocks at which the falloff is linear and reaches zero; at 10 blocks the factor
     * is 0.75.
     */
    private static final float ALCANCE = 40F;

    private TemblorSupernova() {}

    @SubscribeEvent
    static void angulos(ViewportEvent.ComputeCameraAngles e) {
        if (EfectosSupernova.ACTIVAS.isEmpty() || EstadoRodaje.grabando()) return;
        float intensidad = ConfiguracionCliente.intensidadTemblor();
        Minecraft mc = Minecraft.getInstance();
        if (intensidad <= 0F || mc.level == null) return;
        float pt = (float) e.getPartialTick();
        Vec3 cam = e.getCamera().getPosition();
        float amplitud = 0F;
        // Uses the maximum rather than a sum, so overlapping chambers don't stack.
        for (CamaraSupernovaBE c : EfectosSupernova.ACTIVAS) {
            double d = cam.distanceTo(EfectosSupernova.centro(c));
            if (d >= ALCANCE) continue;
            float lejos = 1F - (float) (d / ALCANCE);
            float es = EfectosSupernova.segundosEstallido(c, pt);
            // A negative es means no blast. At the blast the hit is 1.3, and it decays with a 0.45
            // s time constant: about 0.48 at 0.45 s.
            float golpe = es >= 0F ? 1.3F * (float) Math.exp(-es / 0.45F) : 0F;
            amplitud = Math.max(amplitud,
                    (0.22F * EfectosSupernova.fuerzaCarga(c, pt) + golpe) * lejos);
        }
        if (amplitud <= 0.001F) return;
        float t = RelojAnimacion.segundos(mc.level.getGameTime(), pt);
        float k = amplitud * intensidad;
        // Two frequencies with different phases per axis keep the motion from repeating or syncing
        // across axes.
        e.setRoll(e.getRoll() + (0.6F * sen(t, 7.9F, 0F) + 0.4F * sen(t, 13.1F, 1.3F)) * ROLL * k);
        e.setPitch(e.getPitch() + (0.6F * sen(t, 9.7F, 2.1F) + 0.4F * sen(t, 5.9F, 0.4F)) * PITCH * k);
        e.setYaw(e.getYaw() + (0.6F * sen(t, 6.1F, 3.7F) + 0.4F * sen(t, 12.7F, 2.6F)) * YAW * k);
    }

    /**
     * Sine at hz cycles per second at time t in seconds, shifted by fase radians.
     */
    private static float sen(float t, float hz, float fase) {
        return (float) Math.sin(2.0 * Math.PI * hz * t + fase);
    }
}

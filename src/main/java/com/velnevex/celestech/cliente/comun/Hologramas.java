package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.red.HologramaPayload;

import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Clic derecho sobre los hologramas de monitor de las máquinas vistas hace poco: si el jugador
 * apunta a uno, se envía al servidor y se cancela el clic normal.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class Hologramas {
    private Hologramas() {}

    /** Una máquina no vista en este tiempo deja de contar. */
    private static final long OLVIDAR_MS = 1000L;

    private static final Map<ControladorBE, Long> VISTOS =
            new MapaDeMaquinas<>();

    /** Registra que la máquina se vio ahora. */
    static void visto(ControladorBE maquina) {
        VISTOS.put(maquina, Util.getMillis());
    }

    @SubscribeEvent
    static void clic(InputEvent.InteractionKeyMappingTriggered e) {
        // Only the use-item key is handled, and the empty map returns early without any ray
        // casting.
        if (!e.isUseItem() || VISTOS.isEmpty()) return; // solo el clic de usar, y si hay máquinas vistas
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.player.isSpectator()) return;
        ControladorBE maquina = apuntado(mc);
        if (maquina == null) return; // ningún holograma apuntado: clic normal
        HologramaPayload.enviar(maquina.getBlockPos(), e.getHand());
        // consumir el clic para que no haga su acción normal
        e.setSwingHand(true);
        e.setCanceled(true);
    }

    @Nullable
    private static ControladorBE apuntado(Minecraft mc) {
        Vec3 ojos = mc.player.getEyePosition();
        Vec3 hasta = ojos.add(mc.player.getLookAngle().scale(6.0));
        // lo que ya apunta el juego más cerca tapa al holograma
        double limite = 1.0;
        if (mc.hitResult != null && mc.hitResult.getType() != HitResult.Type.MISS)
            limite = mc.hitResult.getLocation().distanceTo(ojos) / 6.0;
        long ahora = Util.getMillis();
        ControladorBE mejor = null;
        double mejorT = limite;
        for (var par : VISTOS.entrySet()) {
            ControladorBE m = par.getKey();
            // Stale entries are skipped but never removed here; the map keeps them until it drops
            // them on its own.
            if (ahora - par.getValue() > OLVIDAR_MS || m.isRemoved() || !m.isFormado()) continue;
            Monitor monitor = m.monitor();
            if (monitor == null || !monitor.enElAire()) continue;
            double t = monitor.corte(m.getBlockPos(), m.giroFrente(), ojos, hasta);
            // With <=, among equal distances the later entry wins; t is a fraction in [0, limite].
            if (t >= 0.0 && t <= mejorT) {
                mejorT = t;
                mejor = m;
            }
        }
        return mejor;
    }
}

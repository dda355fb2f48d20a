package com.velnevex.celestech.cliente.visor;

import com.velnevex.celestech.visor.VisorDatos;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Los mobs hostiles vivos cerca, en coordenadas del que mira:
 * adelante del jugador es arriba en el visor, derecha es derecha.
 * Solo corre mientras el chip de rastreo está activo. */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class RadarVisor {

    public static final double ALCANCE = 32.0D;
    private static final int CADA = 4;

    /** derecha, delante, altura: en bloques desde el que mira, con
     * los ejes horizontales girados según su mirada. */
    public record Punto(float derecha, float delante, float altura) {
    }

    private static List<Punto> puntos = List.of();

    private RadarVisor() {
    }

    public static List<Punto> puntos() {
        return puntos;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        Player jugador = mc.player;
        if (jugador == null || mc.level == null
                || !VisorDatos.chipActivo(jugador, "rastreo_mobs")) {
            // Cleared as soon as the chip is off, so no stale points remain.
            puntos = List.of();
            return;
        }
        // The scan runs every fourth player tick; between scans the last list stays visible.
        if (jugador.tickCount % CADA != 0) {
            return;
        }
        /* Ejes horizontales de la mirada; la altura va aparte. */
        double yaw = Math.toRadians(jugador.getYRot());
        // Forward in the world's horizontal plane from yaw: yaw 0 gives (0, 1), facing +Z.
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        /* Vector hacia la derecha del jugador. */
        double rx = -Math.cos(yaw);
        double rz = -Math.sin(yaw);
        List<Punto> nuevos = new ArrayList<>();
        for (LivingEntity v : mc.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(jugador.blockPosition()).inflate(ALCANCE),
                v -> v instanceof Enemy && v.isAlive())) {
            double dx = v.getX() - jugador.getX();
            double dz = v.getZ() - jugador.getZ();
            // The box search is square; this keeps only entities within a horizontal circle of 32
            // blocks, height not counted.
            if (dx * dx + dz * dz > ALCANCE * ALCANCE) {
                continue;
            }
            nuevos.add(new Punto(
                    (float) (dx * rx + dz * rz),
                    (float) (dx * fx + dz * fz),
                    (float) (v.getY() - jugador.getY())));
        }
        // A new list replaces the old one rather than being edited, so a list already handed out
        // is never changed.
        puntos = nuevos;
    }
}

package com.velnevex.celestech.cliente.visor;

import com.velnevex.celestech.cliente.cielo.Gafas;
import com.velnevex.celestech.util.RelojAnimacion;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Cuánto tiempo lleva cada jugador a la vista con las gafas puestas. Si un jugador ya las llevaba al
 * aparecer, no se sabe desde cuándo y cuenta como puestas desde hace mucho.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class EstadoVisor {

    /** Tope de segundos: las gafas se llevan desde antes de que se viera al jugador. */
    private static final float HACE_MUCHO = 1000f;

    /** id de entidad → gameTime en que se vieron puestas. {@link #YA_PUESTO} = ya las llevaba al aparecer. */
    private static final Map<Integer, Long> PUESTO = new HashMap<>();
    /**
     * Sentinel for players already wearing the goggles when first seen; no real gameTime is ever
     * Long.MIN_VALUE, so it can't collide with a recorded tick.
     */
    private static final long YA_PUESTO = Long.MIN_VALUE;
    /** Jugadores presentes en el tick anterior. */
    private static Set<Integer> vistos = new HashSet<>();
    private static ClientLevel nivel;

    private EstadoVisor() {
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post e) {
        ClientLevel level = Minecraft.getInstance().level;
        // Comparing by reference catches both a world change and leaving the world (level becomes
        // null), and entity ids are only meaningful within one level.
        if (level != nivel) { // otro nivel: se olvida todo
            PUESTO.clear();
            vistos.clear();
            nivel = level;
        }
        if (level == null) return;
        long t = level.getGameTime();
        Set<Integer> ahora = new HashSet<>();
        for (Player p : level.players()) {
            int id = p.getId();
            ahora.add(id);
            boolean lleva = Gafas.puestas(p);
            if (lleva && !PUESTO.containsKey(id)) {
                // A player seen last tick without goggles just put them on now; one not seen
                // before already had them when it appeared, so the start time is unknown.
                PUESTO.put(id, vistos.contains(id) ? t : YA_PUESTO);
            } else if (!lleva) {
                PUESTO.remove(id); // se las quitó
            }
        }
        // se olvidan los jugadores que ya no están en el nivel
        PUESTO.keySet().retainAll(ahora);
        // The set is swapped only after the loop, so the check above always asks about the
        // previous tick.
        vistos = ahora;
    }

    /**
     * Segundos que la entidad lleva con las gafas puestas, como mucho {@link #HACE_MUCHO}. Un jugador
     * visto en el tick anterior sin gafas da 0; cualquier otra entidad sin registro da {@link #HACE_MUCHO}.
     */
    public static float segundosPuesto(LivingEntity entidad) {
        float partialTick = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        Long desde = PUESTO.get(entidad.getId());
        if (desde != null) {
            // Ticks over 20 give seconds, e.g. 30 ticks plus a half partial tick is 30.5 / 20 =
            // 1.525 s, capped at 1000.
            return desde == YA_PUESTO ? HACE_MUCHO // desde antes de verlo
                    : Math.min(HACE_MUCHO, RelojAnimacion.desde(entidad.level().getGameTime(), desde, partialTick) / 20f);
        }
        // A tracked player with no entry has no goggles, so 0; anything untracked, including
        // non-players, is treated as wearing them for a long time.
        return entidad instanceof Player && vistos.contains(entidad.getId()) ? 0f : HACE_MUCHO;
    }
}

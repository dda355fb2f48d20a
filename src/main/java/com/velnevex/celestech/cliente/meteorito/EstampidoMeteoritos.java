package com.velnevex.celestech.cliente.meteorito;

import com.velnevex.celestech.meteorito.GestorLluviaMeteoritos;
import com.velnevex.celestech.meteorito.TrayectoriaBolido;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Sonidos de la lluvia de meteoritos (solo cliente, solo en el Overworld):
 * el aviso al empezar la lluvia, un sonido lejano al entrar y al
 * fragmentarse cada bólido, el rugido mientras desciende y el estampido en
 * el impacto.
 *
 * <p>Los sonidos se colocan respecto al jugador en la dirección de impacto
 * de cada bólido.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class EstampidoMeteoritos {

    /**
     * anterior is the previous tick's t. -1 means there is no reference yet, so no crossing events
     * fire on the first tick.
     */
    private static float anterior = -1f;
    /**
     * Null until the first tick with a level, so joining while a shower is already running doesn't
     * play the warning.
     */
    private static Boolean lluviaAntes = null;
    /**
     * Loops by bolide id. A new instance is created only when the old one has stopped, so a bolide
     * never has two overlapping loops.
     */
    private static final Map<Integer, Descenso> DESCENSOS = new HashMap<>();

    private EstampidoMeteoritos() {
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post evento) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel nivel = mc.level;
        if (nivel == null || mc.player == null) {
            lluviaAntes = null;
            anterior = -1f;
            DESCENSOS.clear();
            return;
        }
        boolean activa = nivel.dimension() == Level.OVERWORLD && GestorLluviaMeteoritos.esLluviaActivaCliente();
        // The warning fires only on a real false→true transition seen across two ticks.
        if (lluviaAntes != null && activa && !lluviaAntes) {
            // Empieza la lluvia: aviso por encima del jugador.
            Vec3 p = mc.player.position();
            nivel.playLocalSound(p.x, p.y + 2, p.z, ModSonidos.METEORITO_LLUVIA.get(),
                    SoundSource.AMBIENT, 0.8f, 1.0f, false);
        }
        lluviaAntes = activa;
        List<TrayectoriaBolido> calendario = GestorLluviaMeteoritos.calendarioCliente();
        if (!activa || calendario.isEmpty()) {
            anterior = -1f;
            DESCENSOS.clear();
            return;
        }
        float t = nivel.getGameTime() - GestorLluviaMeteoritos.inicioCliente();
        for (TrayectoriaBolido b : calendario) {
            if (!b.designado()) {
                continue;
            }
            float fijo = b.tickFijo();
            float caida = b.caida();
            // The fragmentation tick is the start of descent plus a fraction of its length. For
            // example, 1000 + 0.4·200 = 1080.
            float frag = fijo + b.fragmentacion() * b.descenso();
            // An event fires when its tick lies in (anterior, t]. If time goes backwards (t <
            // anterior), nothing fires, so a time jump doesn't replay events.
            if (anterior >= 0f && t >= anterior) {
                if (fijo > anterior && fijo <= t) {
                    // entra en la atmósfera: sonido lejano hacia su rumbo
                    lejano(mc, nivel, b, 70, 60, ModSonidos.METEORITO_ENTRADA.get(), 3.0f);
                }
                if (frag > anterior && frag <= t) {
                    // se fragmenta
                    lejano(mc, nivel, b, 80, 70, ModSonidos.METEORITO_FRAGMENTA.get(), 3.0f);
                }
                if (caida > anterior && caida <= t) {
                    estampido(mc, nivel, b);
                }
            }
            // Rugido mientras desciende (loop con su propia instancia).
            if (t >= fijo && t < caida) {
                Descenso d = DESCENSOS.get(b.id());
                if (d == null || d.isStopped()) {
                    d = new Descenso(b);
                    DESCENSOS.put(b.id(), d);
                    mc.getSoundManager().play(d);
                }
            }
        }
        anterior = t;
    }

    /** Sonido lejano en la dirección del rumbo de impacto, a la distancia y altura dadas. */
    private static void lejano(Minecraft mc, ClientLevel nivel, TrayectoriaBolido b,
                               double ty, double tz, SoundEvent sonido, float vol) {
        Vec3 rumbo = b.rumboImpacto();
        Vec3 p = mc.player.position();
        nivel.playLocalSound(p.x + rumbo.x * ty, p.y + tz, p.z + rumbo.z * ty,
                sonido, SoundSource.AMBIENT, vol, 1.0f, false);
    }

    /** En el punto de impacto. */
    private static void estampido(Minecraft mc, ClientLevel nivel, TrayectoriaBolido b) {
        Vec3 rumbo = b.rumboImpacto();
        Vec3 p = mc.player.position();
        double ix = p.x + rumbo.x * b.distanciaImpacto();
        double iz = p.z + rumbo.z * b.distanciaImpacto();
        nivel.playLocalSound(ix, p.y, iz, ModSonidos.METEORITO_ESTAMPIDO.get(),
                SoundSource.AMBIENT, Math.max(30f, b.distanciaImpacto() / 8f), 1.0f, true);
    }

    /**
     * Rugido de un bólido: loop situado a 60 bloques en su rumbo y 50 por
     * encima del jugador, que sube de volumen y tono al descender y se
     * desvanece justo antes del impacto.
     */
    private static final class Descenso extends AbstractTickableSoundInstance {
        private final TrayectoriaBolido bolido;

        Descenso(TrayectoriaBolido bolido) {
            super(ModSonidos.METEORITO_DESCENSO.get(), SoundSource.AMBIENT, Minecraft.getInstance().level.random);
            this.bolido = bolido;
            // The sound starts almost silent, and with canStartSilent it is not dropped before
            // tick() raises its volume.
            this.looping = true;
            this.delay = 0;
            this.volume = 0.001f;
            seguir();
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        private void seguir() {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) {
                return;
            }
            Vec3 rumbo = bolido.rumboImpacto();
            Vec3 p = mc.player.position();
            this.x = p.x + rumbo.x * 60;
            this.y = p.y + 50;
            this.z = p.z + rumbo.z * 60;
        }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null || mc.player == null || !GestorLluviaMeteoritos.esLluviaActivaCliente()) {
                stop();
                return;
            }
            float t = mc.level.getGameTime() - GestorLluviaMeteoritos.inicioCliente();
            float u = bolido.descensoU(t);
            // The loop stops itself once descent is over, or when descensoU reports being outside
            // the descent.
            if (u < 0f || t >= bolido.caida()) {
                stop();
                return;
            }
            // Fundido de entrada y de salida; toma fuerza al descender.
            float cerca = Mth.clamp((t - bolido.tickFijo()) / 60f, 0f, 1f);
            float finGas = Mth.clamp((bolido.caida() - t) / 40f, 0f, 1f);
            this.volume = (0.25f + 0.55f * u) * cerca * finGas;
            this.pitch = 0.85f + 0.30f * u;
            // The position is recalculated each tick because it is relative to the player and
            // moves with them.
            seguir();
        }
    }
}

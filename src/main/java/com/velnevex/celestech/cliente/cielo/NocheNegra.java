package com.velnevex.celestech.cliente.cielo;

import com.velnevex.celestech.cliente.comun.CompatShaders;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Noche más negra: oscurece el color de la niebla en el Mundo Normal según la altura del sol, con
 * un factor para rojo y verde y otro para azul. No actúa dentro de fluidos ni con un pack de shaders.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class NocheNegra {

    private NocheNegra() {}

    @SubscribeEvent
    static void niebla(ViewportEvent.ComputeFogColor e) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || level.dimension() != Level.OVERWORLD) return;
        // Underwater or inside lava, the fluid fog colour is left untouched.
        if (e.getCamera().getFluidInCamera() != FogType.NONE) return; // el agua y la lava mandan lo suyo
        if (CompatShaders.packActivo()) return; // a las tripas del pack no se les mete mano

        // The cosine of the time of day is 1 at time 0 and -1 half a turn later.
        float brillo = com.velnevex.celestech.util.NocheNegra.brillo(
                Mth.cos(level.getTimeOfDay((float) e.getPartialTick()) * 6.2831855f));
        // los factores salen del helper puro {@link com.velnevex.celestech.util.NocheNegra}
        e.setRed(e.getRed() * com.velnevex.celestech.util.NocheNegra.factorRojoVerde(brillo));
        // Red and green share one factor and blue has its own, so the night tint shifts toward or
        // away from blue.
        e.setGreen(e.getGreen() * com.velnevex.celestech.util.NocheNegra.factorRojoVerde(brillo));
        e.setBlue(e.getBlue() * com.velnevex.celestech.util.NocheNegra.factorAzul(brillo));
    }
}

package com.velnevex.celestech.integracion;

import com.velnevex.celestech.cliente.guia.VistaPlano;
import com.velnevex.celestech.guia.Plano;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/** El modelo 3D de las máquinas = el HOLOGRAMA de su Plano dibujándose solo. */
public final class ModeloMaquina {

    /**
     * Misses are cached as Optional.empty so blocks without a plan are not looked up again; the
     * map is never cleared, and a HashMap assumes access from a single thread.
     */
    private static final Map<Block, Optional<Plano>> PLANOS = new HashMap<>();

    private ModeloMaquina() {}

    /** Plano cuyo controlador es este bloque, en caché. Null si el bloque no rige ninguno. */
    @Nullable
    public static Plano planoDe(ItemLike bloque) {
        // Only Block and BlockItem are resolved; other ItemLike values give null.
        Block b = bloque instanceof Block bl ? bl : bloque instanceof BlockItem bi ? bi.getBlock() : null;
        if (b == null) return null;
        return PLANOS.computeIfAbsent(b, k -> Optional.ofNullable(Plano.porControlador(k))).orElse(null);
    }

    /** Holograma de la máquina dentro del recuadro: alzada de 22°, con un balanceo lento y
     *  el montaje ya terminado. */
    public static void dibujar(GuiGraphics g, Plano plano, int x0, int y0, int x1, int y1, float zoom) {
        // Swings ±38° around 180°; the 0.45 factor keeps the motion slow.
        float giro = 180f + 38 * Mth.sin(PanelRecetaMaquina.tiempo() * 0.45f);
        // Montage time plus 10 puts the animation past its end, so the model appears fully
        // assembled.
        var estado = new VistaPlano.Estado(
                giro, 22f, zoom, -1, 0f,
                VistaPlano.duracionMontaje(plano) + 10f,
                plano.tier());
        VistaPlano.dibujar(g, plano, x0, y0, x1, y1, estado,
                Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
    }
}

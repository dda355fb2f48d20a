package com.velnevex.celestech.cliente.compactador;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.velnevex.celestech.compactador.CompactadorBE;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.model.DefaultedBlockGeoModel;

/**
 * Dibuja el compactador con su modelo GeckoLib, le pone las luces
 * ({@link LucesCompactador}) y su OS-Compactador como pantalla en el monitor.
 */
public class CompactadorRenderer extends RendererMaquina<CompactadorBE> {

    /** Las luces del compactador. */
    private static final LucesCompactador LUCES = new LucesCompactador();

    public CompactadorRenderer(BlockEntityRendererProvider.Context ctx) {
        // The context argument is never used; the renderer only needs the GeckoLib model built
        // from the "compactador_materia" id.
        super(new DefaultedBlockGeoModel<>(CelesTech.id("compactador_materia")));
    }

    @Override
    protected ProgramaLuces<CompactadorBE> programaLuces() {
        return LUCES;
    }

    @Override
    protected PantallaEnMonitor pantallaEnMonitor(CompactadorBE bloque) {
        // A new screen with its own menu is built on each call; caching or reuse is left to the
        // caller.
        return CompactadorScreen.enMonitor(bloque);
    }

    @Override
    public boolean shouldRenderOffScreen(CompactadorBE bloque) {
        // El modelo se sale del bloque: se dibuja aunque el bloque en sí quede fuera de vista.
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(CompactadorBE bloque) {
        BlockPos pos = bloque.getBlockPos();
        // Caja alrededor del bloque que abarca todo el modelo.
        return new AABB(pos.getX() - 2, pos.getY() - 1, pos.getZ() - 2,
                pos.getX() + 3, pos.getY() + 3, pos.getZ() + 3);
    }
}

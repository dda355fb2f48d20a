/*
 * Draws the gravitational collapser block entity through the shared machine renderer. It supplies
 * a GeckoLib model, an astro render layer, one shared light program and a monitor screen built
 * from the block entity on each call. Its render box widens while the machine is colliding, and
 * off-screen rendering is left on so the tall model keeps drawing when the block itself is out of
 * view.
 */
package com.velnevex.celestech.cliente.colapsador;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.astro.CapaAstro;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.velnevex.celestech.colapsador.ColapsadorBE;
import com.velnevex.celestech.colapsador.EstadoColapsador;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.model.DefaultedBlockGeoModel;

/**
 * Renderer del Colapsador Gravitatorio: modelo GeckoLib, capa astro, programa de luces y pantalla
 * en monitor.
 */
public class ColapsadorRenderer extends RendererMaquina<ColapsadorBE> {

    /**
     * A single light program serves every collapser, since it holds no per-machine state and only
     * keeps constant colour arrays.
     */
    private static final LucesColapsador LUCES = new LucesColapsador();

    public ColapsadorRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new DefaultedBlockGeoModel<>(CelesTech.id("colapsador_gravitatorio")));
        addRenderLayer(new CapaAstro<>(this));
    }

    @Override
    protected ProgramaLuces<ColapsadorBE> programaLuces() {
        return LUCES;
    }

    @Override
    protected PantallaEnMonitor pantallaEnMonitor(ColapsadorBE c) {
        return ColapsadorScreen.enMonitor(c);
    }

    @Override
    protected double distanciaMallasLejos() {
        return 8.0;
    }

    @Override
    public boolean shouldRenderOffScreen(ColapsadorBE be) {
        return true;
    }

    /** Caja de radio 5 alrededor del bloque, 7 durante la colisión. */
    @Override
    public AABB getRenderBoundingBox(ColapsadorBE be) {
        BlockPos p = be.getBlockPos();
        // With r = 5 the box spans 11 blocks in x and z (p - 5 to p + 6) and 9 in y (p - 1 to p +
        // 8). A collision widens x and z to 15.
        int r = be.estado() == EstadoColapsador.COLISION ? 7 : 5;
        return new AABB(
                p.getX() - r, p.getY() - 1, p.getZ() - r,
                p.getX() + 1 + r, p.getY() + 8, p.getZ() + 1 + r);
    }

}

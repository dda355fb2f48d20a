/*
 * Builds one of each machine and places single blocks and rows of conduits, each on its own patch
 * of ground. It then calls each block entity's registered renderer directly at two partial ticks
 * and flushes the buffers. Any exception, empty site or unformed controller is collected as a
 * failure. Every block entity type the host has a renderer for must be drawn by some site, or its
 * id stays in sinProbar and the test fails. A second test turns adaptive refresh off, requests
 * seven extra monitor textures on one controller over four frames, and expects all seven to come
 * back.
 */
package com.velnevex.celestech.pantallas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import anfitrion.Anfitrion;
import com.mojang.blaze3d.vertex.PoseStack;
import com.velnevex.celestech.ComoJugador;
import com.velnevex.celestech.cliente.comun.InterfazEnVivo;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.medicion.Interruptores;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.registro.ModBloques;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.junit.jupiter.api.Test;

/** Block entity renderers: each machine's renderer draws it, formed and working, on the stand-in renderer. */
class RenderersTest {

    static { System.setProperty("anfitrion.cliente", "true"); }

    static final Anfitrion A = Anfitrion.arrancar();
    /**
     * Static and shared by both tests: each new site moves it 64 blocks east, so builds never
     * overlap the previous one.
     */
    static int x = 40000;

    /** The operator on the flat ground at a new place, looking south, with empty hands. */
    static ServerPlayer sitio() {
        x += 64;
        // The step runs before the player is placed, so the first call puts him at x = 40064.
        return ComoJugador.sitio(A.jugador(), x, 40000);
    }

    static void usar(ItemStack pila, BlockPos pos, Direction d) {
        ComoJugador.usar(A.jugador(), pila, pos, d);
    }

    /** The machine the build command puts in front of the player (formed and loaded). */
    static BlockPos construida(String nombre) {
        ServerPlayer j = sitio();
        A.ejecutar("/celestech build " + nombre);
        // Each site is fresh, so the controller nearest the player's block is the one the command
        // just built.
        return ComoJugador.cercano(A.nivel(), j.blockPosition(), ControladorBE.class).getBlockPos();
    }

    /** A block the player places on the ground in front of him. */
    static BlockPos colocada(ItemLike bloque) {
        sitio();
        // The ground block one below the player's feet (-60), three blocks in front of him to the
        // south.
        BlockPos suelo = new BlockPos(x, -61, 40003);
        usar(new ItemStack(bloque), suelo, Direction.UP);
        // The block is placed on the top face, so it sits one above the clicked ground.
        return suelo.above();
    }

    /** Three conduits in a row, on the ground. */
    static BlockPos fila(ItemLike conducto) {
        sitio();
        for (int i = 0; i < 3; i++) usar(new ItemStack(conducto), new BlockPos(x + i, -61, 40003), Direction.UP);
        // Returns the middle conduit, which has a neighbour on both sides.
        return new BlockPos(x + 1, -60, 40003);
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void cadaRendererDibujaSuMaquinaFormadaYEnMarcha() {
        List<BlockPos> sitios = new ArrayList<>();
        for (String n : List.of("solar_panel", "forge", "radar", "cannon", "dwarf_reactor", "giant_crucible", "neutron_stabilizer",
                "penrose_engine", "energy_bank", "fabricator", "foundry", "hangar", "condenser", "supernova_chamber", "collapser",
                "collector", "compactor", "injector", "surgery_chair", "launch_platform", "rocket_shipyard", "arc_furnace",
                "crusher", "compressor", "electrolyzer")) sitios.add(construida(n));
        for (ItemLike b : List.<ItemLike>of(ModBloques.NUCLEO_CARGADOR_ESTRUCTURAS.get(), ModBloques.GENERADOR_TERMO.get(),
                ModBloques.MESA_IMPLANTES.get(), ModBloques.CONSOLA_SEGURIDAD.get(), ModBloques.CENTRIFUGADORA.get(),
                ModBloques.CRIOGENIZADOR.get(), ModBloques.BOMBA_AGUA.get(), ModBloques.ANTENA_RASTREO.get(),
                ModBloques.CARGADOR.get(), ModBloques.TANQUES_LIQUIDOS.get(0).get())) sitios.add(colocada(b));
        for (ItemLike c : List.<ItemLike>of(ModBloques.CABLE_COBRE.get(), ModBloques.TUBERIA_HIERRO.get(), ModBloques.TUBO_HIERRO.get()))
            sitios.add(fila(c));
        // Gives the structures time to form and the machines time to run before anything is drawn.
        A.tick(200);

        Minecraft mc = Minecraft.getInstance();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        Map<BlockEntityType<?>, BlockEntityRenderer> renderers = new LinkedHashMap<>();
        Set<String> sinProbar = new TreeSet<>();
        // Starts with the registry id of every type the host has a renderer for; each successful
        // render removes its type, so whatever remains was never exercised.
        A.renderersBloque.keySet().forEach(t -> sinProbar.add(String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(t))));
        List<String> fallos = new ArrayList<>();
        for (BlockPos p : sitios) {
            // A null position gives no block entity and is reported as a failure instead of
            // throwing.
            BlockEntity be = p == null ? null : mc.level.getBlockEntity(p);
            if (be == null) { fallos.add("nothing built at " + p); continue; }
            // An unformed controller is recorded but still rendered, so its renderer is checked as
            // well.
            if (be instanceof ControladorBE c && !c.isFormado()) fallos.add("not formed: " + be.getType());
            BlockEntityRendererProvider prov = A.renderersBloque.get(be.getType());
            // Types without a registered renderer are skipped; they were never added to sinProbar
            // either.
            if (prov == null) continue;
            try {
                // One renderer per type, created on first use and reused for later sites of the
                // same type.
                BlockEntityRenderer r = renderers.computeIfAbsent(be.getType(), t -> prov.create(new BlockEntityRendererProvider.Context()));
                // Two partial ticks, so interpolating code runs with two different values.
                for (float parcial : new float[]{0f, 0.5f}) {
                    // 0xF000F0 is full block and sky light in packed light form.
                    r.render(be, parcial, new PoseStack(), buffers, 0xF000F0, OverlayTexture.NO_OVERLAY);
                }
                // Flushes inside the try, so errors raised while closing the vertex data are tied
                // to this type.
                buffers.endBatch();
                sinProbar.remove(String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType())));
            } catch (RuntimeException | LinkageError e) {
                e.printStackTrace();
                fallos.add(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType()) + ": " + e);
            }
        }
        // Comparing against empty collections makes the message list every failure and every
        // untested id at once.
        assertEquals(List.of(), fallos);
        assertEquals(Set.of(), sinProbar);
    }

    @Test
    void sinRefrescoAdaptativoCadaMonitorAcabaPintado() throws InterruptedException {
        // More monitor surfaces than paint passes per frame (3), each due again every frame: all get painted.
        BlockPos pos = construida("solar_panel");
        A.tick(20);
        ControladorBE be = (ControladorBE) Minecraft.getInstance().level.getBlockEntity(pos);
        PantallaEnMonitor pantalla = new PantallaEnMonitor() {
            public int anchoEnMonitor() { return 32; }
            public int altoEnMonitor() { return 16; }
            public void dibujarEnMonitor(GuiGraphics g, float pt) { g.fill(0, 0, 32, 16, 0xFF00FF00); }
            public void tickEnMonitor() {}
        };
        // With adaptive refresh off, each surface is due on every frame. The switch is static, so
        // finally restores it even when an assertion fails.
        Interruptores.refrescoAdaptativo = false;
        try {
            for (int f = 0; f < 4; f++) {
                // The same seven keys are requested each frame. Four frames at three passes each
                // give twelve passes for seven surfaces, so repainting the same three every time
                // would leave some surfaces without a texture.
                for (int k = 0; k < 7; k++) InterfazEnVivo.texturaExtra(be, "prueba" + k, m -> pantalla, 100f, 0);
                A.fotograma();
                Thread.sleep(60);
            }
            // A non-null texture is taken as proof that the surface was painted.
            for (int k = 0; k < 7; k++) assertNotNull(InterfazEnVivo.texturaExtra(be, "prueba" + k, m -> pantalla, 100f, 0), "prueba" + k);
        } finally {
            Interruptores.refrescoAdaptativo = true;
        }
    }
}

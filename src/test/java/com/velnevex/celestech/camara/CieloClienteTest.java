/*
 * Client-side rendering checks, run with the host started in client mode. The first test checks
 * that the client's star list matches the server firmament. It then counts the vertices drawn per
 * frame at night, with and without the visor, and again after the server adds twenty stars. The
 * second test builds a supernova chamber, runs its renderer's star layer on the anchor bone, and
 * records which render types were requested. For every star type it also renders a cell item in
 * three display contexts, expecting two buffer requests including the additive one. In both cases
 * it checks that the star's model is baked.
 */
package com.velnevex.celestech.camara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.ComoJugador;
import com.velnevex.celestech.astro.ConAstroVisible;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cielo.Cielo;
import com.velnevex.celestech.cielo.EstrellaCielo;
import com.velnevex.celestech.cielo.Firmamento;
import com.velnevex.celestech.cielo.FirmamentoCliente;
import com.velnevex.celestech.cliente.astro.CapaAstro;
import com.velnevex.celestech.cliente.astro.CeldaRenderer;
import com.velnevex.celestech.cliente.cielo.Gafas;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.supernova.CamaraSupernovaBE;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import org.junit.jupiter.api.Test;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;

/** Custom sky layers, star types, the containment cell item renderer and the star layer (client, stand-in renderer). */
class CieloClienteTest {

    static { System.setProperty("anfitrion.cliente", "true"); }

    /**
     * Static initializers run in source order, so the client property set above is already in
     * place when the host starts here.
     */
    static final Anfitrion A = Anfitrion.arrancar();
    static final Minecraft MC = Minecraft.getInstance();

    /** A frame (its level pass draws the sky); returns the vertices it drew. */
    static long cuadro() {
        // The difference of the global vertex counter before and after one frame gives that
        // frame's vertices.
        long antes = BufferUploader.verticesDibujados();
        A.fotograma();
        return BufferUploader.verticesDibujados() - antes;
    }

    /**
     * Sorting makes the comparison ignore order while still catching duplicate or missing ids.
     */
    static List<Integer> ids(List<EstrellaCielo> l) {
        return l.stream().map(EstrellaCielo::id).sorted().toList();
    }

    @Test
    void elCieloPropioDibujaSusCapasConElFirmamentoDelServidor() throws Exception {
        ServerPlayer j = A.jugador();
        Firmamento f = Firmamento.de(A.servidor());
        // 18000 is midnight, so the sky pass draws its night layers.
        A.nivel().setDayTime(18000);
        // Two ticks give the server's firmament time to reach the client before the lists are
        // compared.
        A.tick(2);
        assertEquals(ids(f.estrellas()), ids(FirmamentoCliente.estrellas()));
        // At night the sky draws (sun, moon, planets, the star field) in the level pass of each frame.
        long sinGafas = cuadro();
        assertTrue(sinGafas > 0);
        // With the neural visor worn, the firmament and the deep sky fade in (0.6 s) over it.
        j.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.GAFAS_ESTELARES.get()));
        A.tick(1);
        assertTrue(Gafas.puestas(MC.player));
        cuadro();
        // The fade lasts 0.6 s; two waits of 400 ms cover 0.8 s, so the third frame draws the
        // layers fully faded in.
        Thread.sleep(400);
        cuadro();
        Thread.sleep(400);
        long conGafas = cuadro();
        assertTrue(conGafas > sinGafas, conGafas + " vs " + sinGafas);
        // Once the fade is over, two frames in a row must draw the same number of vertices.
        assertEquals(conGafas, cuadro());
        // Stars the server adds high in the sky reach the client and the next frame draws each of them.
        float hora = A.nivel().getTimeOfDay(1);
        // Picks the star highest at the current time, so stars added next to it are above the
        // horizon.
        EstrellaCielo alta = f.estrellas().stream()
                .max(Comparator.comparingDouble(e -> Cielo.altura(Cielo.direccion(hora, e)))).orElseThrow();
        // Twenty red dwarfs share the high star's declination, their ascensions stepped by 0.3
        // from it (0, 0.3, up to 5.7).
        for (int i = 0; i < 20; i++) f.anadir(A.servidor(), TipoAstro.ENANA_ROJA, alta.ascension() + i * 0.3f, alta.declinacion());
        assertEquals(ids(f.estrellas()), ids(FirmamentoCliente.estrellas()));
        long mas = cuadro();
        // Each added star must add at least 4 vertices, one quad: 20 stars give at least 80 more
        // than before.
        assertTrue(mas >= conGafas + 20 * 4, mas + " vs " + conGafas);
        // The player is shared by every test, so the visor is taken off before the next one runs.
        j.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void cadaTipoDeAstroSeDibujaEnSuCeldaYEnLaCapaDeLaMaquina() {
        // The star layer of a supernova chamber (built with its blue star) draws its star on the anchor bone.
        ServerPlayer j = A.jugador();
        // This stands the player at the same height that ComoJugador.sitio uses, facing south as
        // the build expects.
        j.teleportTo(90000.5, -60, 90000.5);
        j.setYRot(0);
        A.ejecutar("/celestech build supernova_chamber");
        // 200 ticks give the built multiblock time to form before its block entity is looked up.
        A.tick(200);
        // The block entity is taken from the client level, because the renderer works on the
        // client's copy.
        CamaraSupernovaBE cam = ComoJugador.cercano(MC.level, j.blockPosition(), CamaraSupernovaBE.class);
        assertNotNull(cam);
        TipoAstro suyo = ((ConAstroVisible) cam).astroDibujado();
        assertNotNull(suyo);
        BlockEntityRendererProvider prov = A.renderersBloque.get(cam.getType());
        // The cast to GeoRenderer lets the test list the renderer's layers and pick the star layer
        // among them.
        GeoRenderer renderer = (GeoRenderer) prov.create(new BlockEntityRendererProvider.Context());
        CapaAstro capa = (CapaAstro) renderer.getRenderLayers().stream().filter(l -> l instanceof CapaAstro).findFirst().orElseThrow();
        List<String> pedidos = new ArrayList<>();
        // Records each requested render type's name, then hands back the real buffer so drawing
        // goes on as usual.
        MultiBufferSource buffers = t -> { pedidos.add(t.toString()); return MC.renderBuffers().bufferSource().getBuffer(t); };
        // The bone is named as the layer's anchor; 0xF000F0 packs full block and sky light.
        capa.renderForBone(new PoseStack(), cam, new GeoBone(null, "ancla_astro", false, null, null, null), RenderType.solid(),
                buffers, null, 0f, 0xF000F0, OverlayTexture.NO_OVERLAY);
        // The chamber's star model must be baked under geo/astro/<modelo>.geo.json.
        assertTrue(GeckoLibCache.getBakedModels().keySet().stream().anyMatch(k -> k.getPath().equals("geo/astro/" + suyo.modelo() + ".geo.json")));
        assertTrue(pedidos.contains("celestech_aditivo"), pedidos.toString());

        // Each star type in its cell: the registered item extension's renderer draws its model, solid and glow.
        for (TipoAstro t : TipoAstro.values()) {
            // Cells are indexed by tier minus one, so a tier-1 star goes in the first cell item.
            ItemStack celda = new ItemStack(ModItems.CELDAS.get(t.tier() - 1).get());
            celda.set(ModComponentes.ASTRO.get(), t);
            CeldaRenderer r = assertInstanceOf(CeldaRenderer.class, IClientItemExtensions.of(celda).getCustomRenderer());
            for (ItemDisplayContext ctx : List.of(ItemDisplayContext.GUI, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, ItemDisplayContext.GROUND)) {
                pedidos.clear();
                r.renderByItem(celda, ctx, new PoseStack(), buffers, 0xF000F0, OverlayTexture.NO_OVERLAY);
                // Exactly two requests per context, the solid pass and the glow pass; a third or a
                // missing one fails.
                assertEquals(2, pedidos.size(), t + " " + ctx + " " + pedidos);
                assertTrue(pedidos.contains("celestech_aditivo"), t + " " + pedidos);
            }
            assertTrue(GeckoLibCache.getBakedModels().keySet().stream().anyMatch(k -> k.getPath().equals("geo/astro/" + t.modelo() + ".geo.json")), t.toString());
        }
    }
}

package com.velnevex.celestech.pantallas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.mojang.blaze3d.vertex.PoseStack;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cielo.FirmamentoCliente;
import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.cielo.Gafas;
import com.velnevex.celestech.cliente.cielo.TexturasCielo;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/** S13, S14: the custom sky layers and the star types' cell item renderer on the stand-in renderer. */
class CieloTest {

    static { System.setProperty("anfitrion.cliente", "true"); }

    static final Anfitrion A = Anfitrion.arrancar();
    static final Minecraft MC = Minecraft.getInstance();

    /** One frame of the level's render stages, as the game's level renderer posts them. */
    static void etapas() {
        Matrix4f proyeccion = new Matrix4f().perspective((float) Math.toRadians(70), 16f / 9f, 0.05f, 512f);
        for (RenderLevelStageEvent.Stage etapa : RenderLevelStageEvent.Stage.values()) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(etapa, MC.levelRenderer, new PoseStack(), new Matrix4f(), proyeccion,
                    (int) MC.level.getGameTime(), MC.getTimer(), MC.gameRenderer.getMainCamera(), new Frustum(new Matrix4f(), proyeccion)));
        }
    }

    static long texturasDelCielo() {
        return Arrays.stream(TexturasCielo.Textura.values())
                .filter(t -> MC.getTextureManager().getTexture(CelesTech.id("cielo/" + t.name().toLowerCase(Locale.ROOT)), null) != null)
                .count();
    }

    @Test
    void lasCapasDelCieloSeDibujanConLasGafasDeDiaYDeNoche() {
        ServerPlayer j = A.jugador();
        j.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.GAFAS_ESTELARES.get()));
        MC.player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.GAFAS_ESTELARES.get()));
        assertTrue(Gafas.puestas(MC.player));
        // The firmament the server seeds on its first tick and sends is what the star layer draws.
        A.tick(2);
        assertFalse(FirmamentoCliente.estrellas().isEmpty());
        assertEquals(0, texturasDelCielo());
        A.ejecutar("/celestech meteorites start 5 77");
        A.ejecutar("/celestech explosion pulsar");
        for (long hora : new long[]{6000, 13000, 18000, 23000}) {
            A.nivel().setDayTime(hora);
            MC.level.setDayTime(hora);
            for (int f = 0; f < 12; f++) {
                A.tick(1);
                etapas();
            }
        }
        // The layers made their sky textures to draw with.
        assertTrue(texturasDelCielo() > 0);
        A.ejecutar("/celestech meteorites stop");
        A.ejecutar("/celestech explosion clear");
    }

    @Test
    void cadaTipoDeAstroSeDibujaEnSuCelda() {
        MultiBufferSource.BufferSource buffers = MC.renderBuffers().bufferSource();
        List<String> fallos = new ArrayList<>();
        for (TipoAstro tipo : TipoAstro.values()) {
            ItemStack celda = new ItemStack(ModItems.CELDAS.get(tipo.tier() - 1).get());
            celda.set(ModComponentes.ASTRO.get(), tipo);
            for (ItemDisplayContext ctx : List.of(ItemDisplayContext.GUI, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
                    ItemDisplayContext.GROUND)) {
                try {
                    IClientItemExtensions.of(celda).getCustomRenderer().renderByItem(celda, ctx, new PoseStack(), buffers,
                            0xF000F0, OverlayTexture.NO_OVERLAY);
                    buffers.endBatch();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    fallos.add(tipo + " " + ctx + ": " + e);
                }
            }
        }
        assertEquals(List.of(), fallos);
    }
}

package com.velnevex.celestech.cliente;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.guia.TeclaVer;
import com.velnevex.celestech.cliente.visor.TeclasVisor;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModEntidades;
import com.velnevex.celestech.registro.ModMenus;
import com.velnevex.celestech.registro.ModParticulas;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.gui.screens.MenuScreens;

import com.velnevex.celestech.cliente.solar.PanelSolarScreen;
import com.velnevex.celestech.comando.ComandoConstruir;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.meteorito.GestorLluviaMeteoritos;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.solar.PanelSolarMenu;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.joml.Vector3f;

/** El arranque del cliente registra renderers, pantallas, teclas, capas y recargas; el cliente del anfitrión. */
class ArranqueClienteTest {

    static Anfitrion a;

    @BeforeAll
    static void arrancarConCliente() {
        System.setProperty("anfitrion.cliente", "true");
        a = Anfitrion.arrancar();
    }

    @Test
    void registraRenderersPantallasTeclasCapasYRecargas() {
        // Un renderer por cada máquina y conducto, y para el dron.
        for (var tipo : List.of(ModBlockEntities.FORJA, ModBlockEntities.PROCESADO, ModBlockEntities.CABLE,
                ModBlockEntities.TUBERIA, ModBlockEntities.TUBO_ITEMS, ModBlockEntities.INYECTOR,
                ModBlockEntities.CARGADOR_ESTRUCTURAS, ModBlockEntities.ANTENA_RASTREO, ModBlockEntities.TERMINAL_SEGURIDAD)) {
            assertTrue(a.renderersBloque.containsKey(tipo.get()), tipo.get().toString());
        }
        assertTrue(a.renderersEntidad.containsKey(ModEntidades.DRON_COMBATE.get()));
        // Cada menú de la mod abre su pantalla.
        ModMenus.MENUS.getEntries().forEach(m ->
                assertTrue(MenuScreens.pantallas().containsKey(m.get()), m.getId().toString()));
        // Las teclas de la guía y del visor, las capas del HUD y las recargas del cliente.
        var teclas = Arrays.asList(Minecraft.getInstance().options.keyMappings);
        assertTrue(teclas.containsAll(List.of(TeclaVer.VER, TeclasVisor.ALTERNAR, TeclasVisor.PROSPECTAR)));
        assertTrue(a.capas.containsKey(CelesTech.id("visor_hud")));
        assertTrue(a.capas.containsKey(CelesTech.id("nucleo_hud")));
        assertTrue(!a.recargasCliente.isEmpty());
        // La pantalla de configuración que la lista de mods abre.
        assertInstanceOf(ConfigurationScreen.class, a.abrirConfig(CelesTech.MODID));
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void laEstelaDeUnaChispaRapidaMiraALaCamara() {
        // Estirada por su movimiento, se enrolla como los cuadros redondos; de espaldas, el descarte de caras la ocultaría.
        Minecraft mc = Minecraft.getInstance();
        Camera cam = new Camera();
        cam.setup(mc.level, mc.player, false, false, 1f);
        Vec3 ojo = cam.getPosition();
        Vector3f f = cam.getLookVector(), izq = cam.getLeftVector();
        Particle chispa = mc.particleEngine.createParticle(ModParticulas.de(ModParticulas.CHISPA, 0xFF8030, 1f),
                ojo.x + f.x * 4, ojo.y + f.y * 4, ojo.z + f.z * 4, izq.x * 0.8, izq.y * 0.8, izq.z * 0.8);
        chispa.tick();
        List<Vector3f> v = new ArrayList<>();
        chispa.render(new VertexConsumer() {
            @Override public VertexConsumer addVertex(float x, float y, float z) { v.add(new Vector3f(x, y, z)); return this; }
            @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
            @Override public VertexConsumer setUv(float u, float t) { return this; }
            @Override public VertexConsumer setUv1(int u, int t) { return this; }
            @Override public VertexConsumer setUv2(int u, int t) { return this; }
            @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        }, cam, 1f);
        Vector3f cara = new Vector3f(v.get(1)).sub(v.get(0)).cross(new Vector3f(v.get(2)).sub(v.get(1)));
        assertTrue(cara.dot(v.get(0)) < 0, v.toString());
    }

    /** Clic con la mano vacía sobre el centro del monitor de la máquina, desde delante. */
    static void usar(ServerPlayer j, ControladorBE be) {
        Monitor m = be.monitor();
        BlockPos c = be.getBlockPos();
        Vec3 golpe = m.centroEnMundo(c, be.giroFrente());
        Vec3 ojos = new Monitor(m.x0(), m.x1(), m.y0(), m.y1(), m.z() - 24).centroEnMundo(c, be.giroFrente());
        j.setPos(ojos.x, ojos.y - j.getEyeHeight(), ojos.z);
        j.gameMode.useItemOn(j, j.serverLevel(), j.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(golpe, Direction.NORTH, c, false));
    }

    @Test
    void losPayloadsElMenuYSuPantallaLleganAlCliente() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer j = a.jugador();
        // Un payload del servidor cambia el estado del cliente por su manejador.
        a.ejecutar("/celestech meteorites start 5 1234");
        assertTrue(GestorLluviaMeteoritos.esLluviaActivaCliente());
        a.ejecutar("/celestech meteorites stop");
        assertFalse(GestorLluviaMeteoritos.esLluviaActivaCliente());

        // El menú abierto en el servidor abre su pantalla en el cliente, con sus datos al día.
        ControladorBE be = ComandoConstruir.montar(a.nivel(), new BlockPos(300, 80, 300), Direction.NORTH, Plano.porId("panel_solar"), 1);
        a.tick(200);
        usar(j, be);
        a.tick(1);
        PanelSolarScreen pantalla = assertInstanceOf(PanelSolarScreen.class, mc.screen);
        PanelSolarMenu menu = pantalla.getMenu();
        assertEquals(j.containerMenu.containerId, menu.containerId);
        assertEquals(((PanelSolarMenu) j.containerMenu).tier(), menu.tier());
        assertTrue(((ControladorBE) mc.level.getBlockEntity(be.getBlockPos())).isFormado());
        // Su fotograma, guardado en PNG, lleva su nombre y su energía escritos.
        GuiGraphics g = a.fotograma(Files.createDirectories(Path.of("target")).resolve("panel_solar.png"));
        assertTrue(g.textos().containsAll(List.of(be.getBlockState().getBlock().getName().getString(), Math.round(menu.energia() * 100) + "%")), g.textos().toString());

        // Cerrar desde el cliente cierra el del servidor, y al revés.
        pantalla.onClose();
        assertSame(j.inventoryMenu, j.containerMenu);
        usar(j, be);
        assertInstanceOf(PanelSolarScreen.class, mc.screen);
        j.closeContainer();
        assertNull(mc.screen);
    }
}

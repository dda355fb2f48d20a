package com.velnevex.celestech.cliente;

import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.guia.TeclaVer;
import com.velnevex.celestech.cliente.visor.TeclasVisor;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModEntidades;
import com.velnevex.celestech.registro.ModMenus;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** C2: el arranque del cliente registra renderers, pantallas, teclas, capas y recargas. */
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
    }
}

/*
 * Wires the transducer's client side. enganchar installs the sound hook on the block entity and
 * subscribes two listeners to the given bus: one registers the block-entity renderer and the other
 * binds the menu type to its screen.
 */
package com.velnevex.celestech.integracion.create.cliente;

import com.velnevex.celestech.integracion.create.IntegracionCreate;
import com.velnevex.celestech.integracion.create.TransductorCineticoBE;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Lado cliente de la integración con Create: sonidos, renderer y pantalla del transductor.
 */
public final class ClienteCreate {

    private ClienteCreate() {}

    public static void enganchar(IEventBus bus) {
        // alTicCliente is a static field, so this one hook serves every transducer instance.
        TransductorCineticoBE.alTicCliente = SonidosTransductor::tick;
        bus.addListener(ClienteCreate::renderers);
        bus.addListener(ClienteCreate::pantallas);
    }

    private static void pantallas(RegisterMenuScreensEvent e) {
        e.register(IntegracionCreate.TRANSDUCTOR_MENU.get(),
                (menu, inv, titulo) -> new TransductorCineticoScreen(menu, inv, titulo));
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerBlockEntityRenderer(IntegracionCreate.TRANSDUCTOR_BE.get(), ctx -> new TransductorCineticoRenderer());
    }
}

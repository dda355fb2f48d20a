/*
 * Serves as the mod's entry point; NeoForge builds it once with the mod event bus and the mod
 * container. The constructor does its work in a fixed order. If a system property asks for it, it
 * first starts a debug watcher found by reflection. It then hands the bus to each content
 * registry, and registers each optional integration only when that integration's gate reports it
 * active. Finally it registers the server and client configuration. `id` builds resource locations
 * in this mod's namespace.
 */
package com.velnevex.celestech;

import com.velnevex.celestech.integracion.ae2.IntegracionAe2;
import com.velnevex.celestech.integracion.ae2.PuertaAe2;
import com.velnevex.celestech.integracion.create.IntegracionCreate;
import com.velnevex.celestech.integracion.create.PuertaCreate;
import com.velnevex.celestech.integracion.ftbteams.IntegracionFtbTeams;
import com.velnevex.celestech.integracion.ftbteams.PuertaFtbTeams;
import com.velnevex.celestech.misiones.ModMisiones;
import com.velnevex.celestech.registro.ModArmaduras;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModEntidades;
import com.velnevex.celestech.registro.ModFluidos;
import com.velnevex.celestech.registro.ModImplantes;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModMenus;
import com.velnevex.celestech.registro.ModParticulas;
import com.velnevex.celestech.registro.ModPestanas;
import com.velnevex.celestech.registro.ModRecetas;
import com.velnevex.celestech.registro.ModSonidos;
import com.velnevex.celestech.registro.RegistroAlias;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

import org.slf4j.Logger;

/**
 * Punto de entrada de CelesTech: da de alta los registros, las integraciones opcionales y la
 * configuración.
 */
@Mod(CelesTech.MODID)
public class CelesTech {
  public static final String MODID = "celestech";
  public static final Logger LOGGER = LogUtils.getLogger();

  /** Recurso de la mod (atajo). */
  public static ResourceLocation id(String ruta) {
    // For example, `id("toma_aire")` gives `celestech:toma_aire`.
    return ResourceLocation.fromNamespaceAndPath(MODID, ruta);
  }

  /**
   * All registration happens inside this constructor, before the bus starts delivering its events.
   */
  public CelesTech(IEventBus modEventBus, ModContainer modContainer) {
    // Vigía de depuración activable bajo demanda (-Dcelestech.vigia), cargado por reflexión.
    if (System.getProperty("celestech.vigia") != null) {
      try {
        // The class is looked up by name, so the code has no compile-time link to it. `encender`
        // must be public, static and take no arguments, because it is invoked with a null target.
        // If the class or method is missing, or the call throws, the error arrives as a
        // ReflectiveOperationException and is only logged.
        Class.forName("com.velnevex.celestech.depuracion.Vigia")
            .getMethod("encender")
            .invoke(null);
      } catch (ReflectiveOperationException e) {
        // Nunca bloquea el arranque.
        LOGGER.warn("Vigía pedido pero no disponible (solo existe en desarrollo)", e);
      }
    }
    // This is the only registry call here that takes no event bus, and it runs before all the
    // others.
    RegistroAlias.registrar();
    // Each content group receives the same mod event bus.
    ModComponentes.registrar(modEventBus);
    ModFluidos.registrar(modEventBus);
    ModBloques.registrar(modEventBus);
    ModArmaduras.registrar(modEventBus);
    ModItems.registrar(modEventBus);
    ModBlockEntities.registrar(modEventBus);
    ModPestanas.registrar(modEventBus);
    ModMenus.registrar(modEventBus);
    ModImplantes.registrar(modEventBus);
    ModRecetas.registrar(modEventBus);
    ModMisiones.registrar(modEventBus);
    ModParticulas.registrar(modEventBus);
    ModEntidades.registrar(modEventBus);
    ModSonidos.registrar(modEventBus);

    // Integraciones opcionales: solo con su mod presente.
    if (PuertaCreate.activa()) {
      // The integration class is only called, and so only initialized, when its gate allows it.
      IntegracionCreate.registrar(modEventBus);
    }
    if (PuertaAe2.activa()) {
      IntegracionAe2.registrar(modEventBus);
    }
    if (PuertaFtbTeams.activa()) {
      // Unlike the other two integrations, this one is registered without the event bus.
      IntegracionFtbTeams.registrar();
    }

    // Configuración de servidor (recalculada al cargarse y al editarse) y de cliente.
    modContainer.registerConfig(ModConfig.Type.SERVER, Configuracion.SPEC);
    // The same handler serves both the first load and later reloads.
    modEventBus.addListener(ModConfigEvent.Loading.class, Configuracion::alCargar);
    modEventBus.addListener(ModConfigEvent.Reloading.class, Configuracion::alCargar);
    // No listener is added for the client configuration. ConfiguracionCliente reads its values on
    // demand and falls back to defaults while they are not loaded.
    modContainer.registerConfig(ModConfig.Type.CLIENT, ConfiguracionCliente.SPEC);
  }
}

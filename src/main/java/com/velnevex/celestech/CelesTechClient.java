/*
 * Wires the mod's client side into NeoForge. Static handlers, each run when NeoForge fires the
 * event its parameter names, register several things: block-entity and entity renderers, menu
 * screens, item tints and item model properties, custom item and fluid rendering, hidden-block
 * models, particle providers, reload listeners and a particle shader. During client setup it also
 * fills static hook fields on common classes (block entities, the drone, network payloads) with
 * client implementations for sounds, effects, chunk frames and packet handling. On logout it
 * resets the per-world data the client keeps so the next world starts empty.
 */
package com.velnevex.celestech;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cielo.FirmamentoCliente;
import com.velnevex.celestech.cliente.CableRenderer;
import com.velnevex.celestech.cliente.ClasificadorScreen;
import com.velnevex.celestech.cliente.TuberiaRenderer;
import com.velnevex.celestech.cliente.TuboItemsRenderer;
import com.velnevex.celestech.cliente.astillero.AstilleroRenderer;
import com.velnevex.celestech.cliente.astillero.AstilleroScreen;
import com.velnevex.celestech.cliente.banco.BancoRenderer;
import com.velnevex.celestech.cliente.banco.BancoScreen;
import com.velnevex.celestech.cliente.bomba.BombaAguaRenderer;
import com.velnevex.celestech.cliente.bomba.BombaAguaScreen;
import com.velnevex.celestech.cliente.canon.CanonRenderer;
import com.velnevex.celestech.cliente.canon.CanonScreen;
import com.velnevex.celestech.cliente.cargador.CargadorRenderer;
import com.velnevex.celestech.cliente.cargador.CargadorScreen;
import com.velnevex.celestech.cliente.colapsador.ColapsadorRenderer;
import com.velnevex.celestech.cliente.colapsador.ColapsadorScreen;
import com.velnevex.celestech.cliente.colector.ColectorRenderer;
import com.velnevex.celestech.cliente.colector.ColectorScreen;
import com.velnevex.celestech.cliente.compactador.CompactadorRenderer;
import com.velnevex.celestech.cliente.compactador.CompactadorScreen;
import com.velnevex.celestech.cliente.comun.GeometriaCacheada;
import com.velnevex.celestech.cliente.comun.LucesDatos;
import com.velnevex.celestech.cliente.comun.MallasMaquina;
import com.velnevex.celestech.cliente.comun.ModeloOculto;
import com.velnevex.celestech.cliente.comun.ParticulaEstelar;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.velnevex.celestech.cliente.condensador.CondensadorRenderer;
import com.velnevex.celestech.cliente.condensador.CondensadorScreen;
import com.velnevex.celestech.cliente.criogenia.MaquinaFluidosRenderer;
import com.velnevex.celestech.cliente.dron.RenderBala;
import com.velnevex.celestech.cliente.dron.RendererDron;
import com.velnevex.celestech.cliente.ensamblador.BibliotecaScreen;
import com.velnevex.celestech.cliente.ensamblador.CargadorEstructurasRenderer;
import com.velnevex.celestech.cliente.ensamblador.CargadorEstructurasScreen;
import com.velnevex.celestech.cliente.fabricador.FabricadorRenderer;
import com.velnevex.celestech.cliente.fabricador.FabricadorScreen;
import com.velnevex.celestech.cliente.forja.ForjaRenderer;
import com.velnevex.celestech.cliente.forja.ForjaScreen;
import com.velnevex.celestech.cliente.fundicion.FundicionRenderer;
import com.velnevex.celestech.cliente.fundicion.FundicionScreen;
import com.velnevex.celestech.cliente.generador.GeneradorRenderer;
import com.velnevex.celestech.cliente.generador.GeneradorScreen;
import com.velnevex.celestech.cliente.guia.HolotabletaScreen;
import com.velnevex.celestech.cliente.hangar.HangarRenderer;
import com.velnevex.celestech.cliente.hangar.HangarScreen;
import com.velnevex.celestech.cliente.inyector.InyectorRenderer;
import com.velnevex.celestech.cliente.mascota.RendererAlienMascota;
import com.velnevex.celestech.cliente.mesa.MesaImplantesRenderer;
import com.velnevex.celestech.cliente.mesa.MesaImplantesScreen;
import com.velnevex.celestech.cliente.meteorito.AntenaRastreoRenderer;
import com.velnevex.celestech.cliente.meteorito.AntenaRastreoScreen;
import com.velnevex.celestech.cliente.os.apps.MaquetaMaquina;
import com.velnevex.celestech.cliente.plataforma.PlataformaRenderer;
import com.velnevex.celestech.cliente.plataforma.PlataformaScreen;
import com.velnevex.celestech.cliente.procesado.ProcesadoRenderer;
import com.velnevex.celestech.cliente.procesado.ProcesadoScreen;
import com.velnevex.celestech.cliente.radar.RadarRenderer;
import com.velnevex.celestech.cliente.radar.RadarScreen;
import com.velnevex.celestech.cliente.seguridad.BancoChipsScreen;
import com.velnevex.celestech.cliente.seguridad.ConsolaSeguridadRenderer;
import com.velnevex.celestech.cliente.seguridad.TerminalSeguridadScreen;
import com.velnevex.celestech.cliente.silla.SillaCirugiaRenderer;
import com.velnevex.celestech.cliente.silla.SillaCirugiaScreen;
import com.velnevex.celestech.cliente.solar.PanelSolarRenderer;
import com.velnevex.celestech.cliente.solar.PanelSolarScreen;
import com.velnevex.celestech.cliente.supernova.CamaraSupernovaRenderer;
import com.velnevex.celestech.cliente.supernova.CamaraSupernovaScreen;
import com.velnevex.celestech.cliente.tanque.TanqueRenderer;
import com.velnevex.celestech.cliente.tanque.TanqueScreen;
import com.velnevex.celestech.cliente.termoelectrico.GeneradorTermoRenderer;
import com.velnevex.celestech.cliente.termoelectrico.GeneradorTermoScreen;
import com.velnevex.celestech.cliente.visor.VisorScreen;
import com.velnevex.celestech.item.DatosEstrella;
import com.velnevex.celestech.item.DatosMision;
import com.velnevex.celestech.item.GafasEstelaresItem;
import com.velnevex.celestech.item.MaquinaGeoItem;
import com.velnevex.celestech.item.Multimetro;
import com.velnevex.celestech.item.ParteCoheteItem;
import com.velnevex.celestech.item.TabletaEstelarItem;
import com.velnevex.celestech.item.TabletaMisionItem;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.meteorito.GestorLluviaMeteoritos;
import com.velnevex.celestech.meteorito.RegistroMeteoritos;
import com.velnevex.celestech.multibloque.BloqueControlador;
import com.velnevex.celestech.multibloque.BloqueMiembro;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModEntidades;
import com.velnevex.celestech.registro.ModFluidos;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModMenus;
import com.velnevex.celestech.registro.ModParticulas;
import com.velnevex.celestech.seguridad.EpocasRed;
import com.velnevex.celestech.seguridad.RegistroIntentos;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.List;
import java.util.Map;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/** Solo cliente: conecta los renderers y contenedores de pantalla. */
@Mod(value = "celestech", dist = Dist.CLIENT)
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public class CelesTechClient {

    /** Registra la pantalla de configuración del mod. */
    public CelesTechClient(ModContainer contenedor) {
        // The cast makes IConfigScreenFactory the target of the constructor reference. The mod's
        // configuration entry then builds NeoForge's generic ConfigurationScreen from this
        // container and the parent screen.
        contenedor.registerExtensionPoint(IConfigScreenFactory.class, (IConfigScreenFactory) ConfigurationScreen::new);
    }

    // Sprites del agua vanilla; el tinte de cada fluido los colorea, así que una sola
    // pareja sirve para todos los fluidos.
    private static final net.minecraft.resources.ResourceLocation AGUA_QUIETA =
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/water_still");
    /**
     * withDefaultNamespace puts the path under the minecraft namespace. Both locations are read
     * only by the fluid extensions registered in fluidos, and every fluid returns the same pair.
     */
    private static final net.minecraft.resources.ResourceLocation AGUA_FLUYE =
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("block/water_flow");

    /**
     * Each provider is called with the renderer context when NeoForge builds block entity and
     * entity renderers. A block entity type with no entry here gets no extra rendering beyond its
     * block model.
     */
    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerBlockEntityRenderer(ModBlockEntities.FORJA.get(), ForjaRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.CAMARA_SUPERNOVA.get(), CamaraSupernovaRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.COLAPSADOR.get(), ColapsadorRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.COLECTOR_OSCURA.get(), ColectorRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.COMPACTADOR.get(), CompactadorRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.INYECTOR.get(), InyectorRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.CARGADOR_ESTRUCTURAS.get(), CargadorEstructurasRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.RADAR.get(), RadarRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.CANON.get(), CanonRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.GENERADOR.get(), GeneradorRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.FUNDICION.get(), FundicionRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.FABRICADOR.get(), FabricadorRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.CONDENSADOR.get(), CondensadorRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.PANEL_SOLAR.get(), PanelSolarRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.SILLA_CIRUGIA.get(), SillaCirugiaRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.PROCESADO.get(), ProcesadoRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.GENERADOR_TERMO.get(), GeneradorTermoRenderer::new);
        // Centrifuge and cryogenizer block entities are two types drawn by the same
        // MaquinaFluidosRenderer class. Each registration holds its own provider, so a new fluid
        // machine type needs its own line here even when it reuses this renderer.
        e.registerBlockEntityRenderer(ModBlockEntities.CENTRIFUGADORA.get(), MaquinaFluidosRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.CRIOGENIZADOR.get(), MaquinaFluidosRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.BANCO.get(), BancoRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.PLATAFORMA.get(), PlataformaRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.ASTILLERO.get(), AstilleroRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.HANGAR.get(), HangarRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.TERMINAL_SEGURIDAD.get(), ConsolaSeguridadRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.CARGADOR.get(), CargadorRenderer::new);
        // El renderer del tanque no necesita el contexto.
        e.registerBlockEntityRenderer(ModBlockEntities.TANQUE.get(), ctx -> new TanqueRenderer());
        e.registerBlockEntityRenderer(ModBlockEntities.MESA_IMPLANTES.get(), MesaImplantesRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.BOMBA_AGUA.get(), BombaAguaRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.ANTENA_RASTREO.get(), AntenaRastreoRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.CABLE.get(), CableRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.TUBERIA.get(), TuberiaRenderer::new);
        e.registerBlockEntityRenderer(ModBlockEntities.TUBO_ITEMS.get(), TuboItemsRenderer::new);
        // Entity renderers are keyed by entity type rather than block entity type. The drone, its
        // bullet and the alien pet each get a dedicated renderer class.
        e.registerEntityRenderer(ModEntidades.DRON_COMBATE.get(), RendererDron::new);
        e.registerEntityRenderer(ModEntidades.BALA_DRON.get(), RenderBala::new);
        e.registerEntityRenderer(ModEntidades.ALIEN_MASCOTA.get(), RendererAlienMascota::new);
    }

    @SubscribeEvent
    static void pantallas(RegisterMenuScreensEvent e) {
        // Each entry maps a menu type to a constructor that receives the menu built from the
        // server's data, the player's inventory and the title. A menu type with no entry here has
        // no screen to open on the client.
        e.register(ModMenus.RADAR.get(), (menu, inventario, titulo) -> new RadarScreen(menu, inventario, titulo));
        e.register(ModMenus.VISOR.get(), (menu, inventario, titulo) -> new VisorScreen(menu, inventario, titulo));
        e.register(ModMenus.FORJA.get(), (menu, inventario, titulo) -> new ForjaScreen(menu, inventario, titulo));
        e.register(ModMenus.CAMARA_SUPERNOVA.get(),
                (menu, inventario, titulo) -> new CamaraSupernovaScreen(menu, inventario, titulo));
        e.register(ModMenus.COLAPSADOR.get(),
                (menu, inventario, titulo) -> new ColapsadorScreen(menu, inventario, titulo));
        e.register(ModMenus.COLECTOR.get(), (menu, inventario, titulo) -> new ColectorScreen(menu, inventario, titulo));
        e.register(ModMenus.COMPACTADOR.get(),
                (menu, inventario, titulo) -> new CompactadorScreen(menu, inventario, titulo));
        e.register(ModMenus.CARGADOR_ESTRUCTURAS.get(),
                (menu, inventario, titulo) -> new CargadorEstructurasScreen(menu, inventario, titulo));
        e.register(ModMenus.BIBLIOTECA_ENSAMBLADOR.get(),
                (menu, inventario, titulo) -> new BibliotecaScreen(menu, inventario, titulo));
        e.register(ModMenus.CARGADOR.get(), (menu, inventario, titulo) -> new CargadorScreen(menu, inventario, titulo));
        e.register(ModMenus.CANON.get(), (menu, inventario, titulo) -> new CanonScreen(menu, inventario, titulo));
        e.register(ModMenus.GENERADOR.get(), (menu, inventario, titulo) -> new GeneradorScreen(menu, inventario, titulo));
        e.register(ModMenus.FUNDICION.get(), (menu, inventario, titulo) -> new FundicionScreen(menu, inventario, titulo));
        e.register(ModMenus.FABRICADOR.get(), (menu, inventario, titulo) -> new FabricadorScreen(menu, inventario, titulo));
        e.register(ModMenus.CONDENSADOR.get(), (menu, inventario, titulo) -> new CondensadorScreen(menu, inventario, titulo));
        e.register(ModMenus.PANEL_SOLAR.get(), (menu, inventario, titulo) -> new PanelSolarScreen(menu, inventario, titulo));
        e.register(ModMenus.SILLA_CIRUGIA.get(), (menu, inventario, titulo) -> new SillaCirugiaScreen(menu, inventario, titulo));
        e.register(ModMenus.PROCESADO.get(), (menu, inventario, titulo) -> new ProcesadoScreen(menu, inventario, titulo));
        // The upgrade and tier screens are referenced by full class path because they are not
        // imported above.
        e.register(ModMenus.MEJORAS.get(), (menu, inventario, titulo) -> new com.velnevex.celestech.cliente.mejoras.MejorasScreen(menu, inventario, titulo));
        e.register(ModMenus.TIER.get(), (menu, inventario, titulo) -> new com.velnevex.celestech.cliente.mejoras.TierScreen(menu, inventario, titulo));
        e.register(ModMenus.GENERADOR_TERMO.get(), (menu, inventario, titulo) -> new GeneradorTermoScreen(menu, inventario, titulo));
        e.register(ModMenus.PLATAFORMA.get(), (menu, inventario, titulo) -> new PlataformaScreen(menu, inventario, titulo));
        e.register(ModMenus.ASTILLERO.get(), (menu, inventario, titulo) -> new AstilleroScreen(menu, inventario, titulo));
        e.register(ModMenus.BANCO.get(), (menu, inventario, titulo) -> new BancoScreen(menu, inventario, titulo));
        e.register(ModMenus.HANGAR.get(), (menu, inventario, titulo) -> new HangarScreen(menu, inventario, titulo));
        e.register(ModMenus.TERMINAL_SEGURIDAD.get(),
                (menu, inventario, titulo) -> new TerminalSeguridadScreen(menu, inventario, titulo));
        e.register(ModMenus.MESA_IMPLANTES.get(),
                (menu, inventario, titulo) -> new MesaImplantesScreen(menu, inventario, titulo));
        e.register(ModMenus.BOMBA_AGUA.get(),
                (menu, inventario, titulo) -> new BombaAguaScreen(menu, inventario, titulo));
        e.register(ModMenus.TANQUE.get(),
                (menu, inventario, titulo) -> new TanqueScreen(menu, inventario, titulo));
        e.register(ModMenus.CLASIFICADOR.get(),
                (menu, inventario, titulo) -> new ClasificadorScreen(menu, inventario, titulo));
        e.register(ModMenus.BANCO_CHIPS.get(),
                (menu, inventario, titulo) -> new BancoChipsScreen(menu, inventario, titulo));
        e.register(ModMenus.ANTENA_RASTREO.get(),
                (menu, inventario, titulo) -> new AntenaRastreoScreen(menu, inventario, titulo));
        // This is the one menu built through a factory method instead of a screen constructor. The
        // screen shown is whatever PantallasFluidos.para returns for the given menu, inventory and
        // title.
        e.register(ModMenus.MAQUINA_FLUIDOS.get(),
                (menu, inventario, titulo) -> com.velnevex.celestech.cliente.criogenia.PantallasFluidos
                        .para(menu, inventario, titulo));
    }

    /** Capa 1 = la que se tiñe; la base 0 queda sin tinte. */
    @SubscribeEvent
    static void colores(RegisterColorHandlersEvent.Item e) {
        // The handler returns an ARGB color for each layer; -1 is white, which leaves the texture
        // as drawn. Layer 1 is tinted only when the stack carries star data that is not marked
        // deshecha. OR-ing 0xFF000000 forces full alpha, so a type color of 0x3366FF becomes
        // 0xFF3366FF.
        e.register((st, capa) -> {
            // The component is read on every call, so a stack without star data yields null here
            // and falls through to -1 on both layers.
            DatosEstrella d = st.get(ModComponentes.ESTRELLA.get());
            return capa == 1 && d != null && !d.deshecha() ? 0xFF000000 | d.tipo().color() : -1;
        }, ModItems.TABLETA_ESTELAR.get());
        // Mission tablets tint layer 1 with the color of the minor body in their mission data. The
        // body is fetched only when mission data exists.
        e.register((st, capa) -> {
            DatosMision d = st.get(ModComponentes.MISION.get());
            com.velnevex.celestech.espacio.CuerpoMenor c = d == null ? null : d.datosCuerpo();
            // A stack without mission data, or with data whose body is null, gets -1 on every
            // layer. The type color is returned as given, without the alpha OR used for the star
            // tablet.
            return capa == 1 && c != null ? c.tipo().color() : -1;
        }, ModItems.TABLETA_MISION.get());
    }

    /**
     * Client setup has two parts. Item model properties and the Curios registration are queued
     * with enqueueWork. The Runnable and hook assignments that follow run directly inside the
     * event handler.
     */
    @SubscribeEvent
    static void propiedadesDeItems(net.neoforged.fml.event.lifecycle.FMLClientSetupEvent e) {
        // Setup events are dispatched in parallel across mods, and enqueueWork defers this block
        // to the main thread. Each predicate returns a float that the item model's overrides
        // compare against their thresholds, so the ranges below must agree with the model files.
        e.enqueueWork(() -> {
            // Una celda está llena si lleva su astro.
            for (net.neoforged.neoforge.registries.DeferredHolder<net.minecraft.world.item.Item, ?> c : ModItems.CELDAS)
                net.minecraft.client.renderer.item.ItemProperties.register(c.get(),
                        com.velnevex.celestech.CelesTech.id("llena"), (stack, nivel, entidad, semilla) ->
                        stack.has(ModComponentes.ASTRO.get()) ? 1f : 0f);
            // La tableta cambia su pantalla según su estado.
            net.minecraft.client.renderer.item.ItemProperties.register(ModItems.TABLETA_ESTELAR.get(),
                    com.velnevex.celestech.CelesTech.id("estado"),
                    (stack, nivel, entidad, semilla) -> TabletaEstelarItem.estado(stack) / 2f);
            // The mission tablet's state goes to the model unscaled. The star tablet above divides
            // its state by 2, so a star state of 1 reaches its model as 0.5 while a mission state
            // of 1 stays 1.
            net.minecraft.client.renderer.item.ItemProperties.register(ModItems.TABLETA_MISION.get(),
                    com.velnevex.celestech.CelesTech.id("estado"),
                    (stack, nivel, entidad, semilla) -> TabletaMisionItem.estado(stack));
            // La llave inglesa cambia de modo al activarse el multímetro.
            net.minecraft.client.renderer.item.ItemProperties.register(ModItems.LLAVE_INGLESA.get(),
                    com.velnevex.celestech.CelesTech.id("mode"), (stack, nivel, entidad, semilla) ->
                    Multimetro.activo(stack) ? 1f : 0f);

            // La parte de cohete elige su ícono; cada índice vale 1/16.
            net.minecraft.client.renderer.item.ItemProperties.register(ModItems.PARTE_DE_COHETE.get(),
                    com.velnevex.celestech.CelesTech.id("part"), (stack, nivel, entidad, semilla) ->
                    ParteCoheteItem.icono(stack) / 16f);

            // Materia estelar y núcleo de nebulosa muestran el ícono de su tipo de astro;
            // 0 si no llevan ninguno.
            for (var it : List.of(ModItems.MATERIA_ESTELAR.get(), ModItems.NUCLEO_NEBULOSA.get()))
                net.minecraft.client.renderer.item.ItemProperties.register(it,
                        com.velnevex.celestech.CelesTech.id("astro"), (stack, nivel, entidad, semilla) -> {
                    // Materia estelar and núcleo de nebulosa share one predicate under the astro
                    // id. It reads the same ASTRO component whose presence marks a cell as full
                    // above.
                    TipoAstro t = stack.get(ModComponentes.ASTRO.get());
                    // Zero is reserved for a stack with no astro, so each TipoAstro constant is
                    // shifted up by one. The constant with ordinal 0 gives 1/16 = 0.0625, and
                    // ordinal 3 gives 0.25. The rocket part icon above uses the same 1/16 step,
                    // with icon 3 giving 0.1875.
                    return t == null ? 0f : (t.ordinal() + 1) / 16f;
                });
        });
        // Abrir la tableta vive del lado cliente.
        com.velnevex.celestech.guia.GuiaCliente.abrirTableta =
                () -> net.minecraft.client.Minecraft.getInstance()
                        .setScreen(new HolotabletaScreen());
        // One visor provider is built here. The supplier stored in GafasEstelaresItem returns this
        // same instance on every call, so all goggles stacks share it.
        com.velnevex.celestech.cliente.visor.ProveedorVisor proveedor =
                new com.velnevex.celestech.cliente.visor.ProveedorVisor();
        // The item receives a supplier rather than the provider itself and reaches the provider
        // only by calling it.
        GafasEstelaresItem.renderCliente = () -> proveedor;
        // Geo machine items follow the same pattern: one ProveedorMaquinaItem is created, and
        // every call of the supplier hands back that instance.
        com.velnevex.celestech.cliente.item.ProveedorMaquinaItem proveedorMaquinas =
                new com.velnevex.celestech.cliente.item.ProveedorMaquinaItem();
        MaquinaGeoItem.renderCliente = () -> proveedorMaquinas;

        // The Curios visor registration happens only when CompatCurios reports the mod as loaded.
        // It is queued to the main thread like the item properties, so it runs after this handler
        // returns.
        if (com.velnevex.celestech.compat.CompatCurios.CARGADO)
            e.enqueueWork(com.velnevex.celestech.cliente.visor.VisorEnCurios::registrar);

        // Los armazones en chunk de fundición, condensador y máquinas se rehacen o se
        // quitan desde el cliente.
        com.velnevex.celestech.fundicion.FundicionBE.alCambiarEnCliente =
                com.velnevex.celestech.cliente.fundicion.FundicionRenderer::armazon;
        // Hooks for frame change and removal come in pairs. The change hook rebuilds the frame
        // through the renderer's armazon, and the removal hook asks ArmazonEnChunk to drop the
        // frame stored for the block's position, which is the same store alSalir empties with
        // olvidarTodo.
        com.velnevex.celestech.fundicion.FundicionBE.alQuitarEnCliente = fundicion ->
                com.velnevex.celestech.cliente.comun.ArmazonEnChunk.quitar(fundicion.getBlockPos());
        com.velnevex.celestech.condensador.CondensadorBE.alCambiarEnCliente =
                com.velnevex.celestech.cliente.condensador.CondensadorRenderer::armazon;
        com.velnevex.celestech.condensador.CondensadorBE.alQuitarEnCliente = condensador ->
                com.velnevex.celestech.cliente.comun.ArmazonEnChunk.quitar(condensador.getBlockPos());
        com.velnevex.celestech.multibloque.ControladorBE.alCambiarMaquinaEnCliente =
                ctrl -> com.velnevex.celestech.cliente.comun.RendererMaquina.armazon(ctrl);
        // Every multiblock controller shares these two hooks, which go through RendererMaquina.
        // The foundry and condenser have their own renderer-specific armazon methods above.
        com.velnevex.celestech.multibloque.ControladorBE.alQuitarMaquinaEnCliente = ctrl ->
                com.velnevex.celestech.cliente.comun.ArmazonEnChunk.quitar(ctrl.getBlockPos());
        // Efectos y sonidos de cada máquina, enlazados del lado cliente.
        com.velnevex.celestech.condensador.CondensadorBE.alTickEnCliente =
                com.velnevex.celestech.cliente.condensador.EfectosCondensador::seguir;
        // Each assignment from here down writes a static field on a common class, and this class
        // loads only on the client. On a dedicated server those fields keep whatever value their
        // own classes declare.
        com.velnevex.celestech.canon.CanonBE.alTickEnCliente =
                com.velnevex.celestech.cliente.canon.SonidosCanon::tick;
        com.velnevex.celestech.implantes.mesa.MesaImplantesBE.alTickEnCliente =
                com.velnevex.celestech.cliente.mesa.SonidosMesa::tick;
        com.velnevex.celestech.meteorito.AntenaRastreoBE.alTickEnCliente =
                com.velnevex.celestech.cliente.meteorito.SonidosAntena::tick;
        com.velnevex.celestech.aire.TomaAireBE.alTickEnCliente =
                com.velnevex.celestech.cliente.aire.SonidosToma::tick;
        com.velnevex.celestech.solar.PanelSolarBE.alTickEnCliente =
                com.velnevex.celestech.cliente.solar.SonidosSolar::tick;
        com.velnevex.celestech.cargador.CargadorBE.alTickEnCliente =
                com.velnevex.celestech.cliente.cargador.SonidosCargador::tick;
        com.velnevex.celestech.bomba.BombaAguaBE.alTickEnCliente =
                com.velnevex.celestech.cliente.bomba.SonidosBomba::tick;
        com.velnevex.celestech.criogenia.MaquinaFluidosBE.alTickEnCliente =
                com.velnevex.celestech.cliente.criogenia.SonidosFluidos::tick;
        com.velnevex.celestech.procesado.ProcesadoBE.alTickEnCliente =
                com.velnevex.celestech.cliente.procesado.EfectosProcesado::tick;
        com.velnevex.celestech.termoelectrico.GeneradorTermoBE.alTickEnCliente =
                com.velnevex.celestech.cliente.termoelectrico.EfectosGeneradorTermo::tick;
        com.velnevex.celestech.banco.BancoBE.alTickEnCliente =
                com.velnevex.celestech.cliente.banco.EfectosBanco::tick;
        // This SonidosCargador comes from the ensamblador client package. It is a different class
        // from the cliente.cargador SonidosCargador wired to CargadorBE above, although both have
        // the same simple name.
        com.velnevex.celestech.ensamblador.CargadorEstructurasBE.alTickEnCliente =
                com.velnevex.celestech.cliente.ensamblador.SonidosCargador::tick;
        com.velnevex.celestech.radar.RadarBE.alTickEnCliente =
                com.velnevex.celestech.cliente.radar.SonidosRadar::tick;
        com.velnevex.celestech.silla.SillaCirugiaBE.alTickEnCliente =
                com.velnevex.celestech.cliente.silla.SonidosSilla::tick;
        com.velnevex.celestech.compactador.CompactadorBE.alTickEnCliente =
                com.velnevex.celestech.cliente.compactador.SonidosCompactador::tick;
        com.velnevex.celestech.inyector.InyectorBE.alTickEnCliente =
                com.velnevex.celestech.cliente.inyector.SonidosInyector::tick;
        com.velnevex.celestech.colector.ColectorOscuraBE.alTickEnCliente =
                com.velnevex.celestech.cliente.colector.SonidosColector::tick;
        // The hangar splits its client work across two hooks: alSonidoEnCliente goes to
        // SonidosHangar here, and alTickEnCliente, set further down, goes to EfectosHangar. The
        // condenser is split the same way, between EfectosCondensador and SonidosCondensador.
        com.velnevex.celestech.hangar.HangarBE.alSonidoEnCliente =
                com.velnevex.celestech.cliente.hangar.SonidosHangar::tick;
        com.velnevex.celestech.fabricador.FabricadorBE.alTickEnCliente =
                com.velnevex.celestech.cliente.fabricador.SonidosFabricador::tick;
        com.velnevex.celestech.forja.ForjaBE.alTickEnCliente =
                com.velnevex.celestech.cliente.forja.SonidosForja::tick;
        com.velnevex.celestech.fundicion.FundicionBE.alTickEnCliente =
                com.velnevex.celestech.cliente.fundicion.SonidosFundicion::tick;
        com.velnevex.celestech.condensador.CondensadorBE.alSonidoEnCliente =
                com.velnevex.celestech.cliente.condensador.SonidosCondensador::tick;
        com.velnevex.celestech.colapsador.ColapsadorBE.alTickEnCliente =
                com.velnevex.celestech.cliente.colapsador.SonidosColapsador::tick;
        com.velnevex.celestech.generador.GeneradorBE.alTickEnCliente =
                com.velnevex.celestech.cliente.generador.SonidosGenerador::tick;
        com.velnevex.celestech.supernova.CamaraSupernovaBE.alTickEnCliente =
                com.velnevex.celestech.cliente.supernova.SonidosSupernova::tick;
        // Unlike the tick and sound hooks around it, relojCliente on the supernova chamber is
        // bound to RelojCamara.ticksFase.
        com.velnevex.celestech.supernova.CamaraSupernovaBE.relojCliente =
                com.velnevex.celestech.cliente.supernova.RelojCamara::ticksFase;
        com.velnevex.celestech.hangar.HangarBE.alTickEnCliente =
                com.velnevex.celestech.cliente.hangar.EfectosHangar::tick;
        com.velnevex.celestech.plataforma.PlataformaBE.alTickEnCliente =
                com.velnevex.celestech.cliente.plataforma.EfectosCohete::tick;
        // Presentación del dron y de sus disparos, toda del lado cliente.
        com.velnevex.celestech.dron.DronCombate.alTickEnCliente =
                com.velnevex.celestech.cliente.dron.EfectosDron::tick;
        // The drone has four separate hooks: tick effects, sounds, firing and blocking. Its bullet
        // adds a fifth. The firing, blocking and bullet-tick hooks, and the drone effect packet
        // below, all end in EfectosCombate.
        com.velnevex.celestech.dron.DronCombate.alSonidoEnCliente =
                com.velnevex.celestech.cliente.dron.SonidosDron::tick;
        com.velnevex.celestech.dron.DronCombate.alDisparar =
                com.velnevex.celestech.cliente.dron.EfectosCombate::alDisparar;
        com.velnevex.celestech.dron.DronCombate.alBloquear =
                com.velnevex.celestech.cliente.dron.EfectosCombate::alBloquear;
        com.velnevex.celestech.dron.BalaDron.alTickEnCliente =
                com.velnevex.celestech.cliente.dron.EfectosCombate::tickBala;
        // Receptores de los paquetes que llegan del servidor.
        com.velnevex.celestech.red.EfectoDronPayload.alRecibir =
                com.velnevex.celestech.cliente.dron.EfectosCombate::alRecibir;
        // Each payload's alRecibir is the client handler for that packet type. Prospection data
        // goes to MarcasProspeccion.recibir, which alSalir calls again with an empty payload to
        // clear the marks.
        com.velnevex.celestech.red.ProspeccionPayload.alRecibir =
                com.velnevex.celestech.cliente.prospeccion.MarcasProspeccion::recibir;
        // Visor notifications and tool warnings are two payload types that both end in
        // NotificacionesVisor, through recibir and recibirHerramienta respectively.
        com.velnevex.celestech.red.NotificacionVisorPayload.alRecibir =
                com.velnevex.celestech.cliente.visor.NotificacionesVisor::recibir;
        com.velnevex.celestech.red.AvisoHerramientaPayload.alRecibir =
                com.velnevex.celestech.cliente.visor.NotificacionesVisor::recibirHerramienta;
        com.velnevex.celestech.red.AvisoErrorPayload.alRecibir =
                com.velnevex.celestech.cliente.comun.AvisoErrorCliente::recibir;
        // Las misiones completadas llegan al cliente para pintar su árbol.
        com.velnevex.celestech.misiones.MisionesPayload.alRecibir =
                p -> com.velnevex.celestech.cliente.guia.misiones.ArbolMisiones.fijarCompletadas(
                        p.completadas());
    }

    /** Las celdas se dibujan con su propio renderer de item. */
    @SubscribeEvent
    static void extensionesDeItems(net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent e) {
        // One anonymous extension object is registered for every cell item at once, so all cells
        // share a single CeldaRenderer. The array is built from ModItems.CELDAS when the event
        // fires, so a cell added to that list is covered without touching this method.
        e.registerItem(new net.neoforged.neoforge.client.extensions.common.IClientItemExtensions() {
            private com.velnevex.celestech.cliente.astro.CeldaRenderer celdaRenderer;
            @Override
            public net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is not built at registration but on the first getCustomRenderer
                // call. The field is null only before that first request, and afterwards it holds
                // the same renderer for as long as this extension lives.
                if (celdaRenderer == null)
                    celdaRenderer = new com.velnevex.celestech.cliente.astro.CeldaRenderer();
                return celdaRenderer;
            }
        }, ModItems.CELDAS.stream().map(net.neoforged.neoforge.registries.DeferredHolder::get)
                .toArray(net.minecraft.world.item.Item[]::new));
    }

    /**
     * Runs after models are baked and before they are used. It replaces the baked model of every
     * hidden multiblock state with a ModeloOculto that wraps the original. Only member and
     * controller blocks are inspected, and a state qualifies only when it declares OCULTO and has
     * it set to true.
     */
    @SubscribeEvent
    static void modelosOcultos(ModelEvent.ModifyBakingResult e) {
        for (net.minecraft.world.level.block.Block b : net.minecraft.core.registries.BuiltInRegistries.BLOCK) {
            // The instanceof tests also match subclasses, so every registered block extending
            // BloqueMiembro or BloqueControlador is scanned, including controller blocks that
            // check the member's OCULTO property.
            if (!(b instanceof BloqueMiembro) && !(b instanceof BloqueControlador)) continue;
            for (var such : b.getStateDefinition().getPossibleStates()) {
                // hasProperty is tested first because getValue throws for a property the state
                // does not declare. A block without OCULTO is therefore skipped instead of failing
                // the bake.
                if (!such.hasProperty(BloqueMiembro.OCULTO) || !such.getValue(BloqueMiembro.OCULTO)) continue;
                // stateToModelLocation yields the key the baker used for this state: the block's
                // id with a variant listing each property value, oculto=true among them.
                var clave = net.minecraft.client.renderer.block.BlockModelShaper.stateToModelLocation(such);
                var modelo = e.getModels().get(clave);
                // A state with no baked model under its key is left alone, so the map never
                // receives a wrapper around null.
                if (modelo != null) e.getModels().put(clave, new ModeloOculto(modelo));
            }
        }
    }

    @SubscribeEvent
    static void particulas(RegisterParticleProvidersEvent e) {
        // All eight particle types share ParticulaEstelar.Proveedor and differ only in their
        // Estilo. The sprite set comes from each particle's own definition, so a new style needs a
        // ModParticulas entry, its sprite definition and a line here.
        e.registerSpriteSet(ModParticulas.VIENTO.get(), sp -> new ParticulaEstelar.Proveedor(sp, ParticulaEstelar.Estilo.VIENTO));
        e.registerSpriteSet(ModParticulas.CHISPA.get(), sp -> new ParticulaEstelar.Proveedor(sp, ParticulaEstelar.Estilo.CHISPA));
        e.registerSpriteSet(ModParticulas.LLAMARADA.get(), sp -> new ParticulaEstelar.Proveedor(sp, ParticulaEstelar.Estilo.LLAMARADA));
        e.registerSpriteSet(ModParticulas.MATERIA.get(), sp -> new ParticulaEstelar.Proveedor(sp, ParticulaEstelar.Estilo.MATERIA));
        e.registerSpriteSet(ModParticulas.CHORRO.get(), sp -> new ParticulaEstelar.Proveedor(sp, ParticulaEstelar.Estilo.CHORRO));
        e.registerSpriteSet(ModParticulas.FULGOR.get(), sp -> new ParticulaEstelar.Proveedor(sp, ParticulaEstelar.Estilo.FULGOR));
        e.registerSpriteSet(ModParticulas.VAPOR.get(), sp -> new ParticulaEstelar.Proveedor(sp, ParticulaEstelar.Estilo.VAPOR));
        e.registerSpriteSet(ModParticulas.PIXEL.get(), sp -> new ParticulaEstelar.Proveedor(sp, ParticulaEstelar.Estilo.PIXEL));
    }

    @SubscribeEvent
    static void recarga(RegisterClientReloadListenersEvent e) {
        // The cast to ResourceManagerReloadListener lets each method reference or lambda act as a
        // listener. Its single method receives the ResourceManager on every resource reload, F3+T
        // included.
        e.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener)
                GeometriaCacheada::recargar);
        // Geometry and machine meshes are re-read from the new resources. Several listeners
        // registered below ignore their ResourceManager argument and only drop cached data: the
        // machine data held by RendererMaquina and the manual's maqueta.
        e.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener)
                MallasMaquina::recargar);
        // Los datos de luz se recargan junto con el resto de los recursos.
        e.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener)
                LucesDatos::recargar);
        // Al recargar recursos, las máquinas olvidan las fichas que tenían guardadas.
        e.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener)
                recursos -> RendererMaquina.olvidarFichas());
        // La maqueta del manual también olvida lo que tenía guardado.
        e.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener)
                recursos -> MaquetaMaquina.olvidar());
        // Las guías de la tableta se vuelven a leer.
        e.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener)
                com.velnevex.celestech.cliente.guia.wiki.Wiki::recargar);
        // El árbol de misiones se vuelve a cargar.
        e.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener)
                com.velnevex.celestech.cliente.guia.misiones.ArbolMisiones::recargar);
    }

    /** El shader de luz de las partículas. */
    @net.neoforged.bus.api.SubscribeEvent
    static void shaders(net.neoforged.neoforge.client.event.RegisterShadersEvent e) throws java.io.IOException {
        // ShaderInstance reads the particula_luz definition through the resource provider, which
        // is why the handler declares IOException. The callback stores the loaded instance in
        // ParticulaEstelar.shaderLuz. DefaultVertexFormat.PARTICLE must match the attribute layout
        // the shader expects.
        e.registerShader(new net.minecraft.client.renderer.ShaderInstance(e.getResourceProvider(),
                        com.velnevex.celestech.CelesTech.id("particula_luz"), DefaultVertexFormat.PARTICLE),
                shader -> ParticulaEstelar.shaderLuz = shader);
    }

    /** Al salir del mundo se limpia el estado que el cliente guardaba de él. */
    @SubscribeEvent
    static void alSalir(ClientPlayerNetworkEvent.LoggingOut e) {
        // Every call in alSalir resets client-side data that belonged to the world being left, so
        // nothing from one world or server carries over into the next.
        MapaDeMaquinas.olvidarTodos();
        // El próximo mundo arranca sin firmamento ni historial.
        FirmamentoCliente.actualizar(List.of(), List.of(), List.of());
        // Prospection marks are cleared through the packet path: an empty ProspeccionPayload goes
        // to the same recibir that handles server data.
        com.velnevex.celestech.cliente.prospeccion.MarcasProspeccion.recibir(
                new com.velnevex.celestech.red.ProspeccionPayload(List.of()));
        com.velnevex.celestech.cliente.visor.NotificacionesVisor.limpiar();
        // The meteor shower state is reset through its client update entry point, using fixed
        // reset arguments and an empty list. The meteor registry, tracked impact, security epochs
        // and attempt log below are reset the same way, with empty collections and null.
        GestorLluviaMeteoritos.actualizarCliente(false, 0L, 0L, 0L, 42, List.of());
        RegistroMeteoritos.actualizarCliente(List.of());
        RegistroMeteoritos.setImpactoRastreadoCliente(null);
        EpocasRed.actualizarCliente(Map.of());
        RegistroIntentos.actualizarCliente(null, List.of());
        // Los armazones y poses guardados eran del mundo anterior.
        com.velnevex.celestech.cliente.comun.ArmazonEnChunk.olvidarTodo();
        // MonitorEnVivo.POSES is a shared collection that is cleared directly rather than through
        // a method.
        com.velnevex.celestech.cliente.comun.MonitorEnVivo.POSES.clear();
        com.velnevex.celestech.cliente.os.apps.AppBancoProd.olvidarHistorias();
    }

    /** Cada fluido usa los sprites del agua teñidos con su propio color. */
    @SubscribeEvent
    static void fluidos(RegisterClientExtensionsEvent e) {
        for (ModFluidos.Fluido fluido : ModFluidos.TODOS) {
            e.registerFluidType(new IClientFluidTypeExtensions() {
                @Override public net.minecraft.resources.ResourceLocation getStillTexture() { return AGUA_QUIETA; }
                @Override public net.minecraft.resources.ResourceLocation getFlowingTexture() { return AGUA_FLUYE; }
                // The returned int is applied as ARGB to the water sprites, so the alpha bits of
                // the fluid's color also set its opacity.
                @Override public int getTintColor() { return fluido.color(); }
            }, fluido.tipo().get());
        }
    }
}

// Stand-in host (plays NeoForge's loader and the game server): boots the mods, runs the server, takes commands.
package anfitrion;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;
import io.netty.buffer.Unpooled;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.jetbrains.annotations.Nullable;
import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagManager;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Boots the mods on the classpath, runs a server with an operator player at 20 ticks a second and
 * takes console commands from standard input (main), or is driven tick by tick from tests
 * (arrancar, tick, ejecutar).
 */
public final class Anfitrion {
    /** Ticks per second of the server run by main. */
    private static final int TPS = 20;
    private static Anfitrion actual;

    private final List<ModContainer> mods;
    private final MinecraftServer servidor;
    private final ServerPlayer jugador;
    private final Map<ServerPlayer, List<CustomPacketPayload>> recibidos = new HashMap<>();
    private final Map<ServerPlayer, List<Packet<?>>> paquetes = new HashMap<>();
    private final List<String> salida = new ArrayList<>();
    /** Whether the client runs (setting anfitrion.cliente). */
    private boolean cliente;
    private final CommandSource consola = new CommandSource() {
        @Override public void sendSystemMessage(Component message) { salida.add(message.getString()); }
        @Override public boolean acceptsSuccess() { return true; }
        @Override public boolean acceptsFailure() { return true; }
        @Override public boolean shouldInformAdmins() { return false; }
    };

    /**
     * Boots the mods and the server once per JVM (mods keep static state); later calls return the
     * same host. Settings (system properties): anfitrion.mods, the optional mods counted as loaded
     * (comma list, default none); anfitrion.config, a folder with the mods' config TOML files
     * (default: the specs' defaults); anfitrion.dir, the game folder where the world's saved data
     * goes (default none: kept in memory, so each test JVM starts from a new world; main uses run/).
     */
    public static synchronized Anfitrion arrancar() {
        if (actual == null) {
            try {
                new Anfitrion();
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("The host could not load the mods", e);
            }
        }
        return actual;
    }

    private Anfitrion() throws IOException, ClassNotFoundException {
        actual = this; // already reachable while booting: the operator's login sends payloads
        FMLEnvironment.dist = Boolean.getBoolean("anfitrion.cliente") ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        for (String id : System.getProperty("anfitrion.mods", "").split(",")) {
            if (!id.isBlank()) ModList.get().marcarCargado(id.trim());
        }
        Bootstrap.bootStrap();
        mods = Cargador.cargar(FMLEnvironment.dist);

        // Registries: one RegisterEvent per registry, blocks before items; then the data registries.
        for (Registry<?> r : ordenRegistros()) postMods(new RegisterEvent(r.key(), r));
        MappedRegistry<Enchantment> encantamientos = new MappedRegistry<>(Registries.ENCHANTMENT);
        Enchantments.bootstrap(encantamientos);
        // Enchantments go in as a built-in registry filled by Enchantments.bootstrap. In the game
        // they are a data-driven registry read from data packs.
        BuiltInRegistries.REGISTRY.register(ResourceKey.create(BuiltInRegistries.REGISTRY.key(), Registries.ENCHANTMENT.location()),
                encantamientos, RegistrationInfo.BUILT_IN);
        // Configs: values from the files of anfitrion.config where it has them, else the defaults.
        String carpeta = System.getProperty("anfitrion.config");
        String juego = System.getProperty("anfitrion.dir");
        Path dir = juego == null ? null : Path.of(juego).toAbsolutePath();
        Path configs = carpeta != null ? Path.of(carpeta) : dir != null ? dir.resolve("config") : Files.createTempDirectory("anfitrion-config");
        for (ModConfig.Type tipo : ModConfig.Type.values()) {
            if (tipo != ModConfig.Type.CLIENT || FMLEnvironment.dist == Dist.CLIENT) ConfigTracker.INSTANCE.loadConfigs(tipo, configs);
        }
        postMods(new RegisterPayloadHandlersEvent());
        postMods(new RegisterCapabilitiesEvent());
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> atributos = new HashMap<>();
        postMods(new EntityAttributeCreationEvent(atributos));
        atributos.forEach(DefaultAttributes::put);
        for (ModContainer m : mods) m.getEventBus().post(new FMLCommonSetupEvent(m));
        idiomas();

        // The server: its levels, the data of data/ on the classpath, the commands, the operator.
        servidor = new MinecraftServer(dir, RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        ServerLifecycleHooks.setCurrentServer(servidor);
        servidor.getLevel(Level.OVERWORLD);
        recargar();
        Commands comandos = new Commands();
        servidor.setCommands(comandos);
        // Commands are always registered with the DEDICATED selection, even with the client
        // running. In the game an integrated server uses INTEGRATED.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(comandos.getDispatcher(), Commands.CommandSelection.DEDICATED));
        // Loopback: what the server sends reaches the player's (future) client decoded; what a
        // client sends is handled as coming from the operator.
        PacketDistributor.setSink(new PacketDistributor.Sink() {
            @Override public void toServer(CustomPacketPayload payload) { NetworkRegistry.handleServerbound(jugador, payload); }
            @Override public void toPlayer(ServerPlayer p, CustomPacketPayload payload) { alCliente(p, payload); }
        });
        jugador = new ServerPlayer(servidor, servidor.overworld(), "Operador");
        ServerGamePacketListenerImpl conexion = new ServerGamePacketListenerImpl(servidor, jugador);
        conexion.salida = paquete -> {
            paquetes(jugador).add(paquete);
            if (cliente) entregar(paquete);
        };
        conexion.salidaPayload = payload -> alCliente(jugador, NetworkRegistry.roundTrip(payload, servidor.registryAccess()));
        if (FMLEnvironment.dist == Dist.CLIENT) arrancarCliente(conexion);
        servidor.getPlayerList().op(jugador.getGameProfile());
        servidor.getPlayerList().placeNewPlayer(jugador);
        Visores.arrancar(servidor); // the loaded viewers (JEI, REI, EMI, Jade) find and run the mods' plugins
    }

    /** What a client start registers, kept so tests can read it back. */
    public final Map<net.minecraft.world.entity.EntityType<?>, net.minecraft.client.renderer.entity.EntityRendererProvider<?>> renderersEntidad = new HashMap<>();
    public final Map<net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider<?>> renderersBloque = new HashMap<>();
    public final Map<net.minecraft.resources.ResourceLocation, net.minecraft.client.gui.LayeredDraw.Layer> capas = new java.util.LinkedHashMap<>();
    public final List<PreparableReloadListener> recargasCliente = new ArrayList<>();

    /** The client's start (setting anfitrion.cliente): the client registration events, in NeoForge's order; then it joins. */
    private void arrancarCliente(ServerGamePacketListenerImpl conexion) {
        Minecraft mc = Minecraft.getInstance();
        postMods(new net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent());
        postMods(new net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent(mc.options));
        postMods(new net.neoforged.neoforge.client.event.RegisterColorHandlersEvent.Item(mc.getItemColors(), mc.getBlockColors()));
        postMods(new net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent(mc.particleEngine));
        postMods(new net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent(recargasCliente));
        postMods(new net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers(renderersEntidad, renderersBloque));
        postMods(new net.neoforged.neoforge.client.event.RegisterMenuScreensEvent(net.minecraft.client.gui.screens.MenuScreens.pantallas()));
        postMods(new net.neoforged.neoforge.client.event.RegisterGuiLayersEvent(capas));
        for (ModContainer m : mods) m.getEventBus().post(new net.neoforged.fml.event.lifecycle.FMLClientSetupEvent(m));
        // The client resources (assets/ on the classpath) are loaded: the client reload listeners run.
        for (PreparableReloadListener l : recargasCliente) {
            l.reload(CompletableFuture::completedFuture, mc.getResourceManager(), InactiveProfiler.INSTANCE, InactiveProfiler.INSTANCE,
                    Runnable::run, Runnable::run).join();
        }
        mc.alCambiarPantalla = (antes, nueva) -> {
            if (nueva != null) {
                ScreenEvent.Opening e = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(antes, nueva));
                if (e.isCanceled()) return antes;
                nueva = e.getNewScreen();
            }
            if (antes != null && antes != nueva) NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(antes));
            return nueva;
        };
        conectarCliente(mc, conexion);
        cliente = true;
        unirCliente();
        jugador.initMenu(jugador.inventoryMenu);
    }

    /** The loopback between the client and the operator's connection, both ways. */
    private void conectarCliente(Minecraft mc, ServerGamePacketListenerImpl conexion) {
        // What the client sends back: button and slot clicks, block breaking, digging and using, closing the menu.
        mc.gameMode = new MultiPlayerGameMode(mc);
        mc.gameMode.servidor = new MultiPlayerGameMode.Enlace() {
            @Override public void botonMenu(int id, int boton) {
                AbstractContainerMenu m = jugador.containerMenu;
                if (m.containerId == id && m.stillValid(jugador) && m.clickMenuButton(jugador, boton)) m.broadcastChanges();
            }
            @Override public void clicRanura(int id, int ranura, int boton, ClickType tipo) {
                AbstractContainerMenu m = jugador.containerMenu;
                if (m.containerId != id || !m.stillValid(jugador) || !m.isValidSlotIndex(ranura)) return;
                m.clicked(ranura, boton, tipo, jugador);
                m.broadcastChanges();
            }
            @Override public void romper(BlockPos pos) { jugador.gameMode.destroyBlock(pos); }
            @Override public void picar(BlockPos pos, net.minecraft.core.Direction cara) { jugador.gameMode.empezarAPicar(pos, cara); }
            @Override public net.minecraft.world.InteractionResult usarEn(net.minecraft.world.InteractionHand mano,
                    net.minecraft.world.phys.BlockHitResult golpe) {
                return jugador.gameMode.useItemOn(jugador, jugador.serverLevel(), jugador.getItemInHand(mano), mano, golpe);
            }
            @Override public void usar(net.minecraft.world.InteractionHand mano) {
                jugador.gameMode.useItem(jugador, jugador.serverLevel(), jugador.getItemInHand(mano), mano);
            }
            @Override public void cerrarMenu(int id) { if (jugador.containerMenu.containerId == id) jugador.doCloseContainer(); }
        };
        // What the server sends: menus opened and closed, their contents (by the menu's id), game packets.
        conexion.alAbrirMenu = (menu, titulo, extra) -> {
            RegistryFriendlyByteBuf buf = extra == null ? null : new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(extra), servidor.registryAccess());
            AbstractContainerMenu m = menu.getType().create(menu.containerId, mc.player.getInventory(), buf);
            if (!MenuScreens.abrir(m, mc, titulo)) System.err.println("No screen registered for menu " + BuiltInRegistries.MENU.getKey(menu.getType()));
        };
        conexion.alCerrarMenu = m -> { if (mc.player.containerMenu.containerId == m.containerId) mc.player.clientSideCloseContainer(); };
        // Menu changes skip the network: they are copied straight into the client's matching menu,
        // and dropped when the client has another menu open. The game's server sends them as
        // packets.
        conexion.sincronizador = new ContainerSynchronizer() {
            @Nullable AbstractContainerMenu en(AbstractContainerMenu m) {
                AbstractContainerMenu c = m.containerId == 0 ? mc.player.inventoryMenu : mc.player.containerMenu;
                return c.containerId == m.containerId ? c : null;
            }
            @Override public void sendInitialData(AbstractContainerMenu m, NonNullList<ItemStack> items, ItemStack carried, int[] data) {
                AbstractContainerMenu c = en(m);
                if (c == null) return;
                c.initializeContents(m.incrementStateId(), items, carried);
                for (int i = 0; i < data.length; i++) c.setData(i, data[i]);
            }
            @Override public void sendSlotChange(AbstractContainerMenu m, int ranura, ItemStack stack) {
                AbstractContainerMenu c = en(m);
                if (c != null) c.setItem(ranura, m.incrementStateId(), stack.copy());
            }
            @Override public void sendCarriedChange(AbstractContainerMenu m, ItemStack stack) {
                AbstractContainerMenu c = en(m);
                if (c != null) c.setCarried(stack.copy());
            }
            @Override public void sendDataChange(AbstractContainerMenu m, int i, int valor) {
                AbstractContainerMenu c = en(m);
                if (c != null) c.setData(i, valor);
            }
        };
        // Synced attachments of the operator reach the client's player through their sync codec.
        AttachmentHolder.setSyncListener((holder, tipo, valor) -> {
            if (holder == jugador && tipo.syncsTo(holder, jugador)) ponerPorRed(mc.player, tipo, valor);
        });
        mc.ponerConexion(new ClientPacketListener(servidor.registryAccess(), servidor.getRecipeManager()));
    }

    /** The client joins the level the operator is in: a ClientLevel that follows it and the local player. */
    private void unirCliente() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel nivel = new ClientLevel(jugador.serverLevel());
        nivel.ponerRecetas(servidor.getRecipeManager());
        mc.level = nivel;
        mc.player = new LocalPlayer(mc, nivel, jugador.getGameProfile());
        nivel.addFreshEntity(mc.player);
        seguir();
    }

    /** The client's player stands, looks and plays as the server's operator does (the client's own movement is not modelled). */
    private void seguir() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level.dimension() != jugador.level().dimension()) unirCliente();
        mc.player.moveTo(jugador.getX(), jugador.getY(), jugador.getZ(), jugador.getYRot(), jugador.getXRot());
        mc.gameMode.setLocalMode(jugador.gameMode.getGameModeForPlayer());
    }

    /**
     * One client tick: ClientTickEvent.Pre, the screen, what the crosshair is on and (no screen open) the clicks of the
     * attack and use keys, the level (its block entities and entities), the player, Post.
     */
    private void tickCliente() {
        Minecraft mc = Minecraft.getInstance();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        seguir();
        if (mc.screen != null) mc.screen.tick();
        mc.gameRenderer.pick(1.0F);
        if (mc.screen == null) mc.clicsDeInteraccion();
        mc.level.tickCliente();
        mc.player.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    @SuppressWarnings("unchecked")
    private <T> void ponerPorRed(LocalPlayer p, AttachmentType<T> tipo, Object valor) {
        StreamCodec<RegistryFriendlyByteBuf, T> codec = (StreamCodec<RegistryFriendlyByteBuf, T>) tipo.syncCodec();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), servidor.registryAccess());
        codec.encode(buf, (T) valor);
        p.setData(tipo, codec.decode(buf));
        buf.release();
    }

    /** A game packet reaches the client's connection. */
    @SuppressWarnings("unchecked")
    private static void entregar(Packet<?> paquete) {
        ((Packet<ClientGamePacketListener>) paquete).handle(Minecraft.getInstance().getConnection());
    }

    /**
     * A frame of the client: the level pass (GameRenderer.renderLevel), the HUD layers, then the open screen (mouse
     * where the mouse handler is), drawn into a headless GuiGraphics (4 image pixels per GUI pixel, so small text
     * stays legible) whose image and texts (GuiGraphics.textos) can be read.
     */
    public GuiGraphics fotograma() {
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics g = new GuiGraphics(mc, mc.renderBuffers().bufferSource(), mc.getWindow().getGuiScaledWidth(),
                mc.getWindow().getGuiScaledHeight(), 4);
        DeltaTracker dt = mc.getTimer();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(dt));
        mc.gameRenderer.renderLevel(dt);
        if (!NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(g, dt)).isCanceled()) {
            for (Map.Entry<ResourceLocation, LayeredDraw.Layer> capa : capas.entrySet()) {
                if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(g, dt, capa.getKey())).isCanceled()) continue;
                capa.getValue().render(g, dt);
                NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(g, dt, capa.getKey()));
            }
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g, dt));
        }
        Screen s = mc.screen;
        if (s != null) {
            double escala = mc.getWindow().getGuiScale();
            int x = (int) (mc.mouseHandler.xpos() / escala), y = (int) (mc.mouseHandler.ypos() / escala);
            float parcial = dt.getGameTimeDeltaPartialTick(true);
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(s, g, x, y, parcial)).isCanceled()) {
                s.renderWithTooltip(g, x, y, parcial);
                NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(s, g, x, y, parcial));
            }
        }
        g.flush();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(dt));
        return g;
    }

    /** A frame saved as PNG. */
    public GuiGraphics fotograma(Path png) throws IOException {
        GuiGraphics g = fotograma();
        g.guardarPng(png);
        return g;
    }

    /** Opens a mod's config screen as the mod list's Config button does (the IConfigScreenFactory it registered). */
    public Screen abrirConfig(String modId) {
        Minecraft mc = Minecraft.getInstance();
        ModContainer m = ModList.get().getModContainerById(modId).orElseThrow();
        Screen s = m.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(m, mc.screen);
        mc.setScreen(s);
        return s;
    }

    private void postMods(Event evento) {
        for (ModContainer m : mods) m.getEventBus().post(evento);
    }

    /** Every registry of the root registry (NeoForge's join it when loaded); those that others point into go first. */
    private static List<Registry<?>> ordenRegistros() {
        Objects.requireNonNull(NeoForgeRegistries.FLUID_TYPES);
        List<ResourceKey<?>> primero = List.of(Registries.DATA_COMPONENT_TYPE, Registries.SOUND_EVENT, Registries.ARMOR_MATERIAL,
                NeoForgeRegistries.Keys.FLUID_TYPES, Registries.FLUID, Registries.BLOCK, Registries.ENTITY_TYPE, Registries.ITEM);
        List<Registry<?>> orden = new ArrayList<>();
        for (ResourceKey<?> k : primero) {
            BuiltInRegistries.REGISTRY.stream().filter(r -> r.key().equals(k)).forEach(orden::add);
        }
        BuiltInRegistries.REGISTRY.stream().filter(r -> !orden.contains(r)).forEach(orden::add);
        return orden;
    }

    /** The en_us.json of the game (the stand-ins' few texts) and of each loaded mod, so feedback and screens print words. */
    private void idiomas() throws IOException {
        Map<String, String> tabla = new HashMap<>(TranslatableContents.getLanguage());
        List<String> espacios = new ArrayList<>(List.of("minecraft"));
        for (ModContainer m : mods) espacios.add(m.getModId());
        for (String espacio : espacios) {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            for (URL url : Collections.list(cl.getResources("assets/" + espacio + "/lang/en_us.json"))) {
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    tabla.putAll(new Gson().fromJson(r, new TypeToken<Map<String, String>>() {}.getType()));
                }
            }
        }
        TranslatableContents.setLanguage(tabla);
    }

    /** Runs the server's and the mods' reload listeners over the data/ folders of the classpath. */
    private void recargar() {
        AddReloadListenerEvent evento = new AddReloadListenerEvent(servidor.registryAccess());
        NeoForge.EVENT_BUS.post(evento);
        List<PreparableReloadListener> lista = new ArrayList<>(List.of(new TagManager(servidor.registryAccess()),
                servidor.getRecipeManager(), servidor.getAdvancements()));
        lista.addAll(evento.getListeners());
        ResourceManager recursos = MultiPackResourceManager.ofClasspath(PackType.SERVER_DATA, Thread.currentThread().getContextClassLoader());
        // Both executors run inline and the barrier completes at once, so each listener prepares
        // and applies on this thread before the next starts. The game runs these stages on
        // separate executors.
        for (PreparableReloadListener l : lista) {
            l.reload(CompletableFuture::completedFuture, recursos, InactiveProfiler.INSTANCE, InactiveProfiler.INSTANCE,
                    Runnable::run, Runnable::run).join();
        }
    }

    // ---- for tests and the console ----

    public MinecraftServer servidor() { return servidor; }

    public ServerLevel nivel() { return servidor.overworld(); }

    /** A level by its key; the nether and the end are made the first time they are asked for. */
    public ServerLevel nivel(ResourceKey<Level> clave) { return servidor.getLevel(clave); }

    /** The operator player. */
    public ServerPlayer jugador() { return jugador; }

    /** Runs n server ticks now, on this thread (with the client: a client tick after each). */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            servidor.tickServer(() -> true);
            if (cliente) tickCliente();
        }
    }

    /** Runs a command as the operator player; returns the feedback it printed, one line each. */
    public String ejecutar(String comando) {
        salida.clear();
        servidor.getCommands().performPrefixedCommand(jugador.createCommandSourceStack().withSource(consola), comando);
        return String.join("\n", salida);
    }

    /** The payloads the server sent to this player, decoded as its client would get them. */
    public List<CustomPacketPayload> recibidos(ServerPlayer p) {
        return recibidos.computeIfAbsent(p, k -> new ArrayList<>());
    }

    /** The game packets the server sent to this player (chat messages, block updates...). */
    public List<Packet<?>> paquetes(ServerPlayer p) {
        return paquetes.computeIfAbsent(p, k -> new ArrayList<>());
    }

    /**
     * Loopback: a payload (already encoded and decoded by its StreamCodec) reaches the player's client; with
     * the client started, the operator's is handled there by its registered client handler.
     */
    public static void alCliente(ServerPlayer p, CustomPacketPayload payload) {
        if (actual == null) return;
        actual.recibidos(p).add(payload);
        LocalPlayer local = Minecraft.getInstance().player;
        if (actual.cliente && p == actual.jugador && local != null) NetworkRegistry.handleClientbound(local, payload);
    }

    /** Starts the host and reads console commands from standard input until it ends or reads {@code stop}. */
    public static void main(String[] args) throws IOException {
        if (System.getProperty("anfitrion.dir") == null) System.setProperty("anfitrion.dir", "run");
        Anfitrion a = arrancar();
        MinecraftServer s = a.servidor;
        Thread lector = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String linea;
                while ((linea = in.readLine()) != null) {
                    if (linea.isBlank()) continue;
                    String comando = linea.strip();
                    if (comando.equals("stop") || comando.equals("/stop")) break; // as a server console: saves and stops
                    s.execute(() -> {
                        String r = a.ejecutar(comando);
                        if (!r.isEmpty()) System.out.println(r);
                    });
                }
            } catch (IOException e) {
                System.err.println("Console closed: " + e);
            }
            s.execute(s::stopServer);
        }, "Consola");
        lector.setDaemon(true);
        lector.start();
        System.out.println("Server ready: type commands, e.g. /celestech meteorites status");
        long paso = 1_000_000_000L / TPS;
        long siguiente = System.nanoTime();
        while (!s.isStopped()) {
            long fin = siguiente + paso;
            s.tickServer(() -> System.nanoTime() < fin);
            if (a.cliente) a.tickCliente();
            siguiente = fin;
            long espera = siguiente - System.nanoTime();
            if (espera > 0) LockSupport.parkNanos(espera);
            else siguiente = System.nanoTime();
        }
    }
}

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
import net.minecraft.commands.CommandSource;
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
        BuiltInRegistries.REGISTRY.register(ResourceKey.create(BuiltInRegistries.REGISTRY.key(), Registries.ENCHANTMENT.location()),
                encantamientos, RegistrationInfo.BUILT_IN);
        // Configs: values from the files of anfitrion.config where it has them, else the defaults.
        String carpeta = System.getProperty("anfitrion.config");
        String juego = System.getProperty("anfitrion.dir");
        Path dir = juego == null ? null : Path.of(juego).toAbsolutePath();
        Path configs = carpeta != null ? Path.of(carpeta) : dir != null ? dir.resolve("config") : Files.createTempDirectory("anfitrion-config");
        for (ModConfig.Type tipo : ModConfig.Type.values()) {
            if (tipo != ModConfig.Type.CLIENT) ConfigTracker.INSTANCE.loadConfigs(tipo, configs);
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
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(comandos.getDispatcher(), Commands.CommandSelection.DEDICATED));
        // Loopback: what the server sends reaches the player's (future) client decoded; what a
        // client sends is handled as coming from the operator.
        PacketDistributor.setSink(new PacketDistributor.Sink() {
            @Override public void toServer(CustomPacketPayload payload) { NetworkRegistry.handleServerbound(jugador, payload); }
            @Override public void toPlayer(ServerPlayer p, CustomPacketPayload payload) { alCliente(p, payload); }
        });
        jugador = new ServerPlayer(servidor, servidor.overworld(), "Operador");
        ServerGamePacketListenerImpl conexion = new ServerGamePacketListenerImpl(servidor, jugador);
        conexion.salida = paquete -> paquetes(jugador).add(paquete);
        conexion.salidaPayload = payload -> alCliente(jugador, NetworkRegistry.roundTrip(payload, servidor.registryAccess()));
        servidor.getPlayerList().placeNewPlayer(jugador);
        if (FMLEnvironment.dist == Dist.CLIENT) arrancarCliente();
    }

    /** What a client start registers, kept so tests can read it back. */
    public final Map<net.minecraft.world.entity.EntityType<?>, net.minecraft.client.renderer.entity.EntityRendererProvider<?>> renderersEntidad = new HashMap<>();
    public final Map<net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider<?>> renderersBloque = new HashMap<>();
    public final Map<net.minecraft.resources.ResourceLocation, net.minecraft.client.gui.LayeredDraw.Layer> capas = new java.util.LinkedHashMap<>();
    public final List<PreparableReloadListener> recargasCliente = new ArrayList<>();

    /** The client's start (setting anfitrion.cliente): the client registration events, in NeoForge's order. */
    private void arrancarCliente() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        postMods(new net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent());
        postMods(new net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent(mc.options));
        postMods(new net.neoforged.neoforge.client.event.RegisterColorHandlersEvent.Item(mc.getItemColors(), mc.getBlockColors()));
        postMods(new net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent(mc.particleEngine));
        postMods(new net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent(recargasCliente));
        postMods(new net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers(renderersEntidad, renderersBloque));
        postMods(new net.neoforged.neoforge.client.event.RegisterMenuScreensEvent(net.minecraft.client.gui.screens.MenuScreens.pantallas()));
        postMods(new net.neoforged.neoforge.client.event.RegisterGuiLayersEvent(capas));
        for (ModContainer m : mods) m.getEventBus().post(new net.neoforged.fml.event.lifecycle.FMLClientSetupEvent(m));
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

    /** The en_us.json of each loaded mod, so feedback prints the mod's own texts. */
    private void idiomas() throws IOException {
        Map<String, String> tabla = new HashMap<>(TranslatableContents.getLanguage());
        for (ModContainer m : mods) {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            for (URL url : Collections.list(cl.getResources("assets/" + m.getModId() + "/lang/en_us.json"))) {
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

    /** Runs n server ticks now, on this thread. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) servidor.tickServer(() -> true);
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

    /** Loopback: a payload (already encoded and decoded by its StreamCodec) reaches the player's client. */
    public static void alCliente(ServerPlayer p, CustomPacketPayload payload) {
        if (actual != null) actual.recibidos(p).add(payload);
    }

    /** Starts the host and reads console commands from standard input until it ends. */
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
            siguiente = fin;
            long espera = siguiente - System.nanoTime();
            if (espera > 0) LockSupport.parkNanos(espera);
            else siguiente = System.nanoTime();
        }
    }
}

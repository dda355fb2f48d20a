// Stand-in host, viewers half: plays JEI, REI, EMI and Jade finding the mods' plugins and running their registrations.
package anfitrion;

import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.stack.EmiStack;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.client.registry.category.CategoryRegistry;
import me.shedaniel.rei.api.client.registry.display.DisplayRegistry;
import me.shedaniel.rei.api.client.registry.entry.EntryRegistry;
import me.shedaniel.rei.api.client.registry.screen.ExclusionZones;
import me.shedaniel.rei.api.client.registry.screen.ScreenRegistry;
import me.shedaniel.rei.api.common.entry.comparison.ItemComparatorRegistry;
import me.shedaniel.rei.api.common.util.EntryStacks;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.runtime.IJeiRuntime;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.Capabilities;
import org.lwjgl.glfw.GLFW;
import snownee.jade.api.Accessor;
import snownee.jade.api.BlockAccessor;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.JadeIds;
import snownee.jade.api.ui.IBoxElement;
import snownee.jade.api.view.EnergyView;

/**
 * What each viewer does with the mods when it counts as loaded (ModList): finds the plugin classes by its
 * annotation in the mods' classes, builds them and calls their registration hooks in its order, and keeps
 * what they registered. JEI, REI and EMI are client mods (they start once the client has the server's
 * recipes); Jade's common part runs on both sides, its client part on the client.
 */
public final class Visores {
    private static Visores actual;

    /** JEI's runtime with its registrations (null when JEI is not loaded or there is no client). */
    public IJeiRuntime jei;
    /** REI's registries, in the order REI fills them (null when REI is not running). */
    public ItemComparatorRegistry reiComparadores;
    public EntryRegistry reiEntradas;
    public CategoryRegistry reiCategorias;
    public DisplayRegistry reiDisplays;
    public ScreenRegistry reiPantallas;
    public ExclusionZones reiZonas;
    /** EMI's registry (null when EMI is not running). */
    public EmiRegistry emi;
    /** Jade's registrations (null when Jade is not loaded; the client one also off the client). */
    public IWailaCommonRegistration jadeComun;
    public IWailaClientRegistration jadeCliente;
    /** How many plugins of each viewer were found and built. */
    public final Map<String, Integer> plugins = new java.util.LinkedHashMap<>();

    private final MinecraftServer servidor;

    private Visores(MinecraftServer servidor) {
        this.servidor = servidor;
    }

    /** The viewers started by the host (null before the host has booted). */
    public static Visores actual() { return actual; }

    /** Starts every loaded viewer over the mods on the classpath (the host, once the server and client run). */
    static Visores arrancar(MinecraftServer servidor) throws IOException, ClassNotFoundException {
        Visores v = new Visores(servidor);
        actual = v;
        boolean cliente = FMLEnvironment.dist == Dist.CLIENT;
        if (ModList.get().isLoaded("jade")) {
            List<IWailaPlugin> ps = v.buscar("Lsnownee/jade/api/WailaPlugin;", IWailaPlugin.class, "jade");
            v.jadeComun = new IWailaCommonRegistration();
            ps.forEach(p -> p.register(v.jadeComun));
            if (cliente) {
                v.jadeCliente = new IWailaClientRegistration();
                ps.forEach(p -> p.registerClient(v.jadeCliente));
            }
        }
        if (!cliente) return v;
        RecipeManager recetas = recetasDelCliente(servidor);
        if (ModList.get().isLoaded("emi")) {
            teclas("key.emi.view_recipes", "key.emi.view_uses", "key.categories.emi");
            v.emi = new EmiRegistry(recetas);
            todos(s -> v.emi.addEmiStack(EmiStack.of(s)));
            v.buscar("Ldev/emi/emi/api/EmiEntrypoint;", EmiPlugin.class, "emi").forEach(p -> p.register(v.emi));
        }
        if (ModList.get().isLoaded("roughlyenoughitems")) {
            List<REIClientPlugin> ps = v.buscar("Lme/shedaniel/rei/forge/REIPluginClient;", REIClientPlugin.class, "rei");
            v.reiComparadores = new ItemComparatorRegistry();
            ps.forEach(p -> p.registerItemComparators(v.reiComparadores));
            v.reiEntradas = new EntryRegistry();
            List<me.shedaniel.rei.api.common.entry.EntryStack<?>> lista = new ArrayList<>();
            todos(s -> lista.add(EntryStacks.of(s))); // REI's own plugin lists every item first
            v.reiEntradas.addEntries(lista);
            ps.forEach(p -> p.registerEntries(v.reiEntradas));
            v.reiCategorias = new CategoryRegistry();
            ps.forEach(p -> p.registerCategories(v.reiCategorias));
            v.reiDisplays = new DisplayRegistry(recetas);
            ps.forEach(p -> p.registerDisplays(v.reiDisplays));
            v.reiPantallas = new ScreenRegistry();
            ps.forEach(p -> p.registerScreens(v.reiPantallas));
            v.reiZonas = new ExclusionZones();
            ps.forEach(p -> p.registerExclusionZones(v.reiZonas));
        }
        if (ModList.get().isLoaded("jei")) {
            teclas("key.jei.showRecipe", "key.jei.showUses", "jei.key.category.recipe.gui");
            v.jei = IJeiRuntime.cargar(v.buscar("Lmezz/jei/api/JeiPlugin;", IModPlugin.class, "jei"));
        }
        return v;
    }

    /** The recipes the client holds: those the server syncs on join (the host hands its own, as the sync would). */
    private static RecipeManager recetasDelCliente(MinecraftServer servidor) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) return mc.level.getRecipeManager();
        if (mc.getConnection() == null) mc.ponerConexion(new ClientPacketListener(servidor.registryAccess(), servidor.getRecipeManager()));
        return mc.getConnection().getRecipeManager();
    }

    /** The viewer's recipe and uses key mappings (R and U by default), as it registers them on the client. */
    private static void teclas(String recetas, String usos, String categoria) {
        Minecraft.getInstance().options.anadirTeclas(new KeyMapping(recetas, GLFW.GLFW_KEY_R, categoria),
                new KeyMapping(usos, GLFW.GLFW_KEY_U, categoria));
    }

    /** Every registered item's default stack, as the viewers list them. */
    private static void todos(Consumer<ItemStack> c) {
        BuiltInRegistries.ITEM.stream().map(ItemStack::new).filter(s -> !s.isEmpty()).forEach(c);
    }

    /** The mods' classes carrying the viewer's annotation, built with their no-argument constructor. */
    private <T> List<T> buscar(String anotacion, Class<T> tipo, String visor) throws IOException, ClassNotFoundException {
        List<T> l = new ArrayList<>();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        for (URL toml : Collections.list(cl.getResources("META-INF/neoforge.mods.toml"))) {
            for (String nombre : Cargador.clases(toml)) {
                if (!Cargador.anotaciones(cl, nombre).contains(anotacion)) continue;
                Class<?> c = Class.forName(nombre, true, cl);
                if (!c.isAnnotationPresent(anotacionDe(anotacion, cl)) || !tipo.isAssignableFrom(c)) continue;
                try {
                    l.add(tipo.cast(c.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(visor + " could not build the plugin " + nombre, e);
                }
            }
        }
        plugins.put(visor, l.size());
        return l;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends java.lang.annotation.Annotation> anotacionDe(String desc, ClassLoader cl) throws ClassNotFoundException {
        return (Class<? extends java.lang.annotation.Annotation>) Class.forName(desc.substring(1, desc.length() - 1).replace('/', '.'), false, cl);
    }

    // ---- Jade looking at something ----

    /**
     * What Jade shows when the player looks at this hit (in the client's level, or the overworld without
     * one): the ray-trace callbacks may swap or drop the target (null: no tooltip); then the lines are
     * collected (the server providers' energy at the target read by the client ones, Jade's item and fluid
     * storage lines where the server's block has those handlers, the name) and the collected callbacks see the box.
     */
    public IBoxElement jade(HitResult hit) {
        if (jadeCliente == null) return null;
        Minecraft mc = Minecraft.getInstance();
        // Without a client level this falls back to the server's overworld, while real Jade shows
        // no tooltip until the client has a level.
        Level nivel = mc.level != null ? mc.level : servidor.overworld();
        Accessor<?> original = hit instanceof EntityHitResult e ? new EntityAccessor(nivel, mc.player, e) : bloque(nivel, (BlockHitResult) hit);
        Accessor<?> a = jadeCliente.apuntar(hit, original);
        if (a == null) return null;
        IBoxElement caja = new IBoxElement();
        if (a instanceof BlockAccessor b) {
            Level enServidor = servidor.getLevel(nivel.dimension());
            BlockAccessor s = bloque(enServidor, b.getHitResult());
            jadeComun.energia(s).forEach((id, grupos) -> {
                for (var g : jadeCliente.energia(b, Map.of(id, grupos))) {
                    // Energy is added as plain "current / max unit" text, whereas Jade draws it as
                    // a progress bar.
                    for (EnergyView e : g.views) caja.getTooltip().add(Component.literal(e.current + " / " + e.max + " " + e.unit), id);
                }
            });
            // A fixed "items" or "fluids" line only marks that the handler exists; real Jade lists
            // the stored contents.
            if (enServidor.getCapability(Capabilities.ItemHandler.BLOCK, s.getPosition(), null) != null)
                caja.getTooltip().add(Component.literal("items"), JadeIds.UNIVERSAL_ITEM_STORAGE);
            if (enServidor.getCapability(Capabilities.FluidHandler.BLOCK, s.getPosition(), null) != null)
                caja.getTooltip().add(Component.literal("fluids"), JadeIds.UNIVERSAL_FLUID_STORAGE);
            caja.getTooltip().add(b.getBlock().getName(), ResourceLocation.fromNamespaceAndPath("jade", "object_name"));
        } else if (a instanceof EntityAccessor e) {
            caja.getTooltip().add(e.getEntity().getName(), ResourceLocation.fromNamespaceAndPath("jade", "object_name"));
        }
        jadeCliente.recoger(caja, a);
        return caja;
    }

    private static BlockAccessor bloque(Level nivel, BlockHitResult hit) {
        return new BlockAccessor.Builder().level(nivel).player(Minecraft.getInstance().player)
                .blockState(nivel.getBlockState(hit.getBlockPos())).blockEntity(nivel.getBlockEntity(hit.getBlockPos())).hit(hit).build();
    }
}

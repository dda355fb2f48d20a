package com.velnevex.celestech.item;

import com.velnevex.celestech.registro.ModArmaduras;
import com.velnevex.celestech.visor.VisorDatos;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Las Gafas Estelares: visor con zócalos para módulos.
 * Son una armadura de la ranura de <b>casco</b>.
 *
 * <p>Hay tres categorías según el nivel, cada una con su capacidad de
 * energía, sus zócalos y su modelo; en el cliente se animan en reposo.</p>
 */
public class GafasEstelaresItem extends ArmorItem implements GeoItem, ItemConEnergia {

    /** Tope energético de cada categoría */
    public static final int[] CAPACIDADES = {25_000, 60_000, 150_000};
    /** Zócalos de cada categoría */
    public static final int[]    ZOCALOS       = {2, 4, 6};
    /** Modelo de cada categoría (las animaciones siguen su modelo) */
    public static final String[] MODELOS = {"visor_largo_alcance", "visor_avanzado", "visor_hiperavanzado"};

    private final int nivel;
    private final RawAnimation reposo;

    /** Proveedor de visualización: solo lo enlaza la versión cliente. */
    public static Supplier<@Nullable GeoRenderProvider> renderCliente = () -> null;

    private final AnimatableInstanceCache cacheAnimaciones = GeckoLibUtil.createInstanceCache(this);

    public GafasEstelaresItem(Properties propiedades, int nivel) {
        super(ModArmaduras.GAFAS, ArmorItem.Type.HELMET, propiedades);
        // The tier is clamped to 1..3 so every index into the three-entry tables stays valid; e.g.
        // 0 becomes 1 and 5 becomes 3.
        this.nivel = Math.max(1, Math.min(3, nivel));
        // The idle clip name is built from the model name, e.g. tier 2 gives
        // "animation.visor_avanzado.reposo", so it must match the clip in that model's animation
        // file.
        this.reposo = RawAnimation.begin().thenLoop("animation." + MODELOS[this.nivel - 1] + ".reposo");
    }

    public int nivel()   { return nivel; }
    public int zocalos() { return ZOCALOS[nivel - 1]; }
    public String modelo() { return MODELOS[nivel - 1]; }

    //ENERGÍA y NIVEL por instancia

    public static int capacidadDe(ItemStack pila) {
        // A stack that is not a visor falls back to the tier 1 capacity, 25,000.
        return pila.getItem() instanceof GafasEstelaresItem v ? v.capacidad() : CAPACIDADES[0];
    }

    @Override public int capacidad() { return CAPACIDADES[nivel - 1]; }

    @Override public boolean isBarVisible(ItemStack pila) { return barraVisible(pila); }
    @Override public int getBarWidth(ItemStack pila) { return anchoBarra(pila); }
    @Override public int getBarColor(ItemStack pila) { return colorBarra(pila); }

    @Override
    public void appendHoverText(ItemStack pila, TooltipContext contexto, java.util.List<Component> lineas, TooltipFlag avanzado) {
        lineasCarga(pila, lineas);
        boolean encendido = VisorDatos.encendido(pila);
        lineas.add(Component.translatable("tooltip.celestech.visor.estado",
                Component.translatable(encendido ? "tooltip.celestech.visor.encendido" : "tooltip.celestech.visor.apagado"))
                .withStyle(encendido ? ChatFormatting.AQUA : ChatFormatting.DARK_GRAY));
    }

    //ANIMACIÓN (cliente)

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumidor) {
        // On the server the supplier stays at its default and returns null, so no renderer is
        // registered there.
        GeoRenderProvider proveedor = renderCliente.get();
        if (proveedor != null) consumidor.accept(proveedor);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        // A transition of 0 ticks; the single controller loops the idle clip forever.
        controladores.add(new AnimationController<>(this, "reposo", 0,
                e -> e.setAndContinue(this.reposo)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cacheAnimaciones; }
}

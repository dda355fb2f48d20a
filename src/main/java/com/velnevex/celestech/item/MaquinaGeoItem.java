package com.velnevex.celestech.item;

import com.velnevex.celestech.CelesTech;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Ítem animado de una máquina: misma textura, geo y archivo de animación que
 * su bloque.
 *
 * <p>La animación en reposo la fija un parámetro, no una clase nueva:
 * basta nombrar el clip que hace de estado quieto.</p>
 */
public class MaquinaGeoItem extends BlockItem implements GeoItem {

    /** Proveedor de visualización: solo lo enlaza la versión cliente. */
    public static Supplier<@Nullable GeoRenderProvider> renderCliente = () -> null;

    private final AnimatableInstanceCache cacheAnimaciones = GeckoLibUtil.createInstanceCache(this);
    private final ResourceLocation geo;
    private final ResourceLocation textura;
    private final ResourceLocation animaciones;
    private final RawAnimation reposo;

    /** Máquina de clip único: reposo */
    public MaquinaGeoItem(Block bloque, Properties propiedades, String id) {
        // A single-clip machine expects a clip named "reposo" in its animation file.
        this(bloque, propiedades, id, "reposo");
    }

    /** {@code animacionQuieta} nombra el clip que se repite en bucle */
    public MaquinaGeoItem(Block bloque, Properties propiedades, String id, String animacionQuieta) {
        super(bloque, propiedades);
        // All three resource paths come from one id, so the geo, texture and animation files must
        // share that name under the block folders.
        this.geo = CelesTech.id("geo/block/" + id + ".geo.json");
        this.textura = CelesTech.id("textures/block/" + id + ".png");
        this.animaciones = CelesTech.id("animations/block/" + id + ".animation.json");
        // The clip is "animation.<id>.<clip>", e.g. id "forja" with the default gives
        // "animation.forja.reposo"; a clip absent from the file leaves the item without its idle
        // animation.
        this.reposo = RawAnimation.begin().thenLoop("animation." + id + "." + animacionQuieta);
    }

    // Recursos del modelo para el renderer
    public ResourceLocation geo() { return geo; }
    public ResourceLocation textura() { return textura; }
    public ResourceLocation animaciones() { return animaciones; }

    //El renderer

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumidor) {
        // Solo hay renderer si el cliente ha enlazado su proveedor
        GeoRenderProvider proveedor = renderCliente.get();
        if (proveedor != null) consumidor.accept(proveedor);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        // The controller is named "reposo" whatever clip it plays, and it loops that clip with no
        // blend time.
        controladores.add(new AnimationController<>(this, "reposo", 0,
                e -> e.setAndContinue(reposo)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cacheAnimaciones;
    }
}

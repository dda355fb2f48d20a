package com.velnevex.celestech.integracion.rei;

import com.velnevex.celestech.astillero.RecetaAstillero;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.canon.RecetaCanon;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.fabricador.FabricadorScreen;
import com.velnevex.celestech.cliente.guia.CatalogoPlanos;
import com.velnevex.celestech.cliente.mesa.MesaImplantesScreen;
import com.velnevex.celestech.colapsador.RecetaColapsador;
import com.velnevex.celestech.criogenia.RecetasGases;
import com.velnevex.celestech.ensamblador.CosteEstructura;
import com.velnevex.celestech.ensamblador.EnsambladorItem;
import com.velnevex.celestech.fabricador.RecetaFabricador;
import com.velnevex.celestech.fundicion.RecetaFundicion;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.integracion.InfoVisores;
import com.velnevex.celestech.integracion.NucleosImposibles;
import com.velnevex.celestech.integracion.PanelRecetaMaquina;
import com.velnevex.celestech.integracion.VistasReceta;
import com.velnevex.celestech.item.ParteCoheteItem;
import com.velnevex.celestech.maquina.RecetaMaquina;
import com.velnevex.celestech.mejoras.ChipMejoraItem;
import com.velnevex.celestech.procesado.TipoProcesado;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModRecetas;
import com.velnevex.celestech.supernova.RecetaSupernova;

import dev.architectury.event.CompoundEventResult;
import dev.architectury.fluid.FluidStack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.client.registry.category.CategoryRegistry;
import me.shedaniel.rei.api.client.registry.display.DisplayRegistry;
import me.shedaniel.rei.api.client.registry.entry.EntryRegistry;
import me.shedaniel.rei.api.client.registry.screen.ExclusionZones;
import me.shedaniel.rei.api.client.registry.screen.ScreenRegistry;
import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.entry.EntryIngredient;
import me.shedaniel.rei.api.common.util.EntryIngredients;
import me.shedaniel.rei.api.common.util.EntryStacks;
import me.shedaniel.rei.forge.REIPluginClient;
import me.shedaniel.rei.plugin.common.displays.DefaultInformationDisplay;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Integración con Roughly Enough Items (REI): categorías, fichas, comparadores
 * de objetos, zonas de exclusión y entradas ocultas.
 */
@REIPluginClient
public class PluginRei implements REIClientPlugin {

    /**
     * Every category here goes through cat(), so all of them share the "celestech" namespace and
     * differ only by path. Two constants with the same path would produce the same identifier.
     */
    public static final CategoryIdentifier<ReiDisplay<Plano>> MULTIBLOQUES = cat("multibloques");
    /** Ficha de la forja de un astro. */
    public static final CategoryIdentifier<ReiDisplay<TipoAstro>> FORJA = cat("forja");
    /**
     * Foundry recipes get their own category, separate from the generic machine categories built
     * by catMaquina.
     */
    public static final CategoryIdentifier<ReiDisplay<RecetaFundicion>> FUNDICION = cat("fundicion");
    public static final CategoryIdentifier<ReiDisplay<RecetaFabricador>> FABRICADOR = cat("fabricador");
    /**
     * Pumping, centrifuging and liquefying all display RecetasGases.Receta. The category
     * identifier alone tells which machine a display belongs to.
     */
    public static final CategoryIdentifier<ReiDisplay<RecetasGases.Receta>> BOMBEO = cat("bombeo");
    public static final CategoryIdentifier<ReiDisplay<RecetasGases.Receta>> CENTRIFUGADO = cat("centrifugado");
    public static final CategoryIdentifier<ReiDisplay<RecetasGases.Receta>> LICUADO = cat("licuado");
    /** Ficha de un disparo de cañón. */
    public static final CategoryIdentifier<ReiDisplay<RecetaCanon>> CANON = cat("canon");
    /** Recetas de la cámara de supernova. */
    public static final CategoryIdentifier<ReiDisplay<RecetaSupernova>> SUPERNOVA = cat("supernova");
    /** Montar un cohete en el astillero. */
    public static final CategoryIdentifier<ReiDisplay<RecetaAstillero>> ASTILLERO = cat("astillero");
    public static final CategoryIdentifier<ReiDisplay<RecetaColapsador>> COLAPSADOR = cat("colapsador");

    /**
     * The type parameter is not checked against the identifier. Whoever registers displays under
     * the returned identifier must use the same element type T that was declared here.
     */
    private static <T> CategoryIdentifier<ReiDisplay<T>> cat(String id) {
        return CategoryIdentifier.of("celestech", id);
    }

    /**
     * The path comes from maquina.id(), so a machine id must not collide with any literal passed
     * to cat().
     */
    private static CategoryIdentifier<ReiDisplay<RecetaMaquina>> catMaquina(ModRecetas.TipoMaquina maquina) {
        return CategoryIdentifier.of("celestech", maquina.id());
    }

    /** Máquina de procesado que muestra su receta en un panel animado. */
    private static PanelRecetaMaquina.Maquina procesado(TipoProcesado tipo, PanelRecetaMaquina.Animacion animacion) {
        // The lookup assumes ModBloques.PROCESADO holds a block for every TipoProcesado passed in.
        // The argument 1 and the two 8000 values are fixed for every processing machine.
        return new PanelRecetaMaquina.Maquina(ModBloques.PROCESADO.get(tipo).get(), 1, animacion, 8000, 8000);
    }

    /**
     * Any call to this method fails with UnsupportedOperationException, so callers must not expect
     * comparators to be registered through it.
     */
    @Override
    public void registerItemComparators(ItemComparatorRegistryAlias registroAlias) {
        throw new UnsupportedOperationException();
    }
}

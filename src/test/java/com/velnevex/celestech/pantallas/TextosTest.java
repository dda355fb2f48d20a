/*
 * Walks every source of player-facing text in the mod and adds each translation key that the
 * loaded English language lacks to faltan. It then asserts the set is empty, so a failure lists
 * every missing key at once. Keys come from registry entries in the celestech namespace, creative
 * tab titles, contents and tooltips, the mod's key mappings and config values, names built from
 * the mod's enums, and the Create blocks by id. Components are searched recursively through their
 * arguments and siblings. A mission node without an icon is also recorded, as "icono" followed by
 * its id.
 */
package com.velnevex.celestech.pantallas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import anfitrion.Anfitrion;
import com.velnevex.celestech.Configuracion;
import com.velnevex.celestech.ConfiguracionCliente;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cielo.ObjetoProfundo;
import com.velnevex.celestech.cliente.guia.misiones.ArbolMisiones;
import com.velnevex.celestech.espacio.TipoCuerpo;
import com.velnevex.celestech.fabricador.PasoFabricador;
import com.velnevex.celestech.fundicion.Firma;
import com.velnevex.celestech.fundicion.ReglasFundicion;
import com.velnevex.celestech.guia.CategoriaPlano;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.implantes.ReglasImplantes;
import com.velnevex.celestech.integracion.create.IntegracionCreate;
import com.velnevex.celestech.mejoras.TipoMejora;
import com.velnevex.celestech.meteorito.TipoMeteorito;
import com.velnevex.celestech.plataforma.PlataformaBE;
import com.velnevex.celestech.seguridad.PermisoSeguridad;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.junit.jupiter.api.Test;

/** English text: every name, tab, tooltip, key mapping and config entry the mod shows has its text in en_us.json. */
class TextosTest {

    static { System.setProperty("anfitrion.cliente", "true"); }

    /**
     * Starting the client host loads the language map that TranslatableContents.getLanguage reads.
     */
    static final Anfitrion a = Anfitrion.arrancar();
    /**
     * A sorted set, so duplicate keys collapse and the failure message lists them alphabetically.
     */
    final Set<String> faltan = new TreeSet<>();

    @Test
    void cadaClaveQueMuestraLaModTieneSuTextoEnIngles() {
        for (var b : propios(BuiltInRegistries.BLOCK)) clave(b.getDescriptionId());
        for (var e : propios(BuiltInRegistries.ENTITY_TYPE)) clave(e.getDescriptionId());
        for (var f : propios(NeoForgeRegistries.FLUID_TYPES)) clave(f.getDescriptionId());
        // Items are checked through getHoverName, so names built as components are checked as well
        // as plain description ids.
        for (Item i : propios(BuiltInRegistries.ITEM)) texto(new ItemStack(i).getHoverName());
        // Each tab's title and every stack it shows (variants included), with its tooltip.
        var param = new CreativeModeTab.ItemDisplayParameters(FeatureFlags.DEFAULT_FLAGS, true, a.servidor().registryAccess());
        for (CreativeModeTab tab : propios(BuiltInRegistries.CREATIVE_MODE_TAB)) {
            texto(tab.getDisplayName());
            // Fills the tab's display items; getDisplayItems then reads what was built, variants
            // included.
            tab.buildContents(param);
            for (ItemStack s : tab.getDisplayItems()) {
                s.getTooltipLines(Item.TooltipContext.of(a.servidor().registryAccess()), a.jugador(), TooltipFlag.NORMAL).forEach(this::texto);
            }
        }
        for (KeyMapping k : Minecraft.getInstance().options.keyMappings) {
            // Only the mod's own mappings are selected, by their name; each one's category key is
            // checked too.
            if (k.getName().contains("celestech")) { clave(k.getName()); clave(k.getCategory()); }
        }
        for (ModConfigSpec spec : List.of(Configuracion.SPEC, ConfiguracionCliente.SPEC)) {
            // Config values without a translation key are skipped.
            for (var v : spec.getValues()) if (v.getTranslationKey() != null) clave(v.getTranslationKey());
        }
        // The families the mod builds from its enums' ids.
        List<Component> nombres = new ArrayList<>();
        for (var x : TipoAstro.values()) nombres.add(x.nombre());
        for (var x : TipoMejora.values()) nombres.add(x.nombre());
        for (var x : TipoCuerpo.values()) nombres.add(x.nombre());
        for (var x : ObjetoProfundo.values()) nombres.addAll(List.of(x.nombre(), x.tipo().nombre()));
        for (var x : Plano.values()) nombres.addAll(List.of(x.nombre(), x.descripcion()));
        for (var x : CategoriaPlano.values()) nombres.add(x.nombre());
        for (var x : Firma.values()) nombres.add(x.nombre());
        for (var x : ReglasFundicion.Estado.values()) nombres.add(x.nombre());
        for (var x : PasoFabricador.values()) nombres.add(x.texto());
        for (var x : PermisoSeguridad.values()) {
            nombres.addAll(List.of(x.textoNombre(), x.textoDescripcion()));
            clave("seguridad.celestech.titulo." + x.claveLang());
        }
        for (var x : TipoMeteorito.values()) { clave(x.clave()); clave(x.rareza().clave()); }
        for (var x : ReglasImplantes.Resultado.values()) clave(x.clave());
        // Platform modules 0 to 3.
        for (int i = 0; i < 4; i++) nombres.add(PlataformaBE.nombreModulo(i));
        // Crucible tiers 1 to 5.
        for (int t = 1; t <= 5; t++) nombres.add(ReglasFundicion.nombreCrisol(t));
        nombres.forEach(this::texto);
        // The Create transducer's two blocks register only with Create loaded: their names all the same.
        for (var b : List.of(IntegracionCreate.TRANSDUCTOR, IntegracionCreate.TRANSDUCTOR_SUPERIOR)) clave(b.getId().toLanguageKey("block"));
        // Each node of the guide's mission tree shows an item as its icon.
        for (var n : ArbolMisiones.nodos()) if (n.icono().isEmpty()) faltan.add("icono " + n.id());
        assertEquals(Set.of(), faltan);
    }

    static <T> List<T> propios(Registry<T> r) {
        List<T> out = new ArrayList<>();
        // Filters on the namespace of the registry id, so vanilla entries and other mods' entries
        // are left out.
        for (var id : r.keySet()) if (id.getNamespace().equals("celestech")) out.add(r.get(id));
        return out;
    }

    void clave(String k) {
        // A key counts as missing when the current language map has no entry for it; the key is
        // looked up exactly as given.
        if (!TranslatableContents.getLanguage().containsKey(k)) faltan.add(k);
    }

    /** Every translatable key in the component, its arguments and its siblings. */
    void texto(Component c) {
        // Only translatable contents carry a key; literal text is not checked, but its siblings
        // still are.
        if (c.getContents() instanceof TranslatableContents t) {
            clave(t.getKey());
            // Arguments that are plain values rather than components hold no key and are ignored.
            for (Object arg : t.getArgs()) if (arg instanceof Component ac) texto(ac);
        }
        c.getSiblings().forEach(this::texto);
    }
}

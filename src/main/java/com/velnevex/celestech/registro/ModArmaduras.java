/*
 * Registers the mod's single armor material through a NeoForge deferred register in the celestech
 * namespace. The GAFAS holder resolves only after registrar has attached MATERIALES to the mod
 * event bus and the registry event has fired, so code reading it must do so after that point.
 */
package com.velnevex.celestech.registro;

import com.velnevex.celestech.CelesTech;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Los materiales (conjuntos de armadura) del mod. */
public final class ModArmaduras {

    public static final DeferredRegister<ArmorMaterial> MATERIALES =
            DeferredRegister.create(Registries.ARMOR_MATERIAL, "celestech");

    /** La gafa neuronal: solo el casco da armadura, 1 punto. */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> GAFAS =
            MATERIALES.register("neural_visor", () -> {
                // Every armor type first gets 0 so the map holds a value for each slot; the loop
                // leaves only the helmet to be raised afterwards.
                EnumMap<ArmorItem.Type, Integer> defensa = new EnumMap<>(ArmorItem.Type.class);
                for (ArmorItem.Type tipo : ArmorItem.Type.values()) {
                    defensa.put(tipo, 0);
                }
                // Replaces the helmet's 0 from the loop; the 12 passed below is the enchantment
                // value, followed by equip sound, repair ingredient, texture layer and the two
                // zero floats.
                defensa.put(ArmorItem.Type.HELMET, 1);
                // Sin tenacidad ni resistencia al empuje. Se repara con amatistas.
                return new ArmorMaterial(defensa, 12, SoundEvents.ARMOR_EQUIP_GENERIC,
                        () -> Ingredient.of(new ItemLike[]{Items.AMETHYST_SHARD}),
                        List.of(new ArmorMaterial.Layer(CelesTech.id("neural_visor"))), 0.0F, 0.0F);
            });

    private ModArmaduras() {
    }

    public static void registrar(IEventBus bus) {
        MATERIALES.register(bus);
    }
}

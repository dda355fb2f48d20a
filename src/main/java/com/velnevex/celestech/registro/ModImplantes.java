/*
 * Registers one implant item per family and level 1 to 3, a creative tab listing them, and three
 * player attachments: implant data, a pocket of item stacks and a stored double. The static block
 * fills the implant list in family ordinal order. Both the tab icon and item() look up entries by
 * position, so that order must hold. registrar must attach all three registers to the mod bus
 * before any holder is read.
 */
package com.velnevex.celestech.registro;

import com.velnevex.celestech.implantes.DatosImplantes;
import com.velnevex.celestech.implantes.FamiliaImplante;
import com.velnevex.celestech.implantes.ImplanteItem;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Implantes: ítems por familia y nivel, adjuntos de datos del jugador y pestaña creativa. */
public final class ModImplantes {

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("celestech");
    public static final DeferredRegister<CreativeModeTab> PESTANAS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "celestech");
    public static final DeferredRegister<AttachmentType<?>> ADJUNTOS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "celestech");

    public static final List<DeferredItem<ImplanteItem>> IMPLANTES = new ArrayList<>();

    static {
        // Tres niveles por familia, en orden; item() depende de este índice
        for (FamiliaImplante f : FamiliaImplante.values()) {
            // nivel is copied into n because the lambda runs later and can capture only an
            // effectively final value; level 3 is epic, 2 rare and 1 uncommon.
            for (int nivel = 1; nivel <= 3; nivel++) {
                final int n = nivel;
                IMPLANTES.add(ITEMS.register("implante_" + f.id() + "_" + nivel,
                        () -> new ImplanteItem(new Item.Properties().stacksTo(16)
                                .rarity(n == 3 ? Rarity.EPIC : n == 2 ? Rarity.RARE : Rarity.UNCOMMON),
                                f, n)));
            }
        }
    }

    /**
     * copyOnDeath carries the data over to the respawned player, and the sync predicate sends it
     * only to the player who holds it.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<DatosImplantes>> CUERPO =
            ADJUNTOS.register("implantes", () -> AttachmentType
                    .<DatosImplantes>builder(() -> DatosImplantes.VACIO)
                    .serialize(DatosImplantes.CODEC).copyOnDeath()
                    .sync((holder, destino) -> holder == destino, DatosImplantes.STREAM_CODEC)
                    .build());

    /**
     * Saved but never synced. The default is the immutable List.of(), so contents change by
     * setting a new list, and OPTIONAL_CODEC lets empty stacks be saved in it.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<List<ItemStack>>> BOLSILLO =
            ADJUNTOS.register("bolsillo", () -> AttachmentType
                    .<List<ItemStack>>builder(() -> List.of())
                    .serialize(ItemStack.OPTIONAL_CODEC.listOf()).copyOnDeath()
                    .build());

    /**
     * Saved as an object with one field, fe, defaulting to 0; it is kept through death and synced
     * only to its owner.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Double>> NUCLEO =
            ADJUNTOS.register("nucleo", () -> AttachmentType
                    .<Double>builder(() -> 0d)
                    .serialize(Codec.DOUBLE.fieldOf("fe").codec()).copyOnDeath()
                    .sync((holder, destino) -> holder == destino, ByteBufCodecs.DOUBLE)
                    .build());

    /**
     * The icon is index 4, the second family's level-2 implant, so the tab needs at least two
     * families.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> PESTANA =
            PESTANAS.register("implantes", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.celestech.implantes"))
                    .icon(() -> IMPLANTES.get(4).get().getDefaultInstance())
                    .displayItems((params, salida) -> IMPLANTES.forEach(i -> salida.accept(i.get())))
                    .build());

    private ModImplantes() {
    }

    public static void registrar(IEventBus bus) {
        ITEMS.register(bus);
        PESTANAS.register(bus);
        ADJUNTOS.register(bus);
    }

    /** Implante por id de familia y nivel 1-3; null si no existe. */
    public static ImplanteItem item(String familia, int nivel) {
        FamiliaImplante f = FamiliaImplante.de(familia);
        if (f == null || nivel < 1 || nivel > 3) return null;
        // Each family takes three slots, then the level picks one, e.g. ordinal 2 and level 3 give
        // 2*3+3-1 = 8.
        return IMPLANTES.get(f.ordinal() * 3 + nivel - 1).get();
    }
}

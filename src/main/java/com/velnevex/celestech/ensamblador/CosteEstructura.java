package com.velnevex.celestech.ensamblador;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.mejoras.CosteMejora;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Qué cuesta plantar una estructura: el coste base de la máquina ({@link CosteBase}), las placas de acero
 * de la caja y las mejoras de su tier; además, la energía por tick y los ticks de carga.
 */
public final class CosteEstructura {
    /** Energía por tick, según el tier. */
    private static final int[] ENERGIA = {40, 150, 500, 1500, 3000};

    private CosteEstructura() {
    }

    /** Lo que pide la estructura del {@code plano} a tier {@code tier}. */
    public static List<ItemStack> coste(Plano plano, int tier) {
        // The tier is clamped to 1-5 before asking for the upgrades: 0 acts as 1 and 9 as 5.
        int t = Math.max(1, Math.min(5, tier));
        List<ItemStack> lista = new ArrayList<>();
        // Primero el coste base de la máquina.
        lista.addAll(CosteBase.de(plano.controlador()));
        // Después la caja: una placa de acero por cada tres paredes, entre 4 y 192.
        int placas = Math.min(192, Math.max(4, (plano.paredes() + 2) / 3));
        Item placaAcero = BuiltInRegistries.ITEM.get(CelesTech.id("steel_plate"));
        // If the base cost already includes steel plate, the count is added to that entry rather
        // than making a second one.
        ItemStack yaHay = lista.stream().filter(p -> p.is(placaAcero)).findFirst().orElse(null);
        if (yaHay != null) {
            yaHay.grow(placas);
        } else {
            lista.add(new ItemStack(placaAcero, placas));
        }
        // Por último las mejoras del tier.
        lista.addAll(CosteMejora.coste(plano.controlador(), t));
        // Joins repeats between the base, the casing and the upgrades.
        return juntar(lista);
    }

    /** Une en una sola las filas del mismo ítem y componentes. */
    static List<ItemStack> juntar(List<ItemStack> filas) {
        List<ItemStack> unidas = new ArrayList<>();
        for (ItemStack fila : filas) {
            // Items are only merged if their components also match; the copy keeps the input list
            // untouched by grow.
            ItemStack ya = unidas.stream().filter(u -> ItemStack.isSameItemSameComponents(u, fila)).findFirst().orElse(null);
            if (ya != null) {
                ya.grow(fila.getCount());
            } else {
                unidas.add(fila.copy());
            }
        }
        return unidas;
    }

    /** Energía por tick de este tier (acotado entre 1 y 5). */
    public static int energiaPorTick(int tier) {
        // Tier 3 gives 500 per tick; out-of-range tiers fall to the nearest end.
        return ENERGIA[Math.max(1, Math.min(5, tier)) - 1];
    }

    /** Ticks de carga según el tamaño del plano; el tier no influye. */
    public static int ticks(Plano plano, int tier) {
        // The tier parameter is not used: 50 walls give 100+200=300 ticks.
        return 100 + plano.paredes() * 4;
    }
}

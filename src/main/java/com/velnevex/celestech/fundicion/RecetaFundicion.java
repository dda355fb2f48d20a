package com.velnevex.celestech.fundicion;

import com.velnevex.celestech.registro.ModRecetas;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

import org.jetbrains.annotations.Nullable;

/**
 * Receta de fundición: una o dos entradas con cantidad, una temperatura de
 * fusión y, si hace falta, la firma que tiene que dar el astro. Las recetas
 * delicadas se estropean si se pasan de calor.
 */
public record RecetaFundicion(List<SizedIngredient> entradas,
                              ItemStack resultado,
                              int fusion,
                              boolean delicada,
                              Firma firma,
                              int ticks) implements Recipe<RecetaFundicion.Entrada> {

    /**
     * Disk format: one or two entries, melting point between 1 and 10,000,000, and processing time
     * between 1 and 72,000 ticks (default 100). "delicada" and "firma" are optional and default to
     * false and NINGUNA.
     */
    public static final MapCodec<RecetaFundicion> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            SizedIngredient.FLAT_CODEC.listOf(1, 2).fieldOf("entradas").forGetter(RecetaFundicion::entradas),
            ItemStack.STRICT_CODEC.fieldOf("resultado").forGetter(RecetaFundicion::resultado),
            Codec.intRange(1, 10_000_000).fieldOf("fusion").forGetter(RecetaFundicion::fusion),
            Codec.BOOL.optionalFieldOf("delicada", false)
                    .forGetter(RecetaFundicion::delicada),
            Firma.CODEC.optionalFieldOf("firma", Firma.NINGUNA)
                    .forGetter(RecetaFundicion::firma),
            Codec.intRange(1, 72000).optionalFieldOf("ticks", 100)
                    .forGetter(RecetaFundicion::ticks)
    ).apply(i, RecetaFundicion::new));

    /**
     * Network format; the field order must match the record constructor. The entry list has no 1–2
     * bound here, so the bound only applies when loading from disk. The signature travels as its
     * ordinal, so reordering Firma desyncs the client from the server.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RecetaFundicion> STREAM_CODEC = StreamCodec.composite(
            SizedIngredient.STREAM_CODEC.apply(ByteBufCodecs.list()), RecetaFundicion::entradas,
            ItemStack.STREAM_CODEC, RecetaFundicion::resultado,
            ByteBufCodecs.VAR_INT, RecetaFundicion::fusion,
            ByteBufCodecs.BOOL, RecetaFundicion::delicada,
            ByteBufCodecs.idMapper(i -> Firma.values()[i], Enum::ordinal), RecetaFundicion::firma,
            ByteBufCodecs.VAR_INT, RecetaFundicion::ticks,
            RecetaFundicion::new);

    /** Por encima de fusión·VENTANA una receta delicada se echa a perder. */
    public static final float VENTANA = 1.5f;
    /** Velocidad máxima de fundición. */
    public static final float TOPE = 4f;

    /** Las dos casillas de entrada de la fundición. */
    public record Entrada(ItemStack principal, ItemStack aditivo) implements RecipeInput {
        @Override
        public ItemStack getItem(int indice) {
            // Any index other than 0 returns the additive, so index 1 and out-of-range indices
            // both land there.
            return indice == 0 ? principal : aditivo;
        }

        @Override
        public int size() {
            return 2;
        }
    }

    /** Cuánto consume de cada casilla una pieza de la receta. */
    public record Reparto(int principal, int aditivo) {
        /** Cuántas piezas caben en estas entradas: el mínimo de los dos lados. */
        public int piezas(ItemStack principal, ItemStack aditivo) {
            // Starts at MAX_VALUE so that a side consuming 0 does not limit the minimum. If both
            // sides consume 0, MAX_VALUE remains and the result is 0.
            int n = Integer.MAX_VALUE;
            // Integer division: 7 items at 3 per piece give 2 pieces.
            if (this.principal > 0) n = Math.min(n, principal.getCount() / this.principal);
            if (this.aditivo > 0) n = Math.min(n, aditivo.getCount() / this.aditivo);
            return n == Integer.MAX_VALUE ? 0 : n;
        }
    }

    /**
     * El reparto de estas entradas, o null si no es la receta: con una entrada
     * vale en cualquiera de las dos casillas (con la otra vacía); con dos, en
     * cualquier orden.
     */
    @Nullable
    public Reparto reparto(ItemStack principal, ItemStack aditivo) {
        // The codec guarantees at least one entry, so get(0) always exists for decoded recipes.
        SizedIngredient a = entradas.get(0);
        if (entradas.size() == 1) {
            // A single-entry recipe requires the other slot to be empty. Anything in the additive
            // slot rules the match out.
            if (!principal.isEmpty() && aditivo.isEmpty() && a.ingredient().test(principal)) {
                return new Reparto(a.count(), 0);
            }
            if (principal.isEmpty() && !aditivo.isEmpty() && a.ingredient().test(aditivo)) {
                return new Reparto(0, a.count());
            }
            return null;
        }
        SizedIngredient b = entradas.get(1);
        // A two-entry recipe needs both slots filled.
        if (principal.isEmpty() || aditivo.isEmpty()) return null;
        if (a.ingredient().test(principal) && b.ingredient().test(aditivo)) {
            return new Reparto(a.count(), b.count());
        }
        // El otro orden también vale.
        if (b.ingredient().test(principal) && a.ingredient().test(aditivo)) {
            // Counts are swapped along with the order, so each slot consumes the quantity of the
            // ingredient it actually holds.
            return new Reparto(b.count(), a.count());
        }
        return null;
    }

    /**
     * Con una receta de dos entradas y solo una casilla llena, la entrada que
     * falta; null si no hay nada que completar o lo que hay no es de la receta.
     */
    @Nullable
    public SizedIngredient falta(ItemStack principal, ItemStack aditivo) {
        // Only applies when exactly one slot is filled; both empty or both full return null.
        if (entradas.size() < 2 || principal.isEmpty() == aditivo.isEmpty()) return null;
        ItemStack hay = principal.isEmpty() ? aditivo : principal;
        // If the item matches both ingredients, the first one wins and the second is reported as
        // missing.
        if (entradas.get(0).ingredient().test(hay)) return entradas.get(1);
        if (entradas.get(1).ingredient().test(hay)) return entradas.get(0);
        return null;
    }

    @Override
    public boolean matches(Entrada entrada, Level nivel) {
        Reparto r = reparto(entrada.principal(), entrada.aditivo());
        // Matching the ingredients is not enough. There must be enough quantity for at least one
        // piece.
        return r != null && r.piezas(entrada.principal(), entrada.aditivo()) > 0;
    }

    @Override
    public ItemStack assemble(Entrada entrada, HolderLookup.Provider registros) {
        // Copied so the caller can modify the result without touching the recipe's stack.
        return resultado.copy();
    }

    @Override
    public boolean canCraftInDimensions(int ancho, int alto) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registros) {
        // Returns the recipe's own stack, not a copy. Whoever receives it must not modify it.
        return resultado;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        NonNullList<Ingredient> lista = NonNullList.create();
        // Counts are lost; only the ingredients are listed.
        entradas.forEach(e -> lista.add(e.ingredient()));
        return lista;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecetas.FUNDICION_SERIALIZADOR.get();
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecetas.FUNDICION.get();
    }

    /** No salen en el libro de recetas. */
    @Override
    public boolean isSpecial() {
        // True keeps it out of the recipe book.
        return true;
    }

    public static final class Serializador implements RecipeSerializer<RecetaFundicion> {
        @Override
        public MapCodec<RecetaFundicion> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, RecetaFundicion> streamCodec() {
            return STREAM_CODEC;
        }
    }
}

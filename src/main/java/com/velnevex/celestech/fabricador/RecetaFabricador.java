package com.velnevex.celestech.fabricador;

import com.velnevex.celestech.maquina.Materiales;
import com.velnevex.celestech.registro.ModRecetas;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Receta del fabricador: entradas con cantidad → una salida, con tier, energía
 * y los pasos propios de la receta.
 */
public record RecetaFabricador(List<SizedIngredient> entradas, ItemStack salida,
                               int tier, int energia, List<PasoFabricador> pasos)
        implements Recipe<RecetaFabricador.Entrada> {

    /** Entrada del fabricador: una lista de stacks. */
    public record Entrada(List<ItemStack> items) implements RecipeInput {
        @Override
        public ItemStack getItem(int indice) {
            return items.get(indice);
        }

        @Override
        public int size() {
            return items.size();
        }
    }

    /**
     * La secuencia de pasos de toda la operación: PREPARAR (si se pide), una
     * COGER por entrada, UNIR si hay entradas, luego los pasos de la receta y
     * ENTREGAR al final.
     */
    public List<PasoFabricador> secuencia(boolean sortearPrep) {
        // Two entries and pasos [SOLDAR] with sortearPrep yield PREPARAR, COGER, COGER, UNIR,
        // SOLDAR, ENTREGAR.
        List<PasoFabricador> s = new ArrayList<>();
        if (sortearPrep)
            s.add(PasoFabricador.PREPARAR);
        for (int i = 0; i < entradas.size(); i++)
            s.add(PasoFabricador.COGER);
        // UNIR appears only when there is at least one entry; the codec requires 1 to 9, so it is
        // always present for decoded recipes.
        if (!entradas.isEmpty())
            s.add(PasoFabricador.UNIR);
        s.addAll(pasos);
        s.add(PasoFabricador.ENTREGAR);
        return s;
    }

    /** Duración en ticks: suma de la secuencia sin PREPARAR. */
    public int ticks() {
        // Two entries plus SOLDAR: 136+136+76+56+80 = 484 ticks.
        return secuencia(false).stream().mapToInt(PasoFabricador::ticks).sum();
    }

    /** Cuántas veces alcanzan los materiales, hasta un máximo de 64. */
    public int veces(List<ItemStack> items) {
        int n = 0;
        // Checks n+1 before counting it, so the result is the largest n up to 64 that the
        // materials cover; 0 if not even one.
        while (n < 64 && alcanza(items, n + 1))
            n++;
        return n;
    }

    public boolean alcanza(List<ItemStack> items, int n) {
        return Materiales.alcanza(entradas, items, n);
    }

    /**
     * Retira de la bandeja las piezas que consume una operación, en orden de
     * entrada. Devuelve, por cada entrada y en orden, una copia de su primera
     * pieza sacada (vacía si no se sacó nada).
     */
    public List<ItemStack> sacar(IItemHandler bandeja, int desde, int hasta) {
        // The result has exactly one element per entry, in entry order, even when nothing was
        // taken.
        List<ItemStack> vistos = new ArrayList<>();
        for (SizedIngredient entrada : entradas) {
            int falta = entrada.count();
            ItemStack visto = ItemStack.EMPTY;
            // Stops once the count is covered or the range ends; a shortfall is not reported, so
            // callers should check alcanza first.
            for (int s = desde; s < hasta && falta > 0; s++) {
                ItemStack en = bandeja.getStackInSlot(s);
                if (en.isEmpty() || !entrada.ingredient().test(en))
                    continue;
                // Never asks for more than the slot holds or the entry still needs; the handler
                // may return less, hence counting what came out.
                ItemStack sacado = bandeja.extractItem(s, Math.min(falta, en.getCount()), false);
                if (visto.isEmpty())
                    visto = sacado.copyWithCount(1);
                falta -= sacado.getCount();
            }
            vistos.add(visto);
        }
        return vistos;
    }

    /**
     * Lo que sale: por defecto una copia de `salida`. Si alguna pieza es una
     * mejora de la salida, se transforma en la salida conservando sus
     * componentes y aplicando encima los de la salida.
     */
    public ItemStack salidaDe(List<ItemStack> dentro) {
        // The first piece that qualifies wins; later ones are ignored.
        for (ItemStack d : dentro)
            if (esMejoraDe(d, salida)) {
                // transmuteCopy keeps the piece's components on the new item; the output's patch
                // is applied after, so it overrides matching keys.
                ItemStack r = d.transmuteCopy(salida.getItem(), salida.getCount());
                r.applyComponents(salida.getComponentsPatch());
                return r;
            }
        return salida.copy();
    }

    /**
     * Una pieza es mejora de la salida si no está vacía, es otro item, tiene
     * componentes propios y es de la misma clase que la salida (que no sea
     * Item ni BlockItem genéricos).
     */
    public static boolean esMejoraDe(ItemStack pieza, ItemStack salida) {
        // The same item as the output is not an upgrade, nor is a piece without components of its
        // own.
        if (pieza.isEmpty() || pieza.getItem() == salida.getItem())
            return false;
        if (pieza.getComponentsPatch().isEmpty())
            return false;
        Class<?> clase = salida.getItem().getClass();
        // Requires an exact class match: a shared generic Item or BlockItem would let unrelated
        // items count as upgrades.
        return pieza.getItem().getClass() == clase
                && clase != Item.class && clase != BlockItem.class;
    }

    @Override
    public boolean matches(Entrada entrada, Level nivel) {
        // Matches when the items cover the entries at least once; the shape of the grid does not
        // matter.
        return alcanza(entrada.items(), 1);
    }

    @Override
    public ItemStack assemble(Entrada entrada, HolderLookup.Provider registros) {
        return salida.copy();
    }

    @Override
    public boolean canCraftInDimensions(int ancho, int alto) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registros) {
        return salida;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        NonNullList<Ingredient> lista = NonNullList.create();
        entradas.forEach(e -> lista.add(e.ingredient()));
        return lista;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecetas.FABRICADOR_SERIALIZADOR.get();
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecetas.FABRICADOR.get();
    }

    @Override
    public boolean isSpecial() {
        // Marked special, the recipe is kept out of the vanilla recipe book.
        return true;
    }

    public static final class Serializador implements RecipeSerializer<RecetaFabricador> {
        /**
         * Limits: 1 to 9 entries, tier 1-5 (default 1), energy 0-1,000,000 (default 20), up to 12
         * steps (default [SOLDAR]).
         */
        private static final MapCodec<RecetaFabricador> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                SizedIngredient.FLAT_CODEC.listOf(1, 9).fieldOf("entradas").forGetter(RecetaFabricador::entradas),
                ItemStack.STRICT_CODEC.fieldOf("salida").forGetter(RecetaFabricador::salida),
                Codec.intRange(1, 5).optionalFieldOf("tier", 1).forGetter(RecetaFabricador::tier),
                Codec.intRange(0, 1_000_000).optionalFieldOf("energia", 20).forGetter(RecetaFabricador::energia),
                PasoFabricador.CODEC.listOf(0, 12).optionalFieldOf("pasos", List.of(PasoFabricador.SOLDAR))
                        .forGetter(RecetaFabricador::pasos))
                .apply(i, RecetaFabricador::new));

        /**
         * Steps travel by ordinal, so client and server must share the same enum order; these
         * limits are not rechecked here.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, RecetaFabricador> STREAM_CODEC = StreamCodec.composite(
                SizedIngredient.STREAM_CODEC.apply(ByteBufCodecs.list()), RecetaFabricador::entradas,
                ItemStack.STREAM_CODEC, RecetaFabricador::salida,
                ByteBufCodecs.VAR_INT, RecetaFabricador::tier,
                ByteBufCodecs.VAR_INT, RecetaFabricador::energia,
                ByteBufCodecs.VAR_INT.map(PasoFabricador::de, PasoFabricador::ordinal).apply(ByteBufCodecs.list()),
                RecetaFabricador::pasos,
                RecetaFabricador::new);

        @Override
        public MapCodec<RecetaFabricador> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, RecetaFabricador> streamCodec() {
            return STREAM_CODEC;
        }
    }
}

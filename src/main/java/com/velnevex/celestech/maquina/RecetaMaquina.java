/*
 * Defines a machine recipe that matches item slots and fluid tanks against sized ingredients, then
 * rolls item outputs by chance. It also holds the codecs that read recipes from data files and
 * send them over the network. `matches` first runs the backtracking slot assignment in `asignar`,
 * then the fluid check in `fluidosBastan`. `tirar` resolves each `Salida` through `item()` and
 * keeps the guaranteed outputs plus those that win a random roll. `Serializador` builds both
 * codecs from the type and serializer suppliers it is given, and every decoded recipe stores them
 * for `getType` and `getSerializer`.
 */
package com.velnevex.celestech.maquina;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

import org.jetbrains.annotations.Nullable;

/**
 * Una receta de máquina: ingredientes con cantidad → resultados con
 * probabilidad, ticks de proceso y energía. Sin shapes.
 */
public record RecetaMaquina(Supplier<RecipeType<RecetaMaquina>> tipo,
                            Supplier<RecipeSerializer<RecetaMaquina>> serializador,
                            List<SizedIngredient> entradas,
                            List<SizedFluidIngredient> fluidosEntrada,
                            List<Salida> salidas,
                            List<FluidStack> fluidosSalida,
                            int ticks, int energia)
        implements Recipe<RecetaMaquina.Entrada> {

    /**
     * Una salida: item FIJO o etiqueta de items — el item gana cuando
     * vienen los dos. Probabilidad en [0,1]; por defecto 1 = segura.
     */
    public record Salida(ItemStack fijo,
                         float probabilidad,
                         @Nullable TagKey<Item> etiqueta,
                         int cantidad) {

        /**
         * Stores only the tag's location, and turns it back into an item tag key on decode.
         */
        private static final Codec<TagKey<Item>> ETIQUETA = ResourceLocation.CODEC.xmap(
                loc -> TagKey.create(Registries.ITEM, loc), TagKey::location);

        /**
         * When the tag is null the encoder writes "item", so a tag output never writes its empty
         * fixed stack. When "item" is present the decoder uses it and ignores "tag" and "count",
         * and the count comes from the stack itself. "count" (1 to 64, default 1) only matters for
         * tag outputs. For example, {"tag":…, "count":3, "probabilidad":0.5} decodes to
         * Salida(EMPTY, 0.5, tag, 3). The validate step rejects an output that has neither field.
         */
        public static final Codec<Salida> CODEC = RecordCodecBuilder.<Salida>create(i -> i.group(
                ItemStack.STRICT_CODEC.optionalFieldOf("item")
                        .forGetter(s -> s.etiqueta == null
                                ? Optional.of(s.fijo) : Optional.empty()),
                ETIQUETA.optionalFieldOf("tag")
                        .forGetter(s -> Optional.ofNullable(s.etiqueta)),
                Codec.intRange(1, 64).optionalFieldOf("count", 1)
                        .forGetter(Salida::cantidad),
                Codec.floatRange(0, 1).optionalFieldOf("probabilidad", 1f)
                        .forGetter(Salida::probabilidad)
        ).apply(i, (item, tag, cuantos, probabilidad) -> item.isPresent()
                ? new Salida(item.get(), probabilidad)
                : new Salida(ItemStack.EMPTY, probabilidad, tag.orElse(null), cuantos)))
                .validate(s -> s.etiqueta == null && s.fijo.isEmpty()
                        ? DataResult.error(() -> "Una salida lleva «item» o «tag»")
                        : DataResult.success(s));

        /**
         * Writes a flag, then either the tag location with a varint count or the full stack, and
         * then the probability. The reader must consume these in exactly that order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Salida> STREAM_CODEC =
                StreamCodec.of((buf, s) -> {
                    buf.writeBoolean(s.etiqueta != null);
                    if (s.etiqueta != null) {
                        buf.writeResourceLocation(s.etiqueta.location());
                        buf.writeVarInt(s.cantidad);
                    } else {
                        ItemStack.STREAM_CODEC.encode(buf, s.fijo);
                    }
                    buf.writeFloat(s.probabilidad);
                }, buf -> {
                    if (buf.readBoolean()) {
                        TagKey<Item> tag = TagKey.create(Registries.ITEM,
                                buf.readResourceLocation());
                        int cuantos = buf.readVarInt();
                        // The probability comes after the count here, which matches the write
                        // order.
                        return new Salida(ItemStack.EMPTY, buf.readFloat(), tag, cuantos);
                    } else {
                        var item = ItemStack.STREAM_CODEC.decode(buf);
                        return new Salida(item, buf.readFloat());
                    }
                });

        /**
         * Builds a fixed output with no tag. The count is copied from the stack, so it is only
         * kept for bookkeeping.
         */
        public Salida(ItemStack item, float probabilidad) {
            this(item, probabilidad, null, item.getCount());
        }

        /** El item que sale — de la etiqueta, la opción ESTABLE (menor id). */
        public ItemStack item() {
            // Returns the stored fixed stack itself, not a copy, so callers that change it must
            // copy it first, as `tirar` does.
            if (etiqueta == null) return fijo;
            // Resolves the tag against the built-in item registry on every call. It picks the
            // member whose key location string sorts lowest; a holder without a key sorts as "~".
            // For example, members mod:b and mod:a give mod:a with `cantidad` items. An unbound or
            // empty tag yields EMPTY.
            return BuiltInRegistries.ITEM.getTag(etiqueta)
                    .stream()
                    .flatMap(HolderSet.Named::stream)
                    .min(Comparator.comparing(h -> h.unwrapKey()
                            .map(k -> k.location().toString())
                            .orElse("~")))
                    .map(h -> new ItemStack(h.value(), cantidad))
                    .orElse(ItemStack.EMPTY);
        }

        public boolean segura() {
            // The codec caps probability at 1, so a decoded output counts as guaranteed only at
            // exactly 1.
            return probabilidad >= 1;
        }

        /** La etiqueta de la que sale, si la hay. */
        @Nullable
        public TagKey<Item> etiqueta() {
            return etiqueta;
        }
    }

    /** Contexto de evaluación: los items puestos + lo fundido. */
    public record Entrada(List<ItemStack> items, List<FluidStack> fluidos)
            implements RecipeInput {
        @Override
        public ItemStack getItem(int i) {
            return items.get(i);
        }

        @Override
        public int size() {
            return items.size();
        }

        @Override
        public boolean isEmpty() {
            // This is true when every slot and every fluid is empty, and also when both lists are
            // empty.
            return items.stream().allMatch(ItemStack::isEmpty)
                    && fluidos.stream().allMatch(FluidStack::isEmpty);
        }
    }

    /**
     * ¿Las ranuras cumplen las entradas (cada ranura UNA vez) y los
     * fluidos cubren los ingredientes fundidos?
     */
    @Override
    public boolean matches(Entrada entrada, Level level) {
        // The fluid check runs only after a slot assignment is found.
        return asignar(entrada.items()) != null && fluidosBastan(entrada.fluidos());
    }

    /**
     * Asigna a cada ingrediente una ranura distinta por vuelta atrás:
     * devuelve un entero por ingrediente (k-ésimo ingrediente → número
     * de ranura) o null si no cuadra.
     */
    public int[] asignar(List<ItemStack> items) {
        // The array has one entry per ingredient, and the used-slot flags have one per slot. When
        // there are no ingredients, the result is an empty array, so any slots match.
        int[] ranura = new int[entradas.size()];
        return asignar(items, 0, ranura, new boolean[items.size()]) ? ranura : null;
    }

    /**
     * Depth-first search: ingredient k tries each free slot in turn, and if a later ingredient
     * fails, it moves to its next slot. A greedy first pick could take a slot that a later
     * ingredient needs. For example, A accepts slots 0 and 1 and B accepts only slot 0: A takes 0,
     * B fails, A retries with 1, B takes 0, and the result is [1, 0].
     */
    private boolean asignar(List<ItemStack> items, int k, int[] ranura, boolean[] usada) {
        if (k == entradas.size()) return true;
        for (int s = 0; s < items.size(); s++) {
            if (usada[s] || !entradas.get(k).test(items.get(s))) continue;
            usada[s] = true;
            ranura[k] = s;
            if (asignar(items, k + 1, ranura, usada)) return true;
            // Frees the slot again so that the other branches can use it.
            usada[s] = false;
        }
        return false;
    }

    /** ¿Los fluidos del tanque cubren cada ingrediente fundido? */
    public boolean fluidosBastan(List<FluidStack> fluidos) {
        // Each fluid ingredient only needs some fluid in the list to pass its test. Unlike items,
        // one tank fluid can satisfy several fluid ingredients.
        for (var f : fluidosEntrada) {
            if (fluidos.stream().noneMatch(f::test)) return false;
        }
        return true;
    }

    /**
     * Copias de las salidas que tocan — las seguras + las que salieron
     * en la tirada.
     */
    public List<ItemStack> tirar(RandomSource azar) {
        List<ItemStack> lista = new ArrayList<>();
        for (var s : salidas) {
            ItemStack sale = s.item();
            // Outputs that resolve to empty are skipped before any roll. Guaranteed outputs do not
            // draw a random number, so only uncertain outputs use up draws. For example, with
            // probability 0.25 a draw of 0.1 adds the item.
            if (!sale.isEmpty() && (s.segura() || azar.nextFloat() < s.probabilidad())) {
                // Copies the stack so the caller can change or insert it without touching the
                // recipe's fixed stack.
                lista.add(sale.copy());
            }
        }
        return lista;
    }

    // — Recipe / tipo / serializador —

    @Override
    public ItemStack assemble(Entrada entrada, HolderLookup.Provider registros) {
        // Only the first output is returned, as a copy, and the input is ignored.
        return getResultItem(registros).copy();
    }

    @Override
    public boolean canCraftInDimensions(int ancho, int alto) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registros) {
        // This uses the first output's resolved item, and returns EMPTY when there are no outputs.
        // For a fixed output it is the stored stack, not a copy.
        return salidas.isEmpty() ? ItemStack.EMPTY : salidas.get(0).item();
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        NonNullList<Ingredient> lista = NonNullList.create();
        // Only the bare ingredients are added, so counts and fluid ingredients are left out of
        // this list.
        entradas.forEach(e -> lista.add(e.ingredient()));
        return lista;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return serializador.get();
    }

    @Override
    public RecipeType<?> getType() {
        return tipo.get();
    }

    @Override
    public boolean isSpecial() {
        // Vanilla treats special recipes as excluded from the recipe book.
        return true;
    }

    public static final class Serializador implements RecipeSerializer<RecetaMaquina> {

        private final MapCodec<RecetaMaquina> codec;
        private final StreamCodec<RegistryFriendlyByteBuf, RecetaMaquina> streamCodec;

        public Serializador(Supplier<RecipeType<RecetaMaquina>> tipo,
                            Supplier<RecipeSerializer<RecetaMaquina>> serializador) {
            // JSON map codec: every list is optional and defaults to empty. Item inputs and
            // outputs are capped at 9 entries, and fluid inputs and outputs at 4. "ticks" must be
            // 1 to 72000 (default 200) and "energia" 0 to 1,000,000 (default 20); out-of-range
            // values fail the decode.
            this.codec = RecordCodecBuilder.mapCodec(i -> i.group(
                    SizedIngredient.FLAT_CODEC.listOf(0, 9)
                            .optionalFieldOf("entradas", List.of())
                            .forGetter(RecetaMaquina::entradas),
                    SizedFluidIngredient.FLAT_CODEC.listOf(0, 4)
                            .optionalFieldOf("fluidos_entrada", List.of())
                            .forGetter(RecetaMaquina::fluidosEntrada),
                    Salida.CODEC.listOf(0, 9)
                            .optionalFieldOf("salidas", List.of())
                            .forGetter(RecetaMaquina::salidas),
                    FluidStack.CODEC.listOf(0, 4)
                            .optionalFieldOf("fluidos_salida", List.of())
                            .forGetter(RecetaMaquina::fluidosSalida),
                    Codec.intRange(1, 72_000).optionalFieldOf("ticks", 200)
                            .forGetter(RecetaMaquina::ticks),
                    Codec.intRange(0, 1_000_000).optionalFieldOf("energia", 20)
                            .forGetter(RecetaMaquina::energia)
            ).apply(i, (e, fe, s, fs, t, en) ->
                    new RecetaMaquina(tipo, serializador, e, fe, s, fs, t, en)));
            // Network codec: it carries the same six fields in the same order as the JSON codec,
            // with no range limits. The type and serializer are not sent; they come from this
            // constructor's suppliers.
            this.streamCodec = StreamCodec.composite(
                    SizedIngredient.STREAM_CODEC.apply(ByteBufCodecs.list()),
                    RecetaMaquina::entradas,
                    SizedFluidIngredient.STREAM_CODEC.apply(ByteBufCodecs.list()),
                    RecetaMaquina::fluidosEntrada,
                    Salida.STREAM_CODEC.apply(ByteBufCodecs.list()),
                    RecetaMaquina::salidas,
                    FluidStack.STREAM_CODEC.apply(ByteBufCodecs.list()),
                    RecetaMaquina::fluidosSalida,
                    ByteBufCodecs.VAR_INT,
                    RecetaMaquina::ticks,
                    ByteBufCodecs.VAR_INT,
                    RecetaMaquina::energia,
                    (e, fe, s, fs, t, en) ->
                            new RecetaMaquina(tipo, serializador, e, fe, s, fs, t, en));
        }

        @Override
        public MapCodec<RecetaMaquina> codec() {
            return codec;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, RecetaMaquina> streamCodec() {
            return streamCodec;
        }
    }
}

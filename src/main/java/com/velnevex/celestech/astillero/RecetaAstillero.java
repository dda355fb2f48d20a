package com.velnevex.celestech.astillero;

import com.velnevex.celestech.cohete.TipoCohete;
import com.velnevex.celestech.cohete.TiposCohete;
import com.velnevex.celestech.item.ParteCoheteItem;
import com.velnevex.celestech.maquina.Materiales;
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
import net.minecraft.resources.ResourceLocation;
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

/**
 * <p>Una receta del astillero de integración.</p>
 *
 * <p>Además de las entradas, la receta admite fluidos.</p>
 *
 * <p>{@code tier} decide cuánto dura el montaje si la receta no fija los ticks
 * y no se encuentra el tipo de cohete (ver {@link TiemposAstillero}).</p>
 */
public record RecetaAstillero(
    List<SizedIngredient> entradas,
    List<SizedFluidIngredient> fluidos,
    RecetaAstillero.Resultado resultado,
    int tier,
    int energia,
    int ticks)
    implements Recipe<RecetaAstillero.Entrada> {

  /**
   * A positive ticks value always wins; zero means the time comes from the tier.
   */
  public int duracion() {
    if (ticks > 0) return ticks;

    /*
     * El tier del tipo manda sobre el de la receta; este solo vale si el tipo
     * no se encuentra.
     */
    TipoCohete tipo = TiposCohete.get(resultado.cohete());

    // For example, with no type found and tier 2, this gives 240 seconds times 20, that is 4800
    // ticks.
    return TiemposAstillero.ticksPorDefecto(tipo != null ? tipo.tier() : tier);
  }

  /** ¿Hay un tanque distinto que cumpla cada uno de los fluidos pedidos? */
  public boolean fluidosBastan(List<FluidStack> tanques) {
    // Each tank can satisfy only one fluid, so two requests for the same fluid need two tanks.
    boolean[] usado = new boolean[tanques.size()];
    for (SizedFluidIngredient f : fluidos) {
      boolean hallado = false;
      // The search is greedy: each fluid takes the first free tank that passes, without trying
      // other assignments.
      for (int t = 0; t < tanques.size() && !hallado; t++) {
        if (!usado[t] && f.test(tanques.get(t))) {
          usado[t] = true;
          hallado = true;
        }
      }
      // With no fluids requested, the loop does not run and any tank list is enough.
      if (!hallado) return false;
    }

    return true;
  }

  /** La pieza del despiece que esta receta forma: el tipo de cohete y el nombre de la parte. */
  public record Resultado(ResourceLocation cohete, String parte) {

    public static final Codec<Resultado> CODEC = RecordCodecBuilder.create(i -> i.group(
        ResourceLocation.CODEC.fieldOf("cohete").forGetter(Resultado::cohete),
        Codec.STRING.fieldOf("parte").forGetter(Resultado::parte)
    ).apply(i, Resultado::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, Resultado> STREAM_CODEC =
        StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, Resultado::cohete,
            ByteBufCodecs.STRING_UTF8, Resultado::parte,
            Resultado::new
        );
  }

  /** La entrada es la lista de lo puesto en los huecos. */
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

  /** La pieza que produce la receta. */
  public ItemStack salida() {
    return ParteCoheteItem.de(resultado.cohete(), resultado.parte());
  }

  /** ¿Compone lo puesto en los huecos entre todos? */
  public boolean alcanza(List<ItemStack> items, int pisos) { return Materiales.alcanza(entradas, items, pisos); }
  public int veces(List<ItemStack> items, int tope) { return Materiales.veces(entradas, items, tope); }

  @Override
  public boolean matches(Entrada entrada, Level level) {
    // Matching asks for a single floor of materials; alcanza and veces take more floors or a cap
    // for bulk checks.
    return alcanza(entrada.items(), 1);
  }

  @Override
  public ItemStack assemble(Entrada entrada, HolderLookup.Provider registros) {
    return salida();
  }

  @Override
  public boolean canCraftInDimensions(int ancho, int alto) {
    // The shipyard has no grid, so any size is accepted.
    return true;
  }

  @Override
  public ItemStack getResultItem(HolderLookup.Provider registros) {
    return salida();
  }

  @Override
  public NonNullList<Ingredient> getIngredients() {
    NonNullList<Ingredient> lista = NonNullList.create();
    entradas.forEach(e -> lista.add(e.ingredient()));
    return lista;
  }

  @Override
  public RecipeSerializer<?> getSerializer() {
    return ModRecetas.ASTILLERO_SERIALIZADOR.get();
  }

  @Override
  public RecipeType<?> getType() {
    return ModRecetas.ASTILLERO.get();
  }

  @Override
  public boolean isSpecial() {
    // Marked special so the vanilla recipe book does not list it.
    return true;
  }

  /** Serializador JSON y por red. */
  public static final class Serializador implements RecipeSerializer<RecetaAstillero> {

    /**
     * The JSON codec limits entries to 1 through 12, fluids to at most 2, and tier to 1 through 5;
     * the network codec does not repeat those limits.
     */
    private static final MapCodec<RecetaAstillero> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        SizedIngredient.FLAT_CODEC.listOf(1, 12).fieldOf("entradas")
            .forGetter(RecetaAstillero::entradas),
        SizedFluidIngredient.FLAT_CODEC.listOf(0, 2).optionalFieldOf("fluidos", List.of())
            .forGetter(RecetaAstillero::fluidos),
        Resultado.CODEC.fieldOf("resultado").forGetter(RecetaAstillero::resultado),
        Codec.intRange(1, 5).optionalFieldOf("tier", 1).forGetter(RecetaAstillero::tier),
        Codec.intRange(0, 1000000).optionalFieldOf("energia", 20).forGetter(RecetaAstillero::energia),
        /*
         * 0 quiere decir "el tiempo que dicta el tier del tipo".
         */
        Codec.intRange(0, 1000000).optionalFieldOf("ticks", 0).forGetter(RecetaAstillero::ticks)
    ).apply(i, RecetaAstillero::new));

    /**
     * Field order here must match the record constructor, because composite rebuilds the record in
     * that order.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, RecetaAstillero> STREAM_CODEC =
        StreamCodec.composite(
            SizedIngredient.STREAM_CODEC.apply(ByteBufCodecs.list()), RecetaAstillero::entradas,
            SizedFluidIngredient.STREAM_CODEC.apply(ByteBufCodecs.list()), RecetaAstillero::fluidos,
            Resultado.STREAM_CODEC, RecetaAstillero::resultado,
            ByteBufCodecs.VAR_INT, RecetaAstillero::tier,
            ByteBufCodecs.VAR_INT, RecetaAstillero::energia,
            ByteBufCodecs.VAR_INT, RecetaAstillero::ticks,
            RecetaAstillero::new
        );

    @Override
    public MapCodec<RecetaAstillero> codec() { return CODEC; }

    @Override
    public StreamCodec<RegistryFriendlyByteBuf, RecetaAstillero> streamCodec() {
      return STREAM_CODEC;
    }
  }
}

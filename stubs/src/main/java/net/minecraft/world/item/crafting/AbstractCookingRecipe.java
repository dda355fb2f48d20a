// Stand-in for Minecraft's AbstractCookingRecipe (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** One ingredient cooked into one result over some ticks. */
public abstract class AbstractCookingRecipe implements Recipe<SingleRecipeInput> {
  /**
   * Unlike the game's cooking recipes, this stub keeps no cooking book category: the game reads
   * one from JSON "category" (misc by default) and sends it to clients, while this codec skips
   * that field and the stream codec neither writes nor reads it.
   */
  protected final RecipeType<?> type;
  protected final String group;
  protected final Ingredient ingredient;
  protected final ItemStack result;
  protected final float experience;
  protected final int cookingTime;

  protected AbstractCookingRecipe(RecipeType<?> type, String group, Ingredient ingredient, ItemStack result,
      float experience, int cookingTime) {
    this.type = type;
    this.group = group;
    this.ingredient = ingredient;
    this.result = result;
    this.experience = experience;
    this.cookingTime = cookingTime;
  }

  @Override
  public boolean matches(SingleRecipeInput input, Level level) { return ingredient.test(input.item()); }

  @Override
  public ItemStack assemble(SingleRecipeInput input, HolderLookup.Provider registries) { return result.copy(); }

  @Override
  public boolean canCraftInDimensions(int width, int height) { return true; }

  @Override
  public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }

  @Override
  public NonNullList<Ingredient> getIngredients() {
    NonNullList<Ingredient> list = NonNullList.create();
    list.add(ingredient);
    return list;
  }

  @Override
  public String getGroup() { return group; }

  public float getExperience() { return experience; }

  public int getCookingTime() { return cookingTime; }

  @Override
  public RecipeType<?> getType() { return type; }

  public interface Factory<T extends AbstractCookingRecipe> {
    T create(String group, Ingredient ingredient, ItemStack result, float experience, int cookingTime);
  }

  /** JSON: group, ingredient, result, experience, cookingtime (default per kind). */
  public static class Serializer<T extends AbstractCookingRecipe> implements RecipeSerializer<T> {
    private final MapCodec<T> codec;
    private final StreamCodec<RegistryFriendlyByteBuf, T> streamCodec;

    public Serializer(Factory<T> factory, int defaultCookingTime) {
      this.codec = RecordCodecBuilder.mapCodec(i -> i.group(
          Codec.STRING.optionalFieldOf("group", "").forGetter(r -> r.group),
          Ingredient.CODEC_NONEMPTY.fieldOf("ingredient").forGetter(r -> r.ingredient),
          ItemStack.STRICT_CODEC.fieldOf("result").forGetter(r -> r.result),
          Codec.FLOAT.optionalFieldOf("experience", 0F).forGetter(r -> r.experience),
          Codec.INT.optionalFieldOf("cookingtime", defaultCookingTime).forGetter(r -> r.cookingTime)
      ).apply(i, factory::create));
      this.streamCodec = new StreamCodec<>() {
        @Override
        public T decode(RegistryFriendlyByteBuf buf) {
          return factory.create(buf.readUtf(), Ingredient.CONTENTS_STREAM_CODEC.decode(buf),
              ItemStack.STREAM_CODEC.decode(buf), buf.readFloat(), buf.readVarInt());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, T r) {
          buf.writeUtf(r.group);
          Ingredient.CONTENTS_STREAM_CODEC.encode(buf, r.ingredient);
          ItemStack.STREAM_CODEC.encode(buf, r.result);
          buf.writeFloat(r.experience);
          buf.writeVarInt(r.cookingTime);
        }
      };
    }

    @Override
    public MapCodec<T> codec() { return codec; }

    @Override
    public StreamCodec<RegistryFriendlyByteBuf, T> streamCodec() { return streamCodec; }
  }
}

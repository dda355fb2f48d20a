// Stand-in for Minecraft's ShapedRecipe (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A crafting recipe with a pattern: JSON "pattern" (rows of key letters, space for nothing), "key"
 * (letter to ingredient), "result". It matches the grid's filled part, as laid out or mirrored.
 */
public class ShapedRecipe implements CraftingRecipe {
  /**
   * This stub has no crafting book category and no show_notification flag; the game's shaped
   * recipes read both from JSON, send them to clients, and return the flag from showNotification.
   */
  final String group;
  final int width;
  final int height;
  final NonNullList<Ingredient> ingredients;
  final ItemStack result;

  public ShapedRecipe(String group, int width, int height, NonNullList<Ingredient> ingredients, ItemStack result) {
    this.group = group;
    this.width = width;
    this.height = height;
    this.ingredients = ingredients;
    this.result = result;
  }

  public int getWidth() { return width; }

  public int getHeight() { return height; }

  @Override
  public NonNullList<Ingredient> getIngredients() { return ingredients; }

  @Override
  public String getGroup() { return group; }

  @Override
  public boolean matches(CraftingInput input, Level level) {
    int x0 = input.width(), y0 = input.height(), x1 = -1, y1 = -1;
    for (int y = 0; y < input.height(); y++) {
      for (int x = 0; x < input.width(); x++) {
        if (input.getItem(x, y).isEmpty()) continue;
        x0 = Math.min(x0, x);
        y0 = Math.min(y0, y);
        x1 = Math.max(x1, x);
        y1 = Math.max(y1, y);
      }
    }
    if (x1 - x0 + 1 != width || y1 - y0 + 1 != height) return false;
    return fits(input, x0, y0, false) || fits(input, x0, y0, true);
  }

  private boolean fits(CraftingInput input, int x0, int y0, boolean mirrored) {
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        Ingredient ing = ingredients.get((mirrored ? width - 1 - x : x) + y * width);
        ItemStack s = input.getItem(x0 + x, y0 + y);
        if (ing.isEmpty() ? !s.isEmpty() : !ing.test(s)) return false;
      }
    }
    return true;
  }

  @Override
  public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) { return result.copy(); }

  @Override
  public boolean canCraftInDimensions(int w, int h) { return w >= width && h >= height; }

  @Override
  public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }

  @Override
  public RecipeSerializer<?> getSerializer() { return RecipeSerializer.SHAPED_RECIPE; }

  private record Json(String group, List<String> pattern, Map<String, Ingredient> key, ItemStack result) {}

  private static final MapCodec<Json> JSON_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
      Codec.STRING.optionalFieldOf("group", "").forGetter(Json::group),
      Codec.STRING.listOf().fieldOf("pattern").forGetter(Json::pattern),
      Codec.unboundedMap(Codec.STRING, Ingredient.CODEC_NONEMPTY).fieldOf("key").forGetter(Json::key),
      ItemStack.STRICT_CODEC.fieldOf("result").forGetter(Json::result)
  ).apply(i, Json::new));

  /**
   * The game trims blank rows and columns from the pattern's edges; this stub keeps them, so a
   * pattern of "A " over "  " is 2 by 2 and never matches a grid whose filled part is 1 by 1. The
   * stub also accepts key symbols that the pattern never uses, which the game rejects.
   */
  private static DataResult<ShapedRecipe> fromJson(Json j) {
    int h = j.pattern().size();
    int w = h == 0 ? 0 : j.pattern().get(0).length();
    if (w == 0 || w > 3 || h > 3 || j.pattern().stream().anyMatch(r -> r.length() != w)) {
      return DataResult.error(() -> "Pattern must be 1 to 3 rows of 1 to 3 equal-length strings");
    }
    NonNullList<Ingredient> ings = NonNullList.withSize(w * h, Ingredient.EMPTY);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        String c = j.pattern().get(y).substring(x, x + 1);
        if (c.equals(" ")) continue;
        Ingredient ing = j.key().get(c);
        if (ing == null) return DataResult.error(() -> "Pattern references symbol '" + c + "' but it's not defined in the key");
        ings.set(x + y * w, ing);
      }
    }
    return DataResult.success(new ShapedRecipe(j.group(), w, h, ings, j.result()));
  }

  /**
   * Symbols are renamed A, B, C and so on when encoding; the game writes back the pattern and key
   * it read.
   */
  private static Json toJson(ShapedRecipe r) {
    Map<String, Ingredient> key = new LinkedHashMap<>();
    List<String> pattern = new ArrayList<>();
    for (int y = 0; y < r.height; y++) {
      StringBuilder row = new StringBuilder();
      for (int x = 0; x < r.width; x++) {
        Ingredient ing = r.ingredients.get(x + y * r.width);
        if (ing.isEmpty()) {
          row.append(' ');
          continue;
        }
        String c = key.entrySet().stream().filter(e -> e.getValue().equals(ing)).map(Map.Entry::getKey).findFirst()
            .orElse(String.valueOf((char) ('A' + key.size())));
        key.put(c, ing);
        row.append(c);
      }
      pattern.add(row.toString());
    }
    return new Json(r.group, pattern, key, r.result);
  }

  public static class Serializer implements RecipeSerializer<ShapedRecipe> {
    private static final MapCodec<ShapedRecipe> CODEC = JSON_CODEC.flatXmap(ShapedRecipe::fromJson, r -> DataResult.success(toJson(r)));

    private static final StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> STREAM_CODEC = new StreamCodec<>() {
      @Override
      public ShapedRecipe decode(RegistryFriendlyByteBuf buf) {
        String group = buf.readUtf();
        int w = buf.readVarInt();
        int h = buf.readVarInt();
        NonNullList<Ingredient> ings = NonNullList.withSize(w * h, Ingredient.EMPTY);
        ings.replaceAll(i -> Ingredient.CONTENTS_STREAM_CODEC.decode(buf));
        return new ShapedRecipe(group, w, h, ings, ItemStack.STREAM_CODEC.decode(buf));
      }

      @Override
      public void encode(RegistryFriendlyByteBuf buf, ShapedRecipe r) {
        buf.writeUtf(r.group);
        buf.writeVarInt(r.width);
        buf.writeVarInt(r.height);
        for (Ingredient i : r.ingredients) Ingredient.CONTENTS_STREAM_CODEC.encode(buf, i);
        ItemStack.STREAM_CODEC.encode(buf, r.result);
      }
    };

    @Override
    public MapCodec<ShapedRecipe> codec() { return CODEC; }

    @Override
    public StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> streamCodec() { return STREAM_CODEC; }
  }
}

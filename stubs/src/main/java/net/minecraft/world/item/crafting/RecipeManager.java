// Stand-in for Minecraft's RecipeManager (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.Level;

/**
 * The recipes read from {@code data/<ns>/recipe/**.json}: each file names its serializer in
 * "type", and that serializer's MapCodec reads the rest of it through JsonOps.
 */
public class RecipeManager extends SimpleJsonResourceReloadListener {
  private static final Logger LOGGER = LoggerFactory.getLogger("RecipeManager");
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

  private final HolderLookup.Provider registries;
  private Map<ResourceLocation, RecipeHolder<?>> byName = Map.of();
  private Map<RecipeType<?>, List<RecipeHolder<?>>> byType = Map.of();

  public RecipeManager(HolderLookup.Provider registries) {
    super(GSON, "recipe");
    this.registries = registries;
  }

  @Override
  protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager resources, ProfilerFiller profiler) {
    List<RecipeHolder<?>> read = new ArrayList<>();
    files.entrySet().stream().sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)))
        .forEach(e -> {
          try {
            read.add(new RecipeHolder<>(e.getKey(), fromJson(e.getKey(), e.getValue().getAsJsonObject(), registries)));
          } catch (RuntimeException ex) {
            LOGGER.error("Parsing error loading recipe {}: {}", e.getKey(), ex.getMessage());
          }
        });
    replaceRecipes(read);
    LOGGER.info("Loaded {} recipes", read.size());
  }

  /** Reads one recipe with the codec of the serializer its "type" names. */
  public static Recipe<?> fromJson(ResourceLocation id, JsonObject json, HolderLookup.Provider registries) {
    ResourceLocation type = ResourceLocation.parse(json.get("type").getAsString());
    RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(type);
    if (serializer == null) throw new IllegalStateException("Unknown recipe serializer " + type);
    // The registries argument is ignored here: parsing uses plain JsonOps, where the game parses
    // with ops built from these registries, so codecs that need registry lookups get none.
    DataResult<? extends Recipe<?>> r = serializer.codec().codec().parse(JsonOps.INSTANCE, json);
    return r.result().orElseThrow(() -> new IllegalStateException(r.error().map(er -> er.message()).orElse("?")));
  }

  public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
    Map<ResourceLocation, RecipeHolder<?>> names = new LinkedHashMap<>();
    Map<RecipeType<?>, List<RecipeHolder<?>>> types = new HashMap<>();
    for (RecipeHolder<?> h : recipes) {
      names.put(h.id(), h);
      types.computeIfAbsent(h.value().getType(), t -> new ArrayList<>()).add(h);
    }
    this.byName = names;
    this.byType = types;
  }

  @SuppressWarnings("unchecked")
  public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
    return List.copyOf((List<RecipeHolder<T>>) (List<?>) byType.getOrDefault(type, List.of()));
  }

  public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
    return getRecipeFor(type, input, level, (RecipeHolder<T>) null);
  }

  /** The first recipe of that type matching the input, trying {@code last} first. */
  public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input,
      Level level, @Nullable RecipeHolder<T> last) {
    if (input.isEmpty()) return Optional.empty();
    if (last != null && last.value().matches(input, level)) return Optional.of(last);
    return getAllRecipesFor(type).stream().filter(h -> h.value().matches(input, level)).findFirst();
  }

  /**
   * Matches stay in the manager's order here; the game sorts them by the result item's description
   * id.
   */
  public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getRecipesFor(RecipeType<T> type, I input, Level level) {
    return getAllRecipesFor(type).stream().filter(h -> h.value().matches(input, level)).toList();
  }

  public Optional<RecipeHolder<?>> byKey(ResourceLocation id) { return Optional.ofNullable(byName.get(id)); }

  public Collection<RecipeHolder<?>> getRecipes() { return byName.values(); }
}

// Stand-in for NeoForge's ModConfigSpec (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;

/**
 * A tree of config values made with a {@link Builder}. Values answer their default until the host
 * {@link #load}s the spec (by dotted path, e.g. "radar.segundosPorTier"); {@link #save} hands the
 * spec to the saver the host set.
 */
public class ModConfigSpec implements IConfigSpec {
  private final List<ConfigValue<?>> values;
  private volatile boolean loaded;
  private Consumer<ModConfigSpec> saver = s -> {};

  private ModConfigSpec(List<ConfigValue<?>> values) {
    this.values = List.copyOf(values);
    for (ConfigValue<?> v : values) v.spec = this;
  }

  @Override public boolean isEmpty() { return values.isEmpty(); }
  public boolean isLoaded() { return loaded; }
  public List<ConfigValue<?>> getValues() { return values; }

  /**
   * Takes the values found in a config file; missing or invalid ones take their default.
   * Numbers are converted to the value's type, enums are read from their names.
   */
  public void load(Map<String, Object> read) {
    for (ConfigValue<?> v : values) v.load(read.get(String.join(".", v.getPath())));
    loaded = true;
  }

  /** Forgets loaded values; every value answers its default again. */
  public void unload() {
    loaded = false;
    for (ConfigValue<?> v : values) v.reset();
  }

  /** The current values by dotted path (what a file would hold). */
  public Map<String, Object> snapshot() {
    Map<String, Object> m = new LinkedHashMap<>();
    for (ConfigValue<?> v : values) m.put(String.join(".", v.getPath()), v.get());
    return m;
  }

  public void setSaver(Consumer<ModConfigSpec> saver) { this.saver = saver; }
  public void save() { saver.accept(this); }

  public static class Builder {
    private final List<String> path = new ArrayList<>();
    private final List<ConfigValue<?>> values = new ArrayList<>();
    private String comment;
    private String translation;
    private boolean worldRestart;

    public Builder comment(String comment) { this.comment = comment; return this; }
    public Builder comment(String... comment) { this.comment = String.join("\n", comment); return this; }
    public Builder translation(String key) { this.translation = key; return this; }
    public Builder worldRestart() { this.worldRestart = true; return this; }
    /**
     * This sets the same flag as worldRestart; NeoForge records a game restart as its own kind.
     */
    public Builder gameRestart() { this.worldRestart = true; return this; }

    /** Opens a section; a pending comment or translation belongs to the section. */
    public Builder push(String name) {
      path.addAll(List.of(name.split("\\.")));
      // The pending comment and translation are dropped here; NeoForge keeps them for the section.
      comment = null;
      translation = null;
      worldRestart = false;
      return this;
    }

    public Builder push(List<String> names) { for (String n : names) push(n); return this; }
    public Builder pop() { return pop(1); }

    public Builder pop(int count) {
      if (count > path.size()) throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + path);
      for (int i = 0; i < count; i++) path.remove(path.size() - 1);
      return this;
    }

    private <T, V extends ConfigValue<T>> V add(V value) {
      ConfigValue<T> v = value;
      v.comment = comment;
      v.translation = translation;
      v.worldRestart = worldRestart;
      comment = null;
      translation = null;
      worldRestart = false;
      values.add(v);
      return value;
    }

    private List<String> pathOf(String name) {
      List<String> p = new ArrayList<>(path);
      p.addAll(List.of(name.split("\\.")));
      return p;
    }

    public BooleanValue define(String name, boolean defaultValue) {
      return add(new BooleanValue(pathOf(name), defaultValue));
    }

    public <T> ConfigValue<T> define(String name, T defaultValue) {
      return define(name, defaultValue, o -> o != null && defaultValue.getClass().isInstance(o));
    }

    public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
      return add(new ConfigValue<>(pathOf(name), defaultValue, validator));
    }

    public IntValue defineInRange(String name, int defaultValue, int min, int max) {
      return add(new IntValue(pathOf(name), defaultValue, min, max));
    }

    public LongValue defineInRange(String name, long defaultValue, long min, long max) {
      return add(new LongValue(pathOf(name), defaultValue, min, max));
    }

    public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
      return add(new DoubleValue(pathOf(name), defaultValue, min, max));
    }

    public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
      return add(new EnumValue<>(pathOf(name), defaultValue));
    }

    public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue,
        Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
      // newElementSupplier is ignored here; NeoForge uses it for new entries in the config screen.
      return defineList(name, defaultValue, elementValidator);
    }

    public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
      // Empty lists pass here; NeoForge's defineList rejects them, unlike defineListAllowEmpty.
      return add(new ConfigValue<List<? extends T>>(pathOf(name), defaultValue,
          o -> o instanceof List<?> l && l.stream().allMatch(elementValidator)));
    }

    public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
        Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
      return defineList(name, defaultValue, elementValidator);
    }

    public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
      return defineList(name, defaultValue, elementValidator);
    }

    public ModConfigSpec build() { return new ModConfigSpec(values); }
  }

  /** One config entry: path, default, validity test, comment and translation key. */
  public static class ConfigValue<T> implements Supplier<T> {
    private final List<String> path;
    private final T defaultValue;
    private final Predicate<Object> validator;
    private T value;
    private ModConfigSpec spec;
    private String comment;
    private String translation;
    private boolean worldRestart;

    ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator) {
      this.path = List.copyOf(path);
      this.defaultValue = defaultValue;
      this.validator = validator;
      // get() answers this default before load; NeoForge throws IllegalStateException then.
      this.value = defaultValue;
    }

    /** The loaded (or set) value; the default before the spec is loaded and nothing was set. */
    @Override public T get() { return value; }
    public T getRaw() { return value; }
    public T getDefault() { return defaultValue; }
    public List<String> getPath() { return path; }
    public String getComment() { return comment; }
    public String getTranslationKey() { return translation; }
    public boolean needsWorldRestart() { return worldRestart; }
    public ModConfigSpec getSpec() { return spec; }

    public void set(T v) { this.value = v; }
    public void save() { if (spec != null) spec.save(); }
    public void clearCache() {}

    void reset() { value = defaultValue; }

    /** Reads a raw file value; keeps the default when it is missing or of the wrong type. */
    @SuppressWarnings("unchecked")
    void load(Object raw) {
      Object v = convert(raw);
      value = v != null && validator.test(v) ? (T) v : defaultValue;
    }

    Object convert(Object raw) { return raw; }
  }

  public static class BooleanValue extends ConfigValue<Boolean> {
    BooleanValue(List<String> path, boolean defaultValue) { super(path, defaultValue, o -> o instanceof Boolean); }
    @Override Object convert(Object raw) { return raw instanceof String s ? Boolean.valueOf(s) : raw; }
    public boolean isTrue() { return get(); }
    public boolean isFalse() { return !get(); }
    public boolean getAsBoolean() { return get(); }
  }

  public static class IntValue extends ConfigValue<Integer> {
    private final int min, max;

    IntValue(List<String> path, int defaultValue, int min, int max) {
      super(path, defaultValue, o -> o instanceof Integer);
      this.min = min;
      this.max = max;
    }
    /** A whole number outside the range is corrected to the nearest bound. */
    @Override Object convert(Object raw) { return raw instanceof Number n && n.doubleValue() == n.longValue() ? Math.clamp(n.longValue(), min, max) : raw; }
    public int getAsInt() { return get(); }
  }

  public static class LongValue extends ConfigValue<Long> {
    private final long min, max;

    LongValue(List<String> path, long defaultValue, long min, long max) {
      super(path, defaultValue, o -> o instanceof Long);
      this.min = min;
      this.max = max;
    }
    /** A whole number outside the range is corrected to the nearest bound. */
    @Override Object convert(Object raw) { return raw instanceof Number n && n.doubleValue() == n.longValue() ? Math.clamp(n.longValue(), min, max) : raw; }
    public long getAsLong() { return get(); }
  }

  public static class DoubleValue extends ConfigValue<Double> {
    private final double min, max;

    DoubleValue(List<String> path, double defaultValue, double min, double max) {
      super(path, defaultValue, o -> o instanceof Double);
      this.min = min;
      this.max = max;
    }
    /** A number outside the range is corrected to the nearest bound. */
    @Override Object convert(Object raw) { return raw instanceof Number n ? Math.clamp(n.doubleValue(), min, max) : raw; }
    public double getAsDouble() { return get(); }
  }

  public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
    private final Class<E> type;

    EnumValue(List<String> path, E defaultValue) {
      super(path, defaultValue, o -> defaultValue.getDeclaringClass().isInstance(o));
      this.type = defaultValue.getDeclaringClass();
    }

    @Override Object convert(Object raw) {
      if (!(raw instanceof String s)) return raw;
      for (E e : type.getEnumConstants()) if (e.name().equalsIgnoreCase(s)) return e;
      return null;
    }
  }
}

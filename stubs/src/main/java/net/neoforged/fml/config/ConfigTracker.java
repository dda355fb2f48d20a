// Stand-in for FML's ConfigTracker (the game cannot be had here): only what CelesTech calls.
package net.neoforged.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The configs mods registered. {@link #loadConfigs} reads each one of a type from its file (a
 * plain subset of TOML: [sections], key = value, numbers, booleans, strings, arrays), writes the
 * file back with every value and its comment, and posts {@link ModConfigEvent.Loading}.
 */
public final class ConfigTracker {
  public static final ConfigTracker INSTANCE = new ConfigTracker();

  private final List<ModConfig> configs = new ArrayList<>();

  private ConfigTracker() {}

  public synchronized ModConfig registerConfig(ModConfig.Type type, IConfigSpec spec, ModContainer container, String fileName) {
    ModConfig c = new ModConfig(type, spec, container, fileName);
    configs.add(c);
    return c;
  }

  public synchronized List<ModConfig> configs() { return List.copyOf(configs); }

  public void loadConfigs(ModConfig.Type type, Path dir) {
    for (ModConfig c : configs()) {
      if (c.getType() != type || !(c.getSpec() instanceof ModConfigSpec spec)) continue;
      Path file = dir.resolve(c.getFileName());
      try {
        spec.load(Files.exists(file) ? read(Files.readString(file, StandardCharsets.UTF_8)) : Map.of());
        spec.setSaver(s -> write(s, file));
        // Unlike FML, which saves only when it must create or correct the file, this rewrites it
        // on every load from the spec's values alone, so keys the spec lacks and hand-written
        // comments or layout are lost.
        write(spec, file);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      c.getContainer().getEventBus().post(new ModConfigEvent.Loading(c));
    }
  }

  /** Reads the values of a TOML text by dotted path. */
  public static Map<String, Object> read(String text) {
    Map<String, Object> out = new LinkedHashMap<>();
    String section = "";
    String[] lines = text.split("\r?\n");
    for (int i = 0; i < lines.length; i++) {
      String line = stripComment(lines[i]).trim();
      if (line.isEmpty()) continue;
      if (line.startsWith("[")) {
        section = line.substring(1, line.lastIndexOf(']')).trim();
        continue;
      }
      int eq = line.indexOf('=');
      if (eq < 0) continue;
      String key = unquote(line.substring(0, eq).trim());
      StringBuilder value = new StringBuilder(line.substring(eq + 1).trim());
      while (value.toString().startsWith("[") && depth(value.toString()) > 0 && i + 1 < lines.length) {
        value.append(' ').append(stripComment(lines[++i]).trim());
      }
      out.put(section.isEmpty() ? key : section + "." + key, parseValue(value.toString().trim()));
    }
    return out;
  }

  private static int depth(String s) {
    int d = 0;
    boolean str = false;
    for (char ch : s.toCharArray()) {
      if (ch == '"') str = !str;
      else if (!str && ch == '[') d++;
      else if (!str && ch == ']') d--;
    }
    return d;
  }

  private static String stripComment(String line) {
    boolean str = false;
    for (int k = 0; k < line.length(); k++) {
      char ch = line.charAt(k);
      if (ch == '"') str = !str;
      else if (ch == '#' && !str) return line.substring(0, k);
    }
    return line;
  }

  private static String unquote(String s) {
    return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\") : s;
  }

  private static Object parseValue(String v) {
    if (v.startsWith("[")) {
      List<Object> l = new ArrayList<>();
      String inner = v.substring(1, v.lastIndexOf(']')).trim();
      StringBuilder cur = new StringBuilder();
      boolean str = false;
      for (char ch : inner.toCharArray()) {
        if (ch == '"') str = !str;
        if (ch == ',' && !str) {
          if (!cur.toString().isBlank()) l.add(parseValue(cur.toString().trim()));
          cur.setLength(0);
        } else {
          cur.append(ch);
        }
      }
      if (!cur.toString().isBlank()) l.add(parseValue(cur.toString().trim()));
      return l;
    }
    if (v.startsWith("\"")) return unquote(v);
    if (v.equals("true") || v.equals("false")) return Boolean.valueOf(v);
    try {
      if (v.contains(".") || v.contains("e") || v.contains("E")) return Double.valueOf(v);
      long n = Long.parseLong(v.replace("_", ""));
      return n == (int) n ? (Object) (int) n : (Object) n;
    } catch (NumberFormatException e) {
      // TOML forms outside this subset, such as a single-quoted literal string, a hex integer like
      // 0x10 or inf, land here and come back as their raw text, quotes included, where a TOML
      // parser would give a string or number.
      return v;
    }
  }

  /** Writes every value of the spec, grouped by section, with its comment. */
  public static void write(ModConfigSpec spec, Path file) {
    StringBuilder sb = new StringBuilder();
    String section = null;
    for (ModConfigSpec.ConfigValue<?> v : spec.getValues()) {
      List<String> path = v.getPath();
      String sec = String.join(".", path.subList(0, path.size() - 1));
      if (!sec.equals(section)) {
        section = sec;
        if (!sec.isEmpty()) sb.append('\n').append('[').append(sec).append("]\n");
      }
      if (v.getComment() != null) for (String c : v.getComment().split("\n")) sb.append("\t#").append(c).append('\n');
      sb.append('\t').append(path.get(path.size() - 1)).append(" = ").append(format(v.get())).append('\n');
    }
    try {
      if (file.getParent() != null) Files.createDirectories(file.getParent());
      Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static String format(Object o) {
    if (o instanceof String || o instanceof Enum<?>) return "\"" + o.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    if (o instanceof List<?> l) {
      List<String> parts = new ArrayList<>();
      for (Object e : l) parts.add(format(e));
      return "[" + String.join(", ", parts) + "]";
    }
    return String.valueOf(o);
  }
}

// Stand-in for Minecraft's ResourceLocation (the game cannot be had here): only what CelesTech calls.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** A namespaced id, "namespace:path"; the namespace defaults to "minecraft". */
public final class ResourceLocation implements Comparable<ResourceLocation> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    public static final char NAMESPACE_SEPARATOR = ':';
    public static final Codec<ResourceLocation> CODEC = Codec.STRING.comapFlatMap(ResourceLocation::read, ResourceLocation::toString).stable();
    public static final StreamCodec<ByteBuf, ResourceLocation> STREAM_CODEC = ByteBufCodecs.STRING_UTF8.map(ResourceLocation::parse, ResourceLocation::toString);

    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        // Minecraft throws its own ResourceLocationException on a bad namespace or path; this stub
        // throws IllegalArgumentException, and tryParse and read below catch that type instead.
        if (!isValidNamespace(namespace)) throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        if (!isValidPath(path)) throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(String path) { return fromNamespaceAndPath(DEFAULT_NAMESPACE, path); }

    /** "ns:path" or "path" (minecraft); throws on bad characters. */
    public static ResourceLocation parse(String id) { return bySeparator(id, NAMESPACE_SEPARATOR); }

    public static ResourceLocation bySeparator(String id, char separator) {
        int i = id.indexOf(separator);
        return i < 0 ? withDefaultNamespace(id) : fromNamespaceAndPath(i == 0 ? DEFAULT_NAMESPACE : id.substring(0, i), id.substring(i + 1));
    }

    public static ResourceLocation tryParse(String id) {
        try { return parse(id); } catch (IllegalArgumentException e) { return null; }
    }

    public static ResourceLocation tryBuild(String namespace, String path) {
        return isValidNamespace(namespace) && isValidPath(path) ? new ResourceLocation(namespace, path) : null;
    }

    public static DataResult<ResourceLocation> read(String id) {
        try { return DataResult.success(parse(id)); }
        catch (IllegalArgumentException e) { return DataResult.error(() -> "Not a valid resource location: " + id + " " + e.getMessage()); }
    }

    public static boolean isValidNamespace(String s) {
        for (int i = 0; i < s.length(); i++) if (!validNamespaceChar(s.charAt(i))) return false;
        return true;
    }

    public static boolean isValidPath(String s) {
        for (int i = 0; i < s.length(); i++) if (!validPathChar(s.charAt(i))) return false;
        return true;
    }

    public static boolean validNamespaceChar(char c) { return c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.'; }
    public static boolean validPathChar(char c) { return validNamespaceChar(c) || c == '/'; }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    public ResourceLocation withPath(String p) { return fromNamespaceAndPath(namespace, p); }
    public ResourceLocation withPrefix(String prefix) { return withPath(prefix + path); }
    public ResourceLocation withSuffix(String suffix) { return withPath(path + suffix); }

    public String toLanguageKey() { return namespace + "." + path; }
    public String toLanguageKey(String type) { return type + "." + toLanguageKey(); }
    public String toLanguageKey(String type, String suffix) { return toLanguageKey(type) + "." + suffix; }
    public String toShortLanguageKey() { return DEFAULT_NAMESPACE.equals(namespace) ? path : toLanguageKey(); }
    public String toDebugFileName() { return toString().replace('/', '_').replace(':', '_'); }

    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) { return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}

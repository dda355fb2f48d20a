// Stand-in for Minecraft's ComponentSerialization (the game cannot be had here): components to and from JSON (text/translate/with/fallback, style fields, extra), sent over the wire as a UTF-8 JSON string.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.nio.charset.StandardCharsets;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.StreamCodec;

/**
 * Converts components to and from JSON with text or translate keys, six style fields and an extra
 * array, sent as an int byte length then UTF-8 JSON.
 */
public final class ComponentSerialization {
    private ComponentSerialization() {}

    /**
     * Minecraft sends components over the network as NBT, not as this length-prefixed JSON string.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public Component decode(RegistryFriendlyByteBuf buf) {
            int length = buf.readInt();
            return fromJson(JsonParser.parseString(buf.readCharSequence(length, StandardCharsets.UTF_8).toString()));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, Component c) {
            byte[] bytes = toJson(c).toString().getBytes(StandardCharsets.UTF_8);
            buf.writeInt(bytes.length);
            buf.writeBytes(bytes);
        }
    };

    public static JsonElement toJson(Component c) {
        JsonObject o = new JsonObject();
        if (c.getContents() instanceof TranslatableContents t) {
            o.addProperty("translate", t.getKey());
            if (t.getFallback() != null) o.addProperty("fallback", t.getFallback());
            if (t.getArgs().length > 0) {
                JsonArray with = new JsonArray();
                for (Object a : t.getArgs()) {
                    if (a instanceof Component ac) with.add(toJson(ac));
                    else if (a instanceof Number n) with.add(n);
                    else if (a instanceof Boolean b) with.add(b);
                    else with.add(String.valueOf(a));
                }
                o.add("with", with);
            }
        } else {
            // Contents other than translations are written as resolved plain text, while Minecraft
            // keeps score, selector, keybind and NBT contents as their own types.
            StringBuilder text = new StringBuilder();
            c.getContents().appendText(text);
            o.addProperty("text", text.toString());
        }
        // Only these six style fields are written, while Minecraft also serializes click and hover
        // events, insertion text and font.
        Style s = c.getStyle();
        if (s.color != null) o.addProperty("color", s.color.serialize());
        if (s.bold != null) o.addProperty("bold", s.bold);
        if (s.italic != null) o.addProperty("italic", s.italic);
        if (s.underlined != null) o.addProperty("underlined", s.underlined);
        if (s.strikethrough != null) o.addProperty("strikethrough", s.strikethrough);
        if (s.obfuscated != null) o.addProperty("obfuscated", s.obfuscated);
        if (!c.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            for (Component sib : c.getSiblings()) extra.add(toJson(sib));
            o.add("extra", extra);
        }
        return o;
    }

    /** A JSON argument back as the Java value it was written from (int, long, double, boolean or string). */
    private static Object primitive(JsonPrimitive p) {
        if (p.isBoolean()) return p.getAsBoolean();
        if (!p.isNumber()) return p.getAsString();
        String n = p.getAsString();
        if (n.contains(".") || n.contains("e") || n.contains("E")) return p.getAsDouble();
        long v = p.getAsLong();
        return v == (int) v ? (Object) (int) v : (Object) v;
    }

    public static MutableComponent fromJson(JsonElement json) {
        if (json.isJsonPrimitive()) return Component.literal(json.getAsString());
        if (json.isJsonArray()) {
            MutableComponent first = null;
            for (JsonElement e : json.getAsJsonArray()) {
                if (first == null) first = fromJson(e);
                else first.append(fromJson(e));
            }
            return first != null ? first : Component.empty();
        }
        JsonObject o = json.getAsJsonObject();
        MutableComponent c;
        if (o.has("translate")) {
            Object[] args = TranslatableContents.NO_ARGS;
            if (o.has("with")) {
                JsonArray with = o.getAsJsonArray("with");
                args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) {
                    JsonElement a = with.get(i);
                    args[i] = a instanceof JsonPrimitive p ? primitive(p) : fromJson(a);
                }
            }
            String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
            c = MutableComponent.create(new TranslatableContents(o.get("translate").getAsString(), fallback, args));
        } else {
            c = MutableComponent.create(PlainTextContents.create(o.has("text") ? o.get("text").getAsString() : ""));
        }
        Style s = Style.EMPTY;
        if (o.has("color")) s = s.withColor(TextColor.parseColor(o.get("color").getAsString()));
        if (o.has("bold")) s = s.withBold(o.get("bold").getAsBoolean());
        if (o.has("italic")) s = s.withItalic(o.get("italic").getAsBoolean());
        if (o.has("underlined")) s = s.withUnderlined(o.get("underlined").getAsBoolean());
        if (o.has("strikethrough")) s = s.withStrikethrough(o.get("strikethrough").getAsBoolean());
        if (o.has("obfuscated")) s = s.withObfuscated(o.get("obfuscated").getAsBoolean());
        c.setStyle(s);
        if (o.has("extra")) for (JsonElement e : o.getAsJsonArray("extra")) c.append(fromJson(e));
        return c;
    }
}

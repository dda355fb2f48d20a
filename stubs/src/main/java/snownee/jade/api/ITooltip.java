// Stand-in for Jade's ITooltip (Jade cannot be had here): tooltip lines, each tagged with the id of the provider that added it.
package snownee.jade.api;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class ITooltip {
    public record Linea(Component text, ResourceLocation tag) {}

    private final List<Linea> lines = new ArrayList<>();

    public void add(Component text, ResourceLocation tag) {
        lines.add(new Linea(text, tag));
    }

    /** Removes every line with this tag. */
    public void remove(ResourceLocation tag) {
        lines.removeIf(l -> l.tag().equals(tag));
    }

    public List<Linea> lines() {
        return lines;
    }
}

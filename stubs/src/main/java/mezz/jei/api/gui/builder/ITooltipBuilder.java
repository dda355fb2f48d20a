// Stand-in for JEI's ITooltipBuilder (JEI cannot be had here): collects tooltip lines.
package mezz.jei.api.gui.builder;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;

public class ITooltipBuilder {
    private final List<FormattedText> lines = new ArrayList<>();

    public void add(FormattedText line) {
        lines.add(line);
    }

    public List<FormattedText> getLines() {
        return lines;
    }
}

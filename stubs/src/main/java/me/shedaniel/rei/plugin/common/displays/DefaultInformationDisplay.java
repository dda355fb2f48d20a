// Stand-in for REI's DefaultInformationDisplay (REI cannot be had here): an information page for some entries.
package me.shedaniel.rei.plugin.common.displays;

import java.util.ArrayList;
import java.util.List;
import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.display.Display;
import me.shedaniel.rei.api.common.entry.EntryIngredient;
import me.shedaniel.rei.api.common.entry.EntryStack;
import net.minecraft.network.chat.Component;

public class DefaultInformationDisplay implements Display {
    /** REI's own information category. */
    public static final CategoryIdentifier<DefaultInformationDisplay> INFO =
            CategoryIdentifier.of("minecraft", "plugins/information");

    private final EntryIngredient entries;
    private final Component name;
    private final List<Component> texts = new ArrayList<>();

    protected DefaultInformationDisplay(EntryIngredient entries, Component name) {
        this.entries = entries;
        this.name = name;
    }

    public static DefaultInformationDisplay createFromEntries(EntryIngredient entries, Component name) {
        return new DefaultInformationDisplay(entries, name);
    }

    public static DefaultInformationDisplay createFromEntry(EntryStack<?> entry, Component name) {
        return new DefaultInformationDisplay(EntryIngredient.of(entry), name);
    }

    public DefaultInformationDisplay line(Component line) {
        texts.add(line);
        return this;
    }

    public Component getName() { return name; }

    public List<Component> getTexts() { return texts; }

    @Override public List<EntryIngredient> getInputEntries() { return List.of(entries); }

    @Override public List<EntryIngredient> getOutputEntries() { return List.of(entries); }

    @Override public CategoryIdentifier<?> getCategoryIdentifier() { return INFO; }
}

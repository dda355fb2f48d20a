// Stand-in for JEI's IFocusGroup (JEI cannot be had here): the focuses a recipe is shown for.
package mezz.jei.api.recipe;

import java.util.List;

public record IFocusGroup(List<IFocus<?>> getAllFocuses) {
    public static final IFocusGroup EMPTY = new IFocusGroup(List.of());
}

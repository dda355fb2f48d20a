// Stand-in for JEI's IJeiHelpers (JEI cannot be had here): the helpers handed to plugins.
package mezz.jei.api.helpers;

import mezz.jei.api.recipe.IFocusFactory;

public class IJeiHelpers {
    private final IGuiHelper guiHelper = new IGuiHelper();
    private final IFocusFactory focusFactory = new IFocusFactory();

    public IGuiHelper getGuiHelper() {
        return guiHelper;
    }

    public IFocusFactory getFocusFactory() {
        return focusFactory;
    }
}

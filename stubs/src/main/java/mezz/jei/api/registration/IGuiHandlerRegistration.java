// Stand-in for JEI's IGuiHandlerRegistration (JEI cannot be had here): keeps the GUI handlers by screen class and asks them.
package mezz.jei.api.registration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import mezz.jei.api.gui.builder.IClickableIngredientFactory;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.runtime.IClickableIngredient;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;

public class IGuiHandlerRegistration {
    /** Exact-class handlers and generic ones (for the class and its subclasses). */
    public final Map<Class<?>, IGuiContainerHandler<?>> handlers = new LinkedHashMap<>();
    public final Map<Class<?>, IGuiContainerHandler<?>> genericHandlers = new LinkedHashMap<>();

    public <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> guiClass,
            IGuiContainerHandler<T> guiHandler) {
        handlers.put(guiClass, guiHandler);
    }

    public <T extends AbstractContainerScreen<?>> void addGenericGuiContainerHandler(Class<? extends T> guiClass,
            IGuiContainerHandler<?> guiHandler) {
        genericHandlers.put(guiClass, guiHandler);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<IGuiContainerHandler> para(AbstractContainerScreen<?> screen) {
        List<IGuiContainerHandler> l = new ArrayList<>();
        genericHandlers.forEach((c, h) -> { if (c.isInstance(screen)) l.add(h); });
        IGuiContainerHandler h = handlers.get(screen.getClass());
        if (h != null) l.add(h);
        return l;
    }

    /** The extra areas all handlers of the screen report. */
    @SuppressWarnings("unchecked")
    public List<Rect2i> areasExtra(AbstractContainerScreen<?> screen) {
        List<Rect2i> l = new ArrayList<>();
        for (IGuiContainerHandler h : para(screen)) l.addAll(h.getGuiExtraAreas(screen));
        return l;
    }

    /** The first clickable ingredient a handler of the screen finds under the mouse. */
    @SuppressWarnings("unchecked")
    public Optional<? extends IClickableIngredient<?>> ingredienteBajo(AbstractContainerScreen<?> screen,
            double mouseX, double mouseY) {
        for (IGuiContainerHandler h : para(screen)) {
            Optional<? extends IClickableIngredient<?>> o = h.getClickableIngredientUnderMouse(
                    new IClickableIngredientFactory(), screen, mouseX, mouseY);
            if (o.isPresent()) return o;
        }
        return Optional.empty();
    }
}

// Stand-in for JEI's ISubtypeRegistration (JEI cannot be had here): keeps the subtype interpreters by item.
package mezz.jei.api.registration;

import java.util.LinkedHashMap;
import java.util.Map;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ISubtypeRegistration {
    public final Map<Item, ISubtypeInterpreter<ItemStack>> interpreters = new LinkedHashMap<>();

    public void registerSubtypeInterpreter(Item item, ISubtypeInterpreter<ItemStack> interpreter) {
        interpreters.put(item, interpreter);
    }

    /** The subtype data of a stack (null when its item has no interpreter), as JEI asks it. */
    public Object subtipo(ItemStack stack, UidContext context) {
        ISubtypeInterpreter<ItemStack> i = interpreters.get(stack.getItem());
        return i == null ? null : i.getSubtypeData(stack, context);
    }
}

// Stand-in for AE2's PatternContainerGroup (AE2 cannot be had here): only what CelesTech calls.
package appeng.api.implementations.blockentities;

import appeng.api.stacks.AEItemKey;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;

/** How a machine shows in the pattern access terminal: icon, name and tooltip. */
public record PatternContainerGroup(@Nullable AEItemKey icon, Component name, List<Component> tooltip) {}

// Stand-in for AE2's IPatternDetails (AE2 cannot be had here): only what CelesTech calls.
package appeng.api.crafting;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import java.util.List;

/** A decoded pattern: the pattern item and what one craft makes. */
public interface IPatternDetails {
  AEItemKey getDefinition();
  List<GenericStack> getOutputs();

  default GenericStack getPrimaryOutput() { return getOutputs().get(0); }
}

// Stand-in for Jade's JadeTooltipCollectedCallback (Jade cannot be had here): sees the collected tooltip before it is shown.
package snownee.jade.api.callback;

import snownee.jade.api.Accessor;
import snownee.jade.api.ui.IBoxElement;

public interface JadeTooltipCollectedCallback {
    void onTooltipCollected(IBoxElement rootElement, Accessor<?> accessor);
}

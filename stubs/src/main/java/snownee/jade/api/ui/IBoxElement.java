// Stand-in for Jade's IBoxElement (Jade cannot be had here): the tooltip box and its lines.
package snownee.jade.api.ui;

import snownee.jade.api.ITooltip;

public class IBoxElement {
    private final ITooltip tooltip = new ITooltip();

    public ITooltip getTooltip() {
        return tooltip;
    }
}

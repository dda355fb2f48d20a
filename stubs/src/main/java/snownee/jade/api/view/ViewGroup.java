// Stand-in for Jade's ViewGroup (Jade cannot be had here): a group of server-side views.
package snownee.jade.api.view;

import java.util.List;

public class ViewGroup<T> {
    public final List<T> views;

    public ViewGroup(List<T> views) {
        this.views = views;
    }
}

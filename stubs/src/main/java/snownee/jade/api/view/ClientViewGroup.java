// Stand-in for Jade's ClientViewGroup (Jade cannot be had here): a group of views as the client shows them.
package snownee.jade.api.view;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class ClientViewGroup<T> {
    public final List<T> views;

    public ClientViewGroup(List<T> views) {
        this.views = views;
    }

    /** Reads each server group into a client group (null reads are dropped), then lets setter adjust it. */
    public static <IN, OUT> List<ClientViewGroup<OUT>> map(List<ViewGroup<IN>> groups, Function<IN, OUT> reader,
            BiConsumer<ViewGroup<IN>, ClientViewGroup<OUT>> setter) {
        List<ClientViewGroup<OUT>> out = new ArrayList<>();
        for (ViewGroup<IN> g : groups) {
            ClientViewGroup<OUT> c = new ClientViewGroup<>(g.views.stream().map(reader).filter(Objects::nonNull).toList());
            if (setter != null) setter.accept(g, c);
            out.add(c);
        }
        return out;
    }
}

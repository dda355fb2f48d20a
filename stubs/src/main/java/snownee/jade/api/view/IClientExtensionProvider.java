// Stand-in for Jade's IClientExtensionProvider (Jade cannot be had here): turns the server's view groups into client views.
package snownee.jade.api.view;

import java.util.List;
import snownee.jade.api.Accessor;
import snownee.jade.api.IJadeProvider;

public interface IClientExtensionProvider<IN, OUT> extends IJadeProvider {
    List<ClientViewGroup<OUT>> getClientGroups(Accessor<?> accessor, List<ViewGroup<IN>> groups);
}

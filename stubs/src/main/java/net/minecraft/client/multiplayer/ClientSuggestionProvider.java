// Controfigura di Minecraft: tiene i tag e i nomi che il server dichiara per il completamento.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;

public class ClientSuggestionProvider {
  private final List<String> voci;

  public ClientSuggestionProvider(List<String> voci) {
    this.voci = List.copyOf(voci);
  }

  public Collection<String> getCustomTabSuggestions() {
    return voci;
  }
}

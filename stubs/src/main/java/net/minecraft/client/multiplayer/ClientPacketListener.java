// Controfigura di Minecraft: la connessione del giocatore al server.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
  private final ClientSuggestionProvider suggerimenti;

  public ClientPacketListener(ClientSuggestionProvider suggerimenti) {
    this.suggerimenti = suggerimenti;
  }

  public ClientSuggestionProvider getSuggestionsProvider() {
    return suggerimenti;
  }
}

// Controfigura del client di Minecraft: solo quello che la mod usa; l'ospite dell'esempio ne
// imposta giocatore, mondo e server.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
  private static final Minecraft ISTANZA = new Minecraft();

  public volatile LocalPlayer player;
  public volatile ClientLevel level;
  public volatile ServerData server;

  public static Minecraft getInstance() {
    return ISTANZA;
  }

  public ServerData getCurrentServer() {
    return server;
  }

  /** Qui non c'è un thread del gioco: il compito si fa subito. */
  public void execute(Runnable compito) {
    compito.run();
  }
}

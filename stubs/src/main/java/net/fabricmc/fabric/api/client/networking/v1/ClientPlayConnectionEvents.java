// Controfigura di Fabric API: l'evento dell'ingresso in un server, che lancia l'ospite.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class ClientPlayConnectionEvents {
  public static final Evento INIT = new Evento();

  private ClientPlayConnectionEvents() {}

  public interface Init {
    void onPlayInit(ClientPacketListener gestore, Minecraft client);
  }

  /**
   * Fabric API's event fires on its own when the client joins; this one fires only through lancia.
   */
  public static final class Evento {
    public final List<Init> ascoltatori = new ArrayList<>();

    public void register(Init ascoltatore) {
      ascoltatori.add(ascoltatore);
    }

    public void lancia(ClientPacketListener gestore, Minecraft client) {
      ascoltatori.forEach(a -> a.onPlayInit(gestore, client));
    }
  }
}

// Controfigura di Minecraft: il giocatore del client. Qui la chat è l'uscita standard.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer {
  public final ClientPacketListener connection;
  private final double x;
  private final double z;

  public LocalPlayer(ClientPacketListener connection, double x, double z) {
    this.connection = connection;
    this.x = x;
    this.z = z;
  }

  public double getX() {
    return x;
  }

  public double getZ() {
    return z;
  }

  public void sendSystemMessage(Component messaggio) {
    System.out.println("[chat] " + messaggio.getString());
  }
}

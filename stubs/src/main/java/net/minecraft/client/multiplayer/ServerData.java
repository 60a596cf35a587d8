// Controfigura di Minecraft: la voce di un server nell'elenco dei server.
package net.minecraft.client.multiplayer;

public class ServerData {
  public String ip;
  private final boolean realm;

  public ServerData(String ip, boolean realm) {
    this.ip = ip;
    this.realm = realm;
  }

  public boolean isRealm() {
    return realm;
  }
}

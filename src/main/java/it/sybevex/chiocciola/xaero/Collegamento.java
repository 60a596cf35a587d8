package it.sybevex.chiocciola.xaero;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Riceve dal server l'annuncio della mappa e fa partire lo scaricamento; entrando in un server
 * installa le region già scaricate.
 */
final class Collegamento {
  private Collegamento() {}

  static void avvia() {
    PayloadTypeRegistry.clientboundPlay().register(Annuncio.TIPO, Annuncio.CODEC);
    ClientPlayNetworking.registerGlobalReceiver(
        Annuncio.TIPO,
        (annuncio, contesto) -> {
          String cartella = cartellaServer(Minecraft.getInstance().getCurrentServer());
          if (cartella != null) {
            Sincronizzatore.ricevuto(cartella, annuncio.indirizzo(), annuncio.gettone(), annuncio.idMondo());
          }
        });
    ClientPlayConnectionEvents.INIT.register(
        (gestore, client) -> {
          String cartella = cartellaServer(client.getCurrentServer());
          if (cartella != null) {
            Sincronizzatore.installa(cartella);
          }
        });
  }

  /**
   * Il nome della cartella che Xaero usa per il server, o {@code null} senza server o per i Realms.
   */
  static String cartellaServer(ServerData dati) {
    if (dati == null || dati.isRealm()) {
      return null;
    }
    String ip = dati.ip == null ? "" : dati.ip;
    // Con più di un due punti l'indirizzo è IPv6 e la porta sta dopo «]:»; con uno solo, la porta
    // sta dopo quel due punti. La porta si stacca.
    int taglio =
        ip.indexOf(':') != ip.lastIndexOf(':') ? ip.lastIndexOf("]:") + 1 : ip.indexOf(':');
    if (taglio > 0) {
      ip = ip.substring(0, taglio);
    }
    // Via i punti finali del nome.
    while (ip.endsWith(".")) {
      ip = ip.substring(0, ip.length() - 1);
    }
    ip = ip.replace("[", "").replace("]", "").replace(':', '.').trim();
    // I punti rimasti alla fine diventano virgole.
    StringBuilder sb = new StringBuilder(ip);
    for (int i = sb.length() - 1; i >= 0 && sb.charAt(i) == '.'; i--) {
      sb.setCharAt(i, ',');
    }
    ip = sb.toString();
    return "Multiplayer_" + (ip.isEmpty() ? "Empty Address" : ip);
  }

  record Annuncio(String indirizzo, String gettone, int idMondo) implements CustomPacketPayload {
    static final CustomPacketPayload.Type<Annuncio> TIPO =
        new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("gamebaiters", "xaero_mappa"));

    static final StreamCodec<FriendlyByteBuf, Annuncio> CODEC =
        StreamCodec.of(
            (buf, annuncio) -> {
              buf.writeUtf(annuncio.indirizzo());
              buf.writeUtf(annuncio.gettone());
              buf.writeInt(annuncio.idMondo());
            },
            buf -> new Annuncio(buf.readUtf(), buf.readUtf(), buf.readInt()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
      return TIPO;
    }
  }
}

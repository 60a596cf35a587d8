// Controfigura di Fabric API: passa ai ricevitori i pacchetti personalizzati del server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
  public static final Map<Identifier, PlayPayloadHandler<CustomPacketPayload>> RICEVITORI =
      new HashMap<>();

  private ClientPlayNetworking() {}

  @SuppressWarnings("unchecked")
  public static <T extends CustomPacketPayload> void registerGlobalReceiver(
      CustomPacketPayload.Type<T> tipo, PlayPayloadHandler<T> ricevitore) {
    RICEVITORI.put(tipo.id(), (PlayPayloadHandler<CustomPacketPayload>) ricevitore);
  }

  /** Un pacchetto arrivato: il codec registrato ne legge i byte e il ricevitore ha il contenuto. */
  public static void ricevi(Identifier id, byte[] byteDelPacchetto) {
    var codec = PayloadTypeRegistry.clientboundPlay().codec.get(id);
    var ricevitore = RICEVITORI.get(id);
    if (codec != null && ricevitore != null) {
      ricevitore.receive(codec.decode(new FriendlyByteBuf(byteDelPacchetto)), new Context());
    }
  }

  public interface PlayPayloadHandler<T extends CustomPacketPayload> {
    void receive(T payload, Context context);
  }

  public static final class Context {}
}

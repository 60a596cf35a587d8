// Controfigura di Fabric API: i codec dei pacchetti personalizzati che arrivano dal server.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public class PayloadTypeRegistry {
  private static final PayloadTypeRegistry VERSO_CLIENT = new PayloadTypeRegistry();

  public final Map<Identifier, StreamCodec<FriendlyByteBuf, ? extends CustomPacketPayload>> codec =
      new HashMap<>();

  public static PayloadTypeRegistry clientboundPlay() {
    return VERSO_CLIENT;
  }

  public <T extends CustomPacketPayload> void register(
      CustomPacketPayload.Type<T> tipo, StreamCodec<FriendlyByteBuf, T> codec) {
    // A second registration of the same id silently replaces the codec; Fabric API rejects a
    // duplicate with an exception.
    this.codec.put(tipo.id(), codec);
  }
}

// Controfigura di Minecraft: scrive un valore in un buffer e lo rilegge.
package net.minecraft.network.codec;

import java.util.function.BiConsumer;
import java.util.function.Function;

public interface StreamCodec<B, V> {
  void encode(B buf, V valore);

  V decode(B buf);

  static <B, V> StreamCodec<B, V> of(BiConsumer<B, V> scrivi, Function<B, V> leggi) {
    return new StreamCodec<>() {
      @Override
      public void encode(B buf, V valore) {
        scrivi.accept(buf, valore);
      }

      @Override
      public V decode(B buf) {
        return leggi.apply(buf);
      }
    };
  }
}

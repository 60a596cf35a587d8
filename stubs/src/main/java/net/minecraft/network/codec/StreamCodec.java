// Controfigura di Minecraft: rilegge un valore da un buffer.
package net.minecraft.network.codec;

import java.util.function.BiConsumer;
import java.util.function.Function;

public interface StreamCodec<B, V> {
  V decode(B buf);

  /** Chi scrive non serve: al client i pacchetti arrivano soltanto. */
  static <B, V> StreamCodec<B, V> of(BiConsumer<B, V> scrivi, Function<B, V> leggi) {
    return leggi::apply;
  }
}

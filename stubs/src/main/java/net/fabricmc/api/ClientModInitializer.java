// Controfigura di Fabric Loader: il punto d'ingresso di una mod sul client.
package net.fabricmc.api;

public interface ClientModInitializer {
  void onInitializeClient();
}

package it.sybevex.chiocciola.xaero;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Scarica dal server la mappa di Xaero e la installa dove Xaero può aprirla. Serve che ci siano
 * Xaero's World Map e Fabric API.
 */
public final class MappaXaero implements ClientModInitializer {
  @Override
  public void onInitializeClient() {
    FabricLoader loader = FabricLoader.getInstance();
    if (!loader.isModLoaded("xaeroworldmap") || !loader.isModLoaded("fabric-api")) {
      return;
    }
    // Si spegne con -Dchiocciola.xaero=false.
    if ("false".equalsIgnoreCase(System.getProperty("chiocciola.xaero", "true"))) {
      return;
    }
    Collegamento.avvia();
  }
}

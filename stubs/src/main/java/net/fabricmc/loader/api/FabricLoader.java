// Controfigura di Fabric Loader: la cartella del gioco e le mod caricate, che imposta l'ospite.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

public class FabricLoader {
  private static final FabricLoader ISTANZA = new FabricLoader();

  public volatile Path cartellaGioco = Path.of(".");
  public final Set<String> modCaricate = new HashSet<>();

  public static FabricLoader getInstance() {
    return ISTANZA;
  }

  public boolean isModLoaded(String id) {
    return modCaricate.contains(id);
  }

  public Path getGameDir() {
    return cartellaGioco;
  }
}

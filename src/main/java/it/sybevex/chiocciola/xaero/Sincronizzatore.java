/*
 * Downloads the Xaero map regions the server announces and installs them at the next join into the
 * server. ricevuto starts at most one background download at a time, guarded by IN_CORSO. In that
 * thread, scarica fetches the region list and keeps only the regions whose version differs from
 * the one saved in stato.properties. It downloads them nearest first into in-arrivo, saving
 * progress along the way. installa moves the finished zips into Xaero's folder and clears the
 * matching caches, but only while no download is running.
 */
package it.sybevex.chiocciola.xaero;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scarica dal server le region della mappa di Xaero cambiate dall'ultima volta e le mette in una
 * cartella d'arrivo; al prossimo ingresso nel server le installa dove Xaero le legge. Ricorda la
 * versione di ogni region già presa, scarica in un thread a parte partendo dalle region più vicine e
 * avvisa in chat quando le prime sono pronte e alla fine.
 */
final class Sincronizzatore {

  private static final Logger LOG = LoggerFactory.getLogger("Chiocciola");

  /**
   * True while a download thread is running: it is set by compareAndSet in ricevuto and cleared in
   * that thread's finally block, and installa reads it so it never moves files that are still
   * being written.
   */
  private static final AtomicBoolean IN_CORSO = new AtomicBoolean();

  private static final HttpClient HTTP =
      HttpClient.newBuilder()
          .connectTimeout(Duration.ofSeconds(10))
          .followRedirects(HttpClient.Redirect.NORMAL)
          .build();

  private Sincronizzatore() {}

  /**
   * Holds stato.properties and the in-arrivo folder for one server, under the game folder in
   * chiocciola/xaero.
   */
  private static Path radice(String cartella) {
    return FabricLoader.getInstance()
        .getGameDir()
        .resolve("chiocciola")
        .resolve("xaero")
        .resolve(cartella);
  }

  /**
   * Xaero's own folder for the server, and the place where installaDaFermo puts the zips, keeping
   * their relative layout.
   */
  private static Path xaero(String cartella) {
    return FabricLoader.getInstance()
        .getGameDir()
        .resolve("xaero")
        .resolve("world-map")
        .resolve(cartella);
  }

  /** Le region già prese, come {@code dimensione|strato|x_z = versione}. */
  private static Properties leggiStato(Path radice) {
    Properties p = new Properties();
    Path f = radice.resolve("stato.properties");
    // A missing file leaves the Properties empty, so every listed region counts as new and is
    // downloaded.
    if (Files.isRegularFile(f)) {
      try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
        p.load(r);
      } catch (IOException e) {
        LOG.warn("[Chiocciola] stato della mappa di Xaero illeggibile, si riparte: {}", e.toString());
      }
    }
    return p;
  }

  private static synchronized void scriviStato(Path radice, Properties p) {
    try {
      Files.createDirectories(radice);
      // The state is written fully to a temp file and only then moved over stato.properties, so a
      // crash while writing leaves the previous state in place.
      Path temp = radice.resolve("stato.properties.temp");
      try (Writer w = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
        p.store(w, "Chiocciola: le region della mappa di Xaero (dimensione|strato|x_z = versione)");
      }
      Files.move(
          temp, radice.resolve("stato.properties"), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      LOG.warn("[Chiocciola] stato della mappa di Xaero non salvato: {}", e.toString());
    }
  }

  /**
   * Sposta le region scaricate nella cartella di Xaero e toglie le cache che le riguardano. Mentre
   * uno scaricamento è in corso non fa nulla.
   */
  static void installa(String cartella) {
    Path radice = radice(cartella);
    Path arrivo = radice.resolve("in-arrivo");
    if (!IN_CORSO.get() && Files.isDirectory(arrivo)) {
      installaDaFermo(cartella, arrivo);
    }
  }

  private static void installaDaFermo(String cartella, Path arrivo) {
    Path dest = xaero(cartella);
    int spostate = 0;
    List<Path> file;
    try (Stream<Path> s = Files.walk(arrivo)) {
      // Only names ending in .zip are taken, so leftover .zip.temp files from an interrupted
      // download stay where they are, and their folders stay with them.
      file = s.filter(f -> f.getFileName().toString().endsWith(".zip")).toList();
    } catch (IOException e) {
      LOG.warn("[Chiocciola] mappa di Xaero non installata: {}", e.toString());
      return;
    }
    Set<Path> cacheDaTogliere = new HashSet<>();
    for (Path f : file) {
      Path relativo = arrivo.relativize(f);
      Path finale = dest.resolve(relativo);
      try {
        Files.createDirectories(finale.getParent());
        Files.move(f, finale, StandardCopyOption.REPLACE_EXISTING);
        // Via la cache di questa region in «cache_1».
        String nome = f.getFileName().toString();
        // Drops the four characters of ".zip", so "3_-2.zip" becomes "3_-2" and the cache files
        // cache_1/3_-2.xwmc and its .outdated copy are removed.
        String base = nome.substring(0, nome.length() - 4);
        Path cartellaRegion = finale.getParent();
        Files.deleteIfExists(cartellaRegion.resolve("cache_1").resolve(base + ".xwmc"));
        Files.deleteIfExists(cartellaRegion.resolve("cache_1").resolve(base + ".xwmc.outdated"));
        // La cartella «cache» accanto si toglie tutta, una volta sola alla fine.
        cacheDaTogliere.add(cartellaRegion.resolve("cache"));
        spostate++;
      } catch (IOException e) {
        // A region that fails to move is only logged and stays in in-arrivo, so the next installa
        // tries it again.
        LOG.warn("[Chiocciola] region {} non installata: {}", relativo, e.toString());
      }
    }
    for (Path c : cacheDaTogliere) {
      cancellaTutto(c);
    }
    cancellaVuote(arrivo);
    if (spostate > 0) {
      LOG.info("[Chiocciola] mappa di Xaero: {} region installate in {}", spostate, dest);
    }
  }

  /** Via la cartella e quanto ci sta dentro, senza errori se manca. */
  private static void cancellaTutto(Path p) {
    if (!Files.exists(p)) {
      return;
    }
    try (Stream<Path> s = Files.walk(p)) {
      // Reverse order visits the files inside a folder before the folder itself, because a folder
      // can only be deleted once it is empty.
      s.sorted(Comparator.reverseOrder())
          .forEach(
              x -> {
                try {
                  Files.deleteIfExists(x);
                } catch (IOException errore) {
                  // si ignora
                }
              });
    } catch (IOException e) {
      // si ignora
    }
  }

  /** Toglie le cartelle rimaste vuote dopo lo spostamento. */
  private static void cancellaVuote(Path p) {
    try (Stream<Path> s = Files.walk(p)) {
      // Deepest folders come first, so a parent is already empty when it is checked; in-arrivo
      // itself is removed too once nothing is left in it.
      s.sorted(Comparator.reverseOrder())
          .filter(Files::isDirectory)
          .forEach(
              x -> {
                try (Stream<Path> dentro = Files.list(x)) {
                  if (dentro.findAny().isEmpty()) {
                    Files.delete(x);
                  }
                } catch (IOException errore) {
                  // si ignora
                }
              });
    } catch (IOException e) {
      // si ignora
    }
  }

  /**
   * distanza only sets the download order; chiave is the key used in stato.properties.
   */
  private record Voce(
      String dimensione, String strato, int x, int z, long versione, double distanza) {
    String chiave() {
      // For example, Nether region 3,-2 with an empty layer gives the key "DIM-1||3_-2".
      return dimensione + "|" + strato + "|" + x + "_" + z;
    }
  }

  static void ricevuto(String cartella, String indirizzo, String gettone, int idMondo) {
    // A second announcement that arrives while a download is running is ignored.
    if (!IN_CORSO.compareAndSet(false, true)) {
      return;
    }
    // The position and dimension are read before the thread starts, so the order follows where the
    // player stood when the announcement arrived.
    double[] dove = posizione();
    String dimensioneQui = dimensioneQui();
    Thread t =
        new Thread(
            () -> {
              try {
                scarica(cartella, indirizzo, gettone, idMondo, dove, dimensioneQui);
              } catch (Exception e) {
                LOG.warn("[Chiocciola] mappa di Xaero non scaricata: {}", e.toString());
              } finally {
                // The flag is cleared even after a failure, so a later announcement can start a
                // new download.
                IN_CORSO.set(false);
              }
            },
            "Chiocciola mappa di Xaero");
    // As a daemon, the thread does not keep the game process alive when it exits.
    t.setDaemon(true);
    t.setPriority(Thread.MIN_PRIORITY);
    t.start();
  }

  private static double[] posizione() {
    LocalPlayer p = Minecraft.getInstance().player;
    return p == null ? new double[] {0, 0} : new double[] {p.getX(), p.getZ()};
  }

  /** Il nome della cartella della dimensione attuale come lo scrive Xaero. */
  private static String dimensioneQui() {
    ClientLevel l = Minecraft.getInstance().level;
    if (l == null) {
      // With no level, the dimension is treated like the overworld, whose folder name is "null".
      return "null";
    }
    Identifier k = l.dimension().identifier();
    return switch (k.toString()) {
      case "minecraft:overworld" -> "null";
      case "minecraft:the_nether" -> "DIM-1";
      case "minecraft:the_end" -> "DIM1";
      // For example, "mymod:deep/caves" becomes "mymod$deep%caves".
      default -> k.getNamespace() + "$" + k.getPath().replace('/', '%');
    };
  }

  private static void scarica(
      String cartella, String indirizzo, String gettone, int idMondo, double[] dove,
      String dimensioneQui) throws IOException, InterruptedException {
    Path radice = radice(cartella);
    Properties stato = leggiStato(radice);

    HttpResponse<String> r =
        HTTP.send(
            HttpRequest.newBuilder(URI.create(indirizzo + "/xaero/elenco?t=" + gettone))
                .timeout(Duration.ofSeconds(30))
                .GET()
                .build(),
            HttpResponse.BodyHandlers.ofString());
    // Any answer other than 200 ends the download without touching the state, so everything is
    // asked for again next time.
    if (r.statusCode() != 200) {
      LOG.info("[Chiocciola] mappa di Xaero: il server risponde {}", r.statusCode());
      return;
    }
    JsonObject elenco = JsonParser.parseString(r.body()).getAsJsonObject();
    // This id names the mw$ subfolder that every region file is placed in.
    int id = elenco.get("id").getAsInt();

    List<Voce> daFare = new ArrayList<>();
    for (JsonElement de : elenco.getAsJsonArray("dimensioni")) {
      JsonObject d = de.getAsJsonObject();
      String dim = d.get("cartella").getAsString();
      for (JsonElement se : d.getAsJsonArray("strati")) {
        String strato = se.getAsJsonObject().get("c").getAsString();
        // The regions are read from the dimension object, so each region of a dimension is queued
        // once for every layer.
        for (JsonElement re : d.getAsJsonArray("regioni")) {
          JsonArray regione = re.getAsJsonArray();
          int x = regione.get(0).getAsInt();
          int z = regione.get(1).getAsInt();
          long v = regione.get(2).getAsLong();
          // Prima le region vicine, poi le altre dimensioni, poi gli strati.
          double cx = x * 512 + 256;
          double cz = z * 512 + 256;
          // Nether coordinates are multiplied by 8 only when the player is outside the Nether,
          // which puts them on the same scale as the player's position.
          double scala = dim.equals("DIM-1") && !dimensioneQui.equals("DIM-1") ? 8 : 1;
          // The large penalties keep every region of the current dimension first and the layered
          // regions last; for example, a region 1,000 blocks away in another dimension sorts at
          // 10,001,000.
          double dist =
              Math.hypot(cx * scala - dove[0], cz * scala - dove[1])
                  + (dim.equals(dimensioneQui) ? 0 : 10_000_000)
                  + (strato.isEmpty() ? 0 : 5_000_000);
          Voce voce = new Voce(dim, strato, x, z, v, dist);
          // A region with no saved version gets null from getProperty, which never equals the
          // version, so it is downloaded.
          if (!String.valueOf(v).equals(stato.getProperty(voce.chiave()))) {
            daFare.add(voce);
          }
        }
      }
    }
    // When nothing has changed, the method returns without rewriting the state.
    if (daFare.isEmpty()) {
      return;
    }
    daFare.sort(Comparator.comparingDouble(Voce::distanza));
    LOG.info("[Chiocciola] mappa di Xaero: {} region da scaricare da {}", daFare.size(), indirizzo);

    Path arrivo = radice.resolve("in-arrivo");
    int fatte = 0;
    long ultimoSalvataggio = System.currentTimeMillis();
    boolean avvisato = false;
    for (Voce v : daFare) {
      String percorso =
          indirizzo
              + "/xaero/r?t="
              + gettone
              + "&d="
              + URLEncoder.encode(v.dimensione(), StandardCharsets.UTF_8)
              + "&l="
              + URLEncoder.encode(v.strato(), StandardCharsets.UTF_8)
              + "&x="
              + v.x()
              + "&z="
              + v.z();
      HttpResponse<byte[]> rr;
      try {
        rr =
            HTTP.send(
                HttpRequest.newBuilder(URI.create(percorso))
                    .timeout(Duration.ofMinutes(3))
                    .GET()
                    .build(),
                HttpResponse.BodyHandlers.ofByteArray());
      } catch (IOException e) {
        // After a network error the loop stops, but the final save below still keeps the regions
        // already done.
        LOG.info("[Chiocciola] mappa di Xaero interrotta ({}): si riprende la prossima volta", e.toString());
        break;
      }
      // A 403 ends the loop; the regions not yet done are not recorded, so they are asked for
      // again at the next announcement.
      if (rr.statusCode() == 403) {
        break;
      }
      if (rr.statusCode() == 200) {
        Path f =
            arrivo
                .resolve(v.dimensione())
                .resolve("mw$" + id)
                .resolve(v.strato())
                .resolve(v.x() + "_" + v.z() + ".zip");
        // Nomi di cartella che porterebbero fuori da «in-arrivo» non si scrivono.
        if (!f.normalize().startsWith(arrivo.normalize())) {
          // A dimension or layer name containing ".." could point outside in-arrivo; such a region
          // is skipped and not recorded.
          continue;
        }
        Files.createDirectories(f.getParent());
        // The zip is first written under a .temp name, so installa, which only takes .zip files,
        // never picks up a partial file.
        Path temp = f.resolveSibling(f.getFileName() + ".temp");
        Files.write(temp, rr.body());
        Files.move(temp, f, StandardCopyOption.REPLACE_EXISTING);
      }
      // Any other status, such as 500, is neither recorded nor counted, so that region is retried
      // next time.
      if (rr.statusCode() == 200 || rr.statusCode() == 404) {
        // Anche una 404 conta come fatta: non si richiede finché la versione non cambia.
        stato.setProperty(v.chiave(), String.valueOf(v.versione()));
        fatte++;
      }
      // Saving roughly every 15 seconds means a crash loses at most that much progress.
      if (System.currentTimeMillis() - ultimoSalvataggio > 15_000) {
        scriviStato(radice, stato);
        ultimoSalvataggio = System.currentTimeMillis();
      }
      // With fewer than 25 regions to fetch, the first notice comes once all are done; for
      // example, with 10 regions it comes after the tenth, followed by the final message.
      if (!avvisato && fatte >= Math.min(25, daFare.size())) {
        avvisato = true;
        avvisa(
            "Mappa di Xaero: arriva la mappa di tutto il server. Le prime region sono pronte: le"
                + " vedi la prossima volta che entri nel server.");
      }
    }
    scriviStato(radice, stato);
    if (fatte > 0) {
      avvisa(
          "Mappa di Xaero: " + fatte + " region scaricate. Esci e rientra nel server per vederle tutte.");
    }
  }

  private static void avvisa(String testo) {
    Minecraft mc = Minecraft.getInstance();
    // Il messaggio si manda sul thread del gioco.
    mc.execute(
        () -> {
          if (mc.player != null) {
            mc.player.sendSystemMessage(
                Component.literal("§7[§eChiocciola§7] §f" + testo));
          }
        });
  }
}

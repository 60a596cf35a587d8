// Controfigura del servizio della mappa del server di gioco: serve su 127.0.0.1 le region di una
// cartella, MAPPA/<dimensione>/<x>_<z>.zip e MAPPA/<dimensione>/<strato>/<x>_<z>.zip.
package esempio;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class ServerMappa implements AutoCloseable {
  private final HttpServer http;
  private final Path mappa;
  private final String gettone;
  private final int idMondo;

  public ServerMappa(Path mappa, String gettone, int idMondo) throws IOException {
    this.mappa = mappa;
    this.gettone = gettone;
    this.idMondo = idMondo;
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.createContext("/xaero/elenco", s -> rispondi(s, false));
    http.createContext("/xaero/r", s -> rispondi(s, true));
    http.start();
  }

  public String indirizzo() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  @Override
  public void close() {
    http.stop(0);
  }

  private void rispondi(HttpExchange s, boolean region) throws IOException {
    Map<String, String> q = new HashMap<>();
    for (String coppia : String.valueOf(s.getRequestURI().getRawQuery()).split("&")) {
      String[] kv = coppia.split("=", 2);
      q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
    }
    byte[] corpo = null;
    int codice = 403;
    if (gettone.equals(q.get("t"))) {
      Path f = mappa.resolve(q.getOrDefault("d", "")).resolve(q.getOrDefault("l", ""))
          .resolve(q.get("x") + "_" + q.get("z") + ".zip");
      corpo = !region ? elenco().getBytes(StandardCharsets.UTF_8)
          : Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
      codice = corpo == null ? 404 : 200;
    }
    s.sendResponseHeaders(codice, corpo == null ? -1 : corpo.length);
    if (corpo != null) {
      s.getResponseBody().write(corpo);
    }
    s.close();
  }

  /** Una voce per cartella di dimensione, coi suoi strati e le region, versione = data del file. */
  private String elenco() throws IOException {
    JsonArray dimensioni = new JsonArray();
    for (Path d : elenca(mappa)) {
      if (!Files.isDirectory(d)) {
        continue;
      }
      JsonArray strati = new JsonArray();
      JsonArray regioni = new JsonArray();
      strati.add(strato(""));
      for (Path f : elenca(d)) {
        String nome = f.getFileName().toString();
        if (Files.isDirectory(f)) {
          strati.add(strato(nome));
        } else if (nome.matches("-?\\d+_-?\\d+\\.zip")) {
          String[] xz = nome.substring(0, nome.length() - 4).split("_");
          JsonArray r = new JsonArray();
          r.add(Integer.parseInt(xz[0]));
          r.add(Integer.parseInt(xz[1]));
          r.add(Files.getLastModifiedTime(f).toMillis());
          regioni.add(r);
        }
      }
      JsonObject dim = new JsonObject();
      dim.addProperty("cartella", d.getFileName().toString());
      dim.add("strati", strati);
      dim.add("regioni", regioni);
      dimensioni.add(dim);
    }
    JsonObject out = new JsonObject();
    out.addProperty("id", idMondo);
    out.add("dimensioni", dimensioni);
    return out.toString();
  }

  private static JsonObject strato(String cartella) {
    JsonObject o = new JsonObject();
    o.addProperty("c", cartella);
    return o;
  }

  private static List<Path> elenca(Path cartella) throws IOException {
    try (Stream<Path> s = Files.list(cartella)) {
      return s.sorted().toList();
    }
  }
}

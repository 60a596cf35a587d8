/*
 * Tests the Xaero world-map download end to end, using the Ospite harness and a local ServerMappa
 * reached over HTTP. An announcement packet makes the mod fetch the region list and download the
 * regions it lacks or that have changed. It stages them under chiocciola/xaero/<server
 * folder>/in-arrivo and records each region's version in stato.properties. The next INIT, on
 * rejoining, moves the staged files into Xaero's own world-map folder and removes old caches. Chat
 * is read from standard output, where the stub player prints system messages.
 */
package it.sybevex.chiocciola.xaero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import esempio.Ospite;
import esempio.ServerMappa;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Properties;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.multiplayer.ServerData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MappaXaeroTest {
  /**
   * The port is dropped from the folder name, so files land under Multiplayer_mc.example.org.
   */
  private static final String SERVER = "mc.example.org:25565";

  @Test
  void siAccendeSoloConXaeroEFabricApi(@TempDir Path gioco) throws Exception {
    Ospite.avvia(gioco, "xaeroworldmap", "fabric-api");
    assertTrue(ClientPlayNetworking.RICEVITORI.containsKey(Collegamento.Annuncio.TIPO.id()));
    // One INIT listener: the one that installs staged regions on rejoining.
    assertEquals(1, ClientPlayConnectionEvents.INIT.ascoltatori.size());
    // avvia clears receivers and listeners every time, so an empty result here shows that
    // registration depends on xaeroworldmap being loaded and not on state left from the first
    // launch.
    Ospite.avvia(gioco, "fabric-api");
    assertTrue(ClientPlayNetworking.RICEVITORI.isEmpty() && ClientPlayConnectionEvents.INIT.ascoltatori.isEmpty());
    // The property set to false keeps the feature off even with both mods loaded; finally clears
    // it so other tests in the same JVM are not affected.
    System.setProperty("chiocciola.xaero", "false");
    try {
      Ospite.avvia(gioco, "xaeroworldmap", "fabric-api");
      assertTrue(ClientPlayNetworking.RICEVITORI.isEmpty() && ClientPlayConnectionEvents.INIT.ascoltatori.isEmpty());
    } finally {
      System.clearProperty("chiocciola.xaero");
    }
  }

  @Test
  void scaricaEInstallaLaMappa(@TempDir Path t) throws Exception {
    Path mappa = t.resolve("mappa");
    Path gioco = t.resolve("gioco");
    // Three regions: 0_0 in folder null, its copy in the caves layer, and x=1, z=-1 in DIM-1.
    scrivi(mappa.resolve("null/0_0.zip"), "a");
    scrivi(mappa.resolve("null/caves/0_0.zip"), "c");
    scrivi(mappa.resolve("DIM-1/1_-1.zip"), "n");
    // mw$7 follows from world id 7, which is given to ServerMappa and sent in the announcement;
    // the old cache files written here must be gone after installing.
    Path mw = gioco.resolve("xaero/world-map/Multiplayer_mc.example.org/null/mw$7");
    scrivi(mw.resolve("cache_1/0_0.xwmc"), "vecchia");
    scrivi(mw.resolve("cache/x"), "vecchia");
    Ospite.avvia(gioco, "xaeroworldmap", "fabric-api");
    try (ServerMappa server = new ServerMappa(mappa, "g", 7)) {
      Ospite.entra(SERVER, List.of());
      String chat = annuncia(server, "g");
      // One announcement yields both a notice that the first regions are ready and the final count
      // of 3.
      assertTrue(chat.contains("Le prime region sono pronte") && chat.contains("3 region scaricate"), chat);
    }
    Path radice = gioco.resolve("chiocciola/xaero/Multiplayer_mc.example.org");
    // The world folder goes between dimension and layer: null/caves/0_0.zip on the server becomes
    // in-arrivo/null/mw$7/caves/0_0.zip.
    assertEquals("c", Files.readString(radice.resolve("in-arrivo/null/mw$7/caves/0_0.zip")));
    assertTrue(Files.exists(radice.resolve("in-arrivo/DIM-1/mw$7/1_-1.zip")));
    long versione = Files.getLastModifiedTime(mappa.resolve("null/0_0.zip")).toMillis();
    // The server's list carries a timestamp only for region files lying directly in a dimension
    // folder, so the caves copy of 0_0 is recorded with the timestamp of null/0_0.zip.
    assertEquals(String.valueOf(versione), stato(radice).get("null|caves|0_0"));

    Ospite.entra(SERVER, List.of()); // si rientra: INIT
    assertEquals("a", Files.readString(mw.resolve("0_0.zip")));
    assertTrue(Files.exists(mw.resolve("caves/0_0.zip")));
    // ../../DIM-1 climbs from null/mw$7 to the server folder, so each dimension gets its own mw$7.
    assertTrue(Files.exists(mw.resolve("../../DIM-1/mw$7/1_-1.zip")));
    assertFalse(Files.exists(mw.resolve("cache_1/0_0.xwmc")) || Files.exists(mw.resolve("cache")));
    // Once installed, the staging folder is removed.
    assertFalse(Files.exists(radice.resolve("in-arrivo")));
  }

  @Test
  void soloQuelloCheCambia(@TempDir Path t) throws Exception {
    Path mappa = t.resolve("mappa");
    Path gioco = t.resolve("gioco");
    scrivi(mappa.resolve("null/0_0.zip"), "a");
    scrivi(mappa.resolve("null/1_1.zip"), "b");
    scrivi(mappa.resolve("null/caves/0_0.zip"), "c");
    Path arrivo = gioco.resolve("chiocciola/xaero/Multiplayer_mc.example.org/in-arrivo/null/mw$7");
    Ospite.avvia(gioco, "xaeroworldmap", "fabric-api");
    try (ServerMappa server = new ServerMappa(mappa, "g", 7)) {
      Ospite.entra(SERVER, List.of());
      // Col gettone sbagliato il server risponde 403 e non si scrive nulla.
      assertEquals("", annuncia(server, "sbagliato"));
      // A refused request does not even create the chiocciola folder.
      assertFalse(Files.exists(gioco.resolve("chiocciola")));
      // caves/1_1 manca (404) ma conta come fatta.
      assertTrue(annuncia(server, "g").contains("4 region scaricate"));
      assertFalse(Files.exists(arrivo.resolve("caves/1_1.zip")));
      // ../../.. climbs from in-arrivo/null/mw$7 back to the server folder that holds
      // stato.properties.
      assertTrue(stato(arrivo.resolve("../../..")).containsKey("null|caves|1_1"));
      // Nothing has changed, so nothing is downloaded and nothing reaches the chat.
      assertEquals("", annuncia(server, "g"));
      scrivi(mappa.resolve("null/1_1.zip"), "nuova");
      // The timestamp is moved a minute ahead so it surely differs from the recorded version.
      Files.setLastModifiedTime(mappa.resolve("null/1_1.zip"), FileTime.fromMillis(System.currentTimeMillis() + 60_000));
      // 2 because both 1_1 in the base layer and 1_1 in caves take the new base timestamp.
      assertTrue(annuncia(server, "g").contains("2 region scaricate"));
      assertEquals("nuova", Files.readString(arrivo.resolve("1_1.zip")));
    }
  }

  @Test
  void nomeDellaCartellaDelServer() {
    // Cases: a port after a host is dropped, and so are trailing dots; a bracketed IPv6 loses its
    // brackets and port, and its colons become dots ([::1]:25565 gives ..1); a bare IPv6 keeps
    // every part, with colons turned into dots; a null address becomes Empty Address; a realm, or
    // no server at all, gives null.
    assertEquals("Multiplayer_mc.example.org", Collegamento.cartellaServer(new ServerData(SERVER, false)));
    assertEquals("Multiplayer_mc.example.org", Collegamento.cartellaServer(new ServerData("mc.example.org..", false)));
    assertEquals("Multiplayer_..1", Collegamento.cartellaServer(new ServerData("[::1]:25565", false)));
    assertEquals("Multiplayer_2001.db8..1", Collegamento.cartellaServer(new ServerData("2001:db8::1", false)));
    assertEquals("Multiplayer_Empty Address", Collegamento.cartellaServer(new ServerData(null, false)));
    assertNull(Collegamento.cartellaServer(new ServerData(SERVER, true)));
    assertNull(Collegamento.cartellaServer(null));
  }

  private static void scrivi(Path f, String testo) throws Exception {
    Files.createDirectories(f.getParent());
    Files.writeString(f, testo);
  }

  private static Properties stato(Path radice) throws Exception {
    Properties p = new Properties();
    // Files.readString decodes UTF-8 and the reader passes the text unchanged, unlike
    // Properties.load on a stream, which assumes ISO-8859-1.
    p.load(new StringReader(Files.readString(radice.resolve("stato.properties"))));
    return p;
  }

  /** L'annuncio del server; torna quello che è arrivato in chat. */
  private static String annuncia(ServerMappa server, String gettone) throws Exception {
    // Ospite.annuncia joins the download thread, so everything printed is in the buffer once it
    // returns; finally restores standard output even when annuncia throws.
    PrintStream prima = System.out;
    ByteArrayOutputStream chat = new ByteArrayOutputStream();
    System.setOut(new PrintStream(chat, true, "UTF-8"));
    try {
      Ospite.annuncia(server.indirizzo(), gettone, 7);
    } finally {
      System.setOut(prima);
    }
    return chat.toString("UTF-8");
  }
}

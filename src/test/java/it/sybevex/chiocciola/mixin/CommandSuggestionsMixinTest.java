/*
 * Runs the chat-suggestion mixin through the Ospite harness. Each scrivi call builds a new Chat
 * over one typed line, with the cursor at its end, and runs the mixin's updateCommandInfo
 * injections. It then reads back what showSuggestions received; null means showSuggestions was
 * never called. avvia must run once before any test, because it records the mixin class that
 * scrivi reads and writes fields through. entra sets the tags and names the server offers.
 */
package it.sybevex.chiocciola.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import esempio.Ospite;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandSuggestionsMixinTest {
  private static final List<String> VOCI = List.of("@squadra.rossi", "@squadra.blu", "@Mario", "Mario", "@admin");

  @BeforeAll
  static void avvia(@TempDir Path gioco) throws Exception {
    Ospite.avvia(gioco, "xaeroworldmap", "fabric-api");
  }

  @Test
  void laChatProponeITag() throws Exception {
    Ospite.entra("mc.example.org", VOCI);
    // @giocatore. is offered because the list holds both the tag @Mario and the plain name Mario;
    // @Mario itself waits for a letter after the chiocciola.
    assertEquals(List.of("@squadra.", "@giocatore.", "@admin"), Ospite.scrivi("ciao @", false).mostrati);
    assertEquals(List.of("@Mario"), Ospite.scrivi("ciao @giocatore.ma", false).mostrati);
    // Comandi, parole senza chiocciola e parole già complete non hanno nulla.
    assertNull(Ospite.scrivi("/msg @", false).mostrati);
    assertNull(Ospite.scrivi("ciao @admin mario", false).mostrati);
    assertNull(Ospite.scrivi("ciao @admin", false).mostrati);
  }

  @Test
  void listaTenutaAperta() throws Exception {
    Ospite.entra("mc.example.org", List.of("@squadra.rossi", "@squadra.blu", "@tutti."));
    // Senza punto in fondo la lista resta com'è; col punto si ricalcola.
    Ospite.Chat chat = Ospite.scrivi("ciao @squadra.r", true);
    assertNull(chat.mostrati);
    assertTrue(chat.listaAperta());
    assertEquals(List.of("@squadra.rossi", "@squadra.blu"), Ospite.scrivi("ciao @squadra.", true).mostrati);
    // Una sola proposta uguale alla parola chiude la lista.
    assertFalse(Ospite.scrivi("ciao @tutti.", true).listaAperta());
  }
}

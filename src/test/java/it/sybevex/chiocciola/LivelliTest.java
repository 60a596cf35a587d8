package it.sybevex.chiocciola;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

class LivelliTest {
  private static final List<String> VOCI =
      List.of("@squadra.rossi", "@squadra.blu", "@Mario", "mario", "@Luigi", "@admin", "@admin");

  @Test
  void categorieGiocatoriETagSoli() {
    // Senza lettere dopo la chiocciola: categorie, @giocatore. e tag soli, ma nessun giocatore.
    assertEquals(List.of("@squadra.", "@giocatore.", "@Luigi", "@admin"), Livelli.proposte("@", VOCI));
    // @giocatore. solo se un tag è anche il nome di qualcuno.
    assertEquals(List.of("@Mario"), Livelli.proposte("@", List.of("@Mario")));
    // Dopo una lettera i giocatori, senza badare alle maiuscole; senza ripetere.
    assertEquals(List.of("@Mario"), Livelli.proposte("@MA", VOCI));
    assertEquals(List.of("@admin"), Livelli.proposte("@a", VOCI));
  }

  @Test
  void dopoIlPunto() {
    assertEquals(List.of("@squadra.rossi", "@squadra.blu"), Livelli.proposte("@squadra.", VOCI));
    assertEquals(List.of("@squadra.rossi"), Livelli.proposte("@SQUADRA.r", VOCI));
    assertEquals(List.of("@Mario"), Livelli.proposte("@giocatore.m", VOCI));
    assertEquals(List.of(), Livelli.proposte("@giocatore.l", VOCI));
  }
}

package it.sybevex.chiocciola;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * La parte pura dei {@code @giocatore.}: decide che proposte di completamento dare, data la parola
 * già scritta e le voci che il server dichiara. Niente Minecraft qui dentro.
 *
 * <p>Le voci che cominciano con la chiocciola sono tag; le altre sono nomi di giocatori. Un tag col
 * punto appartiene a una categoria (la parte fino al punto compreso); un tag senza punto che
 * corrisponde a un nome è un giocatore, gli altri tag senza punto restano da soli.
 */
public final class Livelli {
  /** Il prefisso dei giocatori: dopo si scrive il nome del giocatore. */
  public static final String GIOCATORE = "@giocatore.";

  private Livelli() {}

  /**
   * @param parola la parola sotto il cursore, con la chiocciola
   * @param voci le voci che il server dichiara
   * @return le proposte, in ordine
   */
  public static List<String> proposte(String parola, Collection<String> voci) {
    String p = parola.toLowerCase(Locale.ROOT);
    Set<String> nomi = new HashSet<>();
    List<String> tag = new ArrayList<>();
    for (String v : voci) {
      if (v.startsWith("@")) {
        tag.add(v);
      } else {
        nomi.add(v.toLowerCase(Locale.ROOT));
      }
    }
    List<String> persone = new ArrayList<>();
    Set<String> categorie = new LinkedHashSet<>();
    List<String> soli = new ArrayList<>();
    for (String t : tag) {
      int punto = t.indexOf('.');
      if (punto > 1) {
        categorie.add(t.substring(0, punto + 1));
      } else if (punto < 0 && nomi.contains(t.substring(1).toLowerCase(Locale.ROOT))) {
        persone.add(t);
      } else if (punto < 0) {
        soli.add(t);
      }
    }
    List<String> out = new ArrayList<>();
    int punto = p.indexOf('.');
    if (punto < 0) {
      // Chiocciola appena messa o a metà di un nome: si propone tutto quello che parte così.
      for (String c : categorie) {
        aggiungi(out, c, p);
      }
      if (!persone.isEmpty()) {
        aggiungi(out, GIOCATORE, p);
      }
      for (String s : soli) {
        aggiungi(out, s, p);
      }
      if (p.length() > 1) {
        // I giocatori si propongono solo dopo almeno una lettera oltre la chiocciola.
        for (String g : persone) {
          aggiungi(out, g, p);
        }
      }
      return out;
    }
    String categoria = p.substring(0, punto + 1);
    if (categoria.equals(GIOCATORE)) {
      // Si cerca un giocatore: il prefisso «@giocatore.» si sostituisce con la sola chiocciola,
      // così si confronta col tag del giocatore.
      String resto = "@" + p.substring(punto + 1);
      for (String g : persone) {
        aggiungi(out, g, resto);
      }
      return out;
    }
    for (String t : tag) {
      if (t.toLowerCase(Locale.ROOT).startsWith(categoria)) {
        aggiungi(out, t, p);
      }
    }
    return out;
  }

  private static void aggiungi(List<String> out, String voce, String prefisso) {
    if (voce.toLowerCase(Locale.ROOT).startsWith(prefisso) && !out.contains(voce)) {
      out.add(voce);
    }
  }
}

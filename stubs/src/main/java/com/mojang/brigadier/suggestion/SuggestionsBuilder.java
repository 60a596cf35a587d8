// Controfigura di Brigadier: raccoglie i suggerimenti per la parola sotto il cursore.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
  private final List<String> voci = new ArrayList<>();

  public SuggestionsBuilder(String input, int start) {}

  public SuggestionsBuilder suggest(String testo) {
    voci.add(testo);
    return this;
  }

  public CompletableFuture<Suggestions> buildFuture() {
    return CompletableFuture.completedFuture(new Suggestions(List.copyOf(voci)));
  }
}

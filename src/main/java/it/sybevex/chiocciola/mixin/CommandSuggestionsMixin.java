package it.sybevex.chiocciola.mixin;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import it.sybevex.chiocciola.Livelli;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Aggiunge ai suggerimenti della chat i tag {@code @}: si leggono i tag che il server dichiara e li
 * si mette nella lista normale dei suggerimenti.
 */
@Mixin(CommandSuggestions.class)
public abstract class CommandSuggestionsMixin {
  @Shadow @Final private Minecraft minecraft;
  @Shadow @Final private EditBox input;
  @Shadow @Final private boolean commandsOnly;
  @Shadow private CompletableFuture<Suggestions> pendingSuggestions;
  @Shadow private CommandSuggestions.SuggestionsList suggestions;
  @Shadow private boolean keepSuggestions;

  @Shadow
  public abstract void showSuggestions(boolean tabCompletionRequested);

  @Inject(method = "updateCommandInfo", at = @At("TAIL"))
  private void chiocciola$livelli(CallbackInfo ci) {
    if (commandsOnly || minecraft.player == null) {
      return;
    }
    String testo = input.getValue();
    if (testo.startsWith("/")) {
      return; // i comandi si lasciano ai loro suggerimenti
    }
    int cursore = Math.min(input.getCursorPosition(), testo.length());
    String prima = testo.substring(0, cursore);
    int inizio = inizioParola(prima);
    String parola = prima.substring(inizio);
    if (!parola.startsWith("@")) {
      return;
    }
    // Con la lista già tenuta aperta si ricalcola solo quando la parola finisce col punto.
    if (keepSuggestions && !parola.endsWith(".")) {
      return;
    }
    List<String> proposte =
        Livelli.proposte(
            parola, minecraft.player.connection.getSuggestionsProvider().getCustomTabSuggestions());
    if (proposte.isEmpty() || (proposte.size() == 1 && proposte.get(0).equalsIgnoreCase(parola))) {
      // Niente da proporre oltre la parola già scritta: se la lista era tenuta aperta, si chiude.
      if (keepSuggestions) {
        this.suggestions = null;
      }
      return;
    }
    SuggestionsBuilder b = new SuggestionsBuilder(prima, inizio);
    for (String p : proposte) {
      b.suggest(p);
    }
    this.pendingSuggestions = b.buildFuture();
    this.suggestions = null;
    showSuggestions(false);
  }

  /** Dove comincia l'ultima parola di {@code testo}. */
  private static int inizioParola(String testo) {
    int i = testo.length();
    while (i > 0 && !Character.isWhitespace(testo.charAt(i - 1))) {
      i--;
    }
    return i;
  }
}

// Controfigura di Minecraft: la classe dei suggerimenti della chat in cui entra il mixin.
package net.minecraft.client.gui.components;

public class CommandSuggestions {
  /** La lista dei suggerimenti aperta sotto la chat. */
  public class SuggestionsList {}
}

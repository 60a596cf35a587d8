// Controfigura di Minecraft: la riga della chat, col cursore in fondo.
package net.minecraft.client.gui.components;

public class EditBox {
  private final String valore;

  public EditBox(String valore) {
    this.valore = valore;
  }

  public String getValue() {
    return valore;
  }

  public int getCursorPosition() {
    return valore.length();
  }
}

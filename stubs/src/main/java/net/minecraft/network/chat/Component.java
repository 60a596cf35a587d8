// Controfigura di Minecraft: un testo della chat; i codici di colore «§x» si tolgono per stamparlo.
package net.minecraft.network.chat;

public record Component(String testo) {
  public static Component literal(String testo) {
    return new Component(testo);
  }

  public String getString() {
    return testo.replaceAll("§.", "");
  }
}

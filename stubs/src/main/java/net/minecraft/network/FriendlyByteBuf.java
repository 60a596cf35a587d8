// Controfigura di Minecraft: un buffer di byte veri, che si scrive in coda e si legge dall'inizio.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FriendlyByteBuf {
  private byte[] dati;
  private int scritti;
  private int letti;

  public FriendlyByteBuf(byte[] dati) {
    this.dati = dati.clone();
    this.scritti = dati.length;
  }

  public FriendlyByteBuf() {
    this(new byte[0]);
  }

  public byte[] array() {
    return Arrays.copyOf(dati, scritti);
  }

  public void writeInt(int v) {
    scrivi(new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v});
  }

  public int readInt() {
    byte[] b = leggi(4);
    return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
  }

  /** Prima la lunghezza in byte, poi il testo in UTF-8. */
  public void writeUtf(String s) {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    // The length is a four-byte big-endian int here; Minecraft's FriendlyByteBuf writes it as a
    // VarInt and limits strings to 32767 characters.
    writeInt(b.length);
    scrivi(b);
  }

  public String readUtf() {
    return new String(leggi(readInt()), StandardCharsets.UTF_8);
  }

  private void scrivi(byte[] b) {
    if (scritti + b.length > dati.length) {
      dati = Arrays.copyOf(dati, Math.max(2 * dati.length, scritti + b.length));
    }
    System.arraycopy(b, 0, dati, scritti, b.length);
    scritti += b.length;
  }

  private byte[] leggi(int n) {
    if (n < 0 || letti + n > scritti) {
      throw new IndexOutOfBoundsException("mancano byte: " + n + " chiesti, " + (scritti - letti) + " rimasti");
    }
    letti += n;
    return Arrays.copyOfRange(dati, letti - n, letti);
  }
}

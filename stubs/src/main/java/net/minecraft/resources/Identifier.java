// Controfigura di Minecraft: un nome «spazio:percorso».
package net.minecraft.resources;

public record Identifier(String getNamespace, String getPath) {
  public static Identifier fromNamespaceAndPath(String spazio, String percorso) {
    // Unlike Minecraft, which throws on invalid namespace or path characters, this stub accepts
    // any strings unchecked.
    return new Identifier(spazio, percorso);
  }

  @Override
  public String toString() {
    return getNamespace + ":" + getPath;
  }
}

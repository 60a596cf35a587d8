// Controfigura di Minecraft: la chiave di una risorsa, qui la dimensione di un mondo.
package net.minecraft.resources;

public record ResourceKey(Identifier identifier) {}

// Controfigura di Minecraft: il mondo del client, di cui la mod legge solo la dimensione.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;

public record ClientLevel(ResourceKey dimension) {}

// Controfigura di Brigadier: i suggerimenti pronti.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> getList) {}

// Controfigura di Brigadier: i suggerimenti pronti, col testo che sostituiscono da «inizio».
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(int inizio, List<String> getList) {}

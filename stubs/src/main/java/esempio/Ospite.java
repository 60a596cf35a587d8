// L'esempio: fa la parte del gioco e di Fabric, e niente di più. Carica la mod come fa Fabric,
// entra in un server, ne riceve l'annuncio della mappa, scrive in chat le righe dell'entrata
// standard, esce e rientra. Argomenti: CARTELLA_GIOCO INDIRIZZO_SERVER CARTELLA_MAPPA [VOCE...]
package esempio;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import it.sybevex.chiocciola.mixin.CommandSuggestionsMixin;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import com.mojang.brigadier.suggestion.Suggestions;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ClientSuggestionProvider;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class Ospite {
  private static final String GETTONE = "gettone-dell-esempio";
  private static final int ID_MONDO = 7;

  /** La classe del mixin per CommandSuggestions, come la nomina chiocciola.mixins.json. */
  private static Class<?> mixin;

  private Ospite() {}

  public static void main(String[] args) throws Exception {
    Path gioco = Path.of(args[0]);
    List<String> voci = Arrays.asList(args).subList(3, args.length);
    avvia(gioco, "xaeroworldmap", "fabric-api");
    try (ServerMappa mappa = new ServerMappa(Path.of(args[2]), GETTONE, ID_MONDO)) {
      entra(args[1], voci);
      annuncia(mappa.indirizzo(), GETTONE, ID_MONDO);
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      for (String riga; (riga = in.readLine()) != null; ) {
        System.out.println("chat> " + riga);
        List<String> mostrati = scrivi(riga, false).mostrati;
        System.out.println(mostrati == null ? "  (nessun suggerimento)" : "  " + String.join("\n  ", mostrati));
      }
      entra(args[1], voci); // uscito e rientrato
    }
    Path xaero = gioco.resolve("xaero").resolve("world-map");
    if (Files.isDirectory(xaero)) {
      try (Stream<Path> s = Files.walk(xaero)) {
        s.filter(Files::isRegularFile).sorted().forEach(f -> System.out.println(gioco.relativize(f)));
      }
    }
  }

  /** Il gioco parte: le mod caricate e i punti d'ingresso client che fabric.mod.json nomina. */
  public static void avvia(Path gioco, String... mod) throws Exception {
    FabricLoader.getInstance().cartellaGioco = gioco;
    FabricLoader.getInstance().modCaricate.clear();
    FabricLoader.getInstance().modCaricate.addAll(List.of(mod));
    PayloadTypeRegistry.clientboundPlay().codec.clear();
    ClientPlayNetworking.RICEVITORI.clear();
    ClientPlayConnectionEvents.INIT.ascoltatori.clear();
    JsonObject modJson = risorsa("fabric.mod.json");
    // Fabric would weave the mixin into CommandSuggestions; nothing is woven here, so the class is
    // only remembered when Chat extends it, and scrivi calls its injected methods by reflection.
    for (JsonElement m : modJson.getAsJsonArray("mixins")) {
      JsonObject config = risorsa(m.getAsString());
      for (JsonElement c : config.getAsJsonArray("client")) {
        Class<?> classe = Class.forName(config.get("package").getAsString() + "." + c.getAsString());
        if (classe.isAssignableFrom(Chat.class)) {
          mixin = classe;
        }
      }
    }
    // Fabric Loader also accepts an entrypoint written as an object with an adapter; here each
    // entry must be a plain class name, built with its no-argument constructor.
    for (JsonElement e : modJson.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
      Class<?> classe = Class.forName(e.getAsString());
      ((ClientModInitializer) classe.getDeclaredConstructor().newInstance()).onInitializeClient();
    }
  }

  private static JsonObject risorsa(String nome) throws IOException {
    try (var in = Ospite.class.getClassLoader().getResourceAsStream(nome)) {
      return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }
  }

  /** Entra (o rientra) nel server: il giocatore a 0,0 nel mondo normale, poi l'evento INIT. */
  public static void entra(String indirizzo, List<String> voci) {
    Minecraft mc = Minecraft.getInstance();
    ClientPacketListener connessione = new ClientPacketListener(new ClientSuggestionProvider(voci));
    mc.server = new ServerData(indirizzo, false);
    mc.level = new ClientLevel(new ResourceKey(Identifier.fromNamespaceAndPath("minecraft", "overworld")));
    mc.player = new LocalPlayer(connessione, 0, 0);
    // In the game Fabric API fires INIT on its own when the client joins; here it fires only when
    // entra calls it, after player, level and server are set.
    ClientPlayConnectionEvents.INIT.lancia(connessione, mc);
  }

  /** Il server annuncia la mappa; si aspetta che lo scaricamento finisca. */
  public static void annuncia(String indirizzo, String gettone, int idMondo) throws InterruptedException {
    FriendlyByteBuf buf = new FriendlyByteBuf();
    buf.writeUtf(indirizzo);
    buf.writeUtf(gettone);
    buf.writeInt(idMondo);
    ClientPlayNetworking.ricevi(Identifier.fromNamespaceAndPath("gamebaiters", "xaero_mappa"), buf.array());
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t.getName().equals("Chiocciola mappa di Xaero")) {
        t.join();
      }
    }
  }

  /** Scrive una riga nella chat: il metodo del mixin si chiama come farebbe la coda di updateCommandInfo. */
  public static Chat scrivi(String riga, boolean listaTenuta) throws ReflectiveOperationException {
    Chat chat = new Chat();
    campo("minecraft").set(chat, Minecraft.getInstance());
    campo("input").set(chat, new EditBox(riga));
    campo("commandsOnly").set(chat, false);
    campo("keepSuggestions").set(chat, listaTenuta);
    campo("suggestions").set(chat, listaTenuta ? new CommandSuggestions().new SuggestionsList() : null);
    for (Method m : mixin.getDeclaredMethods()) {
      Inject inject = m.getAnnotation(Inject.class);
      if (inject != null && Arrays.asList(inject.method()).contains("updateCommandInfo")) {
        m.setAccessible(true);
        m.invoke(chat, new CallbackInfo(m.getName(), false));
      }
    }
    return chat;
  }

  private static Field campo(String nome) throws NoSuchFieldException {
    Field f = mixin.getDeclaredField(nome);
    f.setAccessible(true);
    return f;
  }

  /** CommandSuggestions col mixin dentro; showSuggestions mostra i suggerimenti in attesa. */
  public static final class Chat extends CommandSuggestionsMixin {
    public List<String> mostrati;

    @Override
    public void showSuggestions(boolean tabCompletionRequested) {
      try {
        @SuppressWarnings("unchecked")
        var attesa = (CompletableFuture<Suggestions>) campo("pendingSuggestions").get(this);
        mostrati = attesa.join().getList();
        campo("suggestions").set(this, new CommandSuggestions().new SuggestionsList());
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }

    public boolean listaAperta() throws ReflectiveOperationException {
      return campo("suggestions").get(this) != null;
    }
  }
}

/*
 * Tests play the plugin through Server console lines and check the printed "[NAME] text" messages,
 * the inv slot dumps and the YAML files under plugins/InventoryLink/playerdata. Each test calls
 * start first, then run and file use what it set up; all output goes into one buffer, which run
 * clears for each batch.
 */
package dev.quavimex.inventorylink;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Server;

/** Each test starts the stand-in server on the plugin as built, in a fresh server folder, and plays it from the console. */
class InventoryLinkTest {
    /**
     * Afterwards Alice and Bob are linked and Bob holds a copy of Alice: contents 0=DIAMOND x3,
     * armor 0=IRON_HELMET x1, ender 2=GOLD_INGOT x5. His STONE is gone, because accepting
     * overwrites the accepting player rather than merging.
     */
    private static final String[] LINK = {"join Alice", "join Bob", "pickup Alice DIAMOND 3", "click Alice armor:0 IRON_HELMET 1",
        "click Alice ender:2 GOLD_INGOT 5", "pickup Bob STONE 1", "cmd Alice link Bob", "cmd Bob link accept Alice"};
    /**
     * What inv prints for Bob when all four parts are empty: no slot is filled, so each label is
     * followed by nothing.
     */
    private static final String EMPTY_BOB = "Bob contents: \nBob armor: \nBob extra: \nBob ender: \n";

    @TempDir
    Path folder;
    private Server server;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Settings, if given, are written as the whole config.yml before the plugin reads it. */
    private void start(String... settings) throws Exception {
        // The file is written before the Server constructor, which enables the plugin; with no
        // settings the plugin's default config.yml lands in the folder, as the first test checks.
        if (settings.length > 0) writeConfig(settings);
        // target/classes must hold the compiled plugin and its plugin.yml; the autoflushing stream
        // puts every println into out before run reads it.
        server = new Server(folder.toFile(), new File("target/classes"), new PrintStream(out, true, UTF_8));
    }

    private void writeConfig(String... settings) throws IOException {
        Files.write(Files.createDirectories(folder.resolve("plugins/InventoryLink")).resolve("config.yml"), List.of(settings));
    }

    /** Runs console lines; returns what they printed. */
    private String run(String... lines) {
        // Clearing first leaves only this batch's output; Server.run also runs the tasks scheduled
        // during each line, so their messages count too.
        out.reset();
        for (String line : lines) server.run(line);
        return out.toString(UTF_8);
    }

    private String file(String path) throws IOException {
        return Files.readString(folder.resolve("plugins/InventoryLink/playerdata/" + path));
    }

    private static void assertSaid(String said, String... expected) {
        // Only contains is checked, so the pieces may come in any order, and one piece may span
        // several lines, as the inv dumps do.
        for (String line : expected) assertTrue(said.contains(line), () -> "no \"" + line + "\" in:\n" + said);
    }

    @Test
    void enableWritesConfigAndWiresBothCommands() throws Exception {
        start();
        assertTrue(Files.exists(folder.resolve("plugins/InventoryLink/config.yml")));
        assertSaid(run("join Alice", "cmd Alice link", "cmd console inventorylink"),
                "[Alice] §eUsage: /link <player|accept|deny> [player]", "[console] §eUsage: /inventorylink reload");
    }

    @Test
    void requestReachesBoth() throws Exception {
        start();
        assertSaid(run("join Alice", "join Bob", "cmd Alice link Bob"), "[Alice] §aLink request sent to Bob.",
                "[Bob] §6----- Inventory Link Request -----", "[Bob] §eAlice wants to link inventories with you.",
                "[Bob] §aType /link accept Alice  or  /link deny Alice");
    }

    @Test
    void acceptCopiesTheRequesterOntoTheAcceptingPlayer() throws Exception {
        start();
        assertSaid(run(LINK), "[Bob] §aYou are now linked with Alice.", "[Alice] §aYou are now linked with Bob.");
        assertSaid(run("inv Bob"), "Bob contents: 0=DIAMOND x3\nBob armor: 0=IRON_HELMET x1\nBob extra: \nBob ender: 2=GOLD_INGOT x5\n");
        assertSaid(file("Alice/link.yml"), "linked: Bob");
        assertSaid(file("Bob/link.yml"), "linked: Alice");
    }

    @Test
    void denyTellsBothAndDropsTheRequest() throws Exception {
        start();
        String said = run("join Alice", "join Bob", "cmd Alice link Bob", "cmd Bob link deny Alice", "cmd Bob link accept Alice");
        assertSaid(said, "[Bob] §eYou denied the link request from Alice.", "[Alice] §eYou denied the link request from Bob.",
                "[Bob] §cThat link request has expired.");
        assertFalse(said.contains("linked with"));
    }

    @Test
    void tabCompletion() throws Exception {
        start();
        // The trailing space leaves an empty last word, so the completer first sees args [""] and
        // offers accept, deny and the online names; after accept it offers only names; at a third
        // word it offers nothing.
        assertSaid(run("join Alice", "join Bob", "tab Alice link ", "tab Alice link accept ", "tab Alice link deny Bob "),
                "Alice tab: accept, deny, Alice, Bob\nAlice tab: Alice, Bob\nAlice tab: \n");
    }

    @Test
    void liveSyncMirrorsPickupClickDragAndDrop() throws Exception {
        // A zero debounce mirrors each change within the same run; compare
        // changeWithinTheDebounceIsNotMirrored.
        start("sync-debounce-ms: 0");
        run(LINK);
        // The pickup fills Bob's first empty slot, 1 here because DIAMOND holds 0.
        assertSaid(run("pickup Bob EMERALD 2", "inv Alice"), "Alice contents: 0=DIAMOND x3, 1=EMERALD x2\n");
        assertSaid(run("click Bob armor:1 IRON_CHESTPLATE 1", "inv Alice"), "Alice armor: 0=IRON_HELMET x1, 1=IRON_CHESTPLATE x1\n");
        assertSaid(run("drag Bob ender:0 DIRT 5", "inv Alice"), "Alice ender: 0=DIRT x5, 2=GOLD_INGOT x5\n");
        assertSaid(run("drop Bob 0", "inv Alice"), "Alice contents: 1=EMERALD x2\n");
    }

    @Test
    void joinRelinksAndCopiesTheOnlinePartner() throws Exception {
        start("sync-debounce-ms: 0");
        run(LINK);
        // The EMERALD comes while Bob is offline, yet he has it after joining: the join copies
        // Alice's current inventory onto him.
        assertSaid(run("quit Bob", "pickup Alice EMERALD 2", "join Bob", "inv Bob"), "Bob contents: 0=DIAMOND x3, 1=EMERALD x2\n");
        assertSaid(run("pickup Bob DIRT 1", "inv Alice"), "Alice contents: 0=DIAMOND x3, 1=EMERALD x2, 2=DIRT x1\n");
    }

    @Test
    void quitEndsTheLinkAndKeepsLinkYml() throws Exception {
        start("sync-debounce-ms: 0");
        run(LINK);
        // Alice gets the not-online refusal, not the already-linked one that requestRefusals shows
        // for a linked player.
        assertSaid(run("quit Bob", "pickup Alice EMERALD 2", "cmd Alice link Bob"), "[Alice] §cPlayer not found or not online.");
        assertFalse(file("Bob/inventory.yml").contains("EMERALD"));
        assertSaid(file("Bob/link.yml"), "linked: Alice");
    }

    @Test
    void deathClearsTheOnlinePartnerAndTheOfflineOneAtTheNextJoin() throws Exception {
        start("sync-debounce-ms: 0");
        run(LINK);
        assertSaid(run("die Alice", "inv Bob"), EMPTY_BOB);
        // This time Bob is offline when Alice dies, so the clear waits in his link.yml until he
        // joins, and his STONE must then be gone.
        run("pickup Bob STONE 1", "quit Bob", "die Alice", "quit Alice");
        assertSaid(file("Bob/link.yml"), "pendingClearOnJoin: true");
        assertSaid(run("join Bob", "inv Bob"), "[Bob] §eYour inventory was cleared due to your partner's recent death.", EMPTY_BOB);
    }

    @Test
    void reloadMakesAChangedSettingCount() throws Exception {
        start();
        run("join Alice", "join Bob");
        // The new file counts only after reload; &a becomes §a and %target% becomes the target's
        // name.
        writeConfig("messages:", "  request-sent: '&aSent to %target%!'");
        assertSaid(run("cmd console inventorylink reload", "cmd Alice link Bob"),
                "[console] §aInventoryLink config reloaded.", "[Alice] §aSent to Bob!");
    }

    @Test
    void disableSavesEveryOnlinePlayer() throws Exception {
        start();
        run("join Alice", "pickup Alice DIAMOND 3");
        server.stop();
        assertSaid(file("Alice/inventory.yml"), "DIAMOND x3");
    }

    @Test
    void snapshotIsPutBackOntoAPlayer() throws Exception {
        start();
        run("join Alice", "pickup Alice DIAMOND 3", "click Alice armor:0 IRON_HELMET 1", "click Alice ender:2 GOLD_INGOT 5",
                "quit Alice", "join Carol");
        // Called directly, it reads what Alice's quit saved and puts it onto Carol, who never held
        // those items.
        new LinkManager((InventoryLinkPlugin) server.plugin).loadInventorySnapshotTo(Bukkit.getPlayerExact("Carol"), "Alice");
        assertSaid(run("inv Carol"), "Carol contents: 0=DIAMOND x3\nCarol armor: 0=IRON_HELMET x1\nCarol extra: \nCarol ender: 2=GOLD_INGOT x5\n");
    }

    @Test
    void requestRefusals() throws Exception {
        start();
        // The console is refused as not a player, Dave never joined, and "alice" in lower case
        // still counts as Alice herself.
        assertSaid(run("cmd console link Bob", "join Alice", "join Bob", "join Carol", "cmd Alice link Dave", "cmd Alice link alice"),
                "[console] §cPlayers only.", "[Alice] §cPlayer not found or not online.", "[Alice] §cYou cannot link with yourself.");
        run("cmd Alice link Bob", "cmd Bob link accept Alice");
        assertSaid(run("cmd Alice link Carol"), "[Alice] §cYou are already inventory-linked and cannot use /link.");
        assertSaid(run("cmd Carol link Alice"), "[Carol] §cThat player is already inventory-linked and cannot accept new links.");
    }

    @Test
    void acceptRefusals() throws Exception {
        start();
        // Carol asked Bob, not Alice, so accepting Alice finds no request; a bare accept gives the
        // usage line, and Dave is not online.
        assertSaid(run("join Alice", "join Bob", "join Carol", "cmd Carol link Bob", "cmd Bob link accept",
                "cmd Bob link accept Dave", "cmd Bob link accept Alice"), "[Bob] §cUsage: /link accept <player>",
                "[Bob] §cPlayer must be online to accept.", "[Bob] §cNo pending link request from Alice.");
        run("cmd Alice link Bob", "cmd Carol link Alice", "cmd Alice link accept Carol");
        // Meanwhile Alice has linked with Carol, so her earlier request to Bob can no longer be
        // accepted.
        assertSaid(run("cmd Bob link accept Alice"), "[Bob] §cThat player is already inventory-linked");
    }

    @Test
    void expiredRequestIsRefused() throws Exception {
        start("request-timeout-seconds: 0");
        String said = run("join Alice", "join Bob", "cmd Alice link Bob", "wait 5", "cmd Bob link accept Alice");
        assertSaid(said, "[Bob] §cThat link request has expired.");
        assertFalse(said.contains("linked with"));
    }

    @Test
    void changeWithinTheDebounceIsNotMirrored() throws Exception {
        start();
        run(LINK);
        // With the plugin's default debounce the pickup is not yet mirrored by the end of the run.
        assertSaid(run("pickup Bob EMERALD 2", "inv Alice"), "Alice contents: 0=DIAMOND x3\n");
    }

    @Test
    void liveSyncAndClearOnDeathSwitchedOff() throws Exception {
        start("live-sync: false", "clear-on-death: false", "sync-debounce-ms: 0");
        run(LINK);
        assertSaid(run("pickup Bob EMERALD 2", "inv Alice"), "Alice contents: 0=DIAMOND x3\n");
        assertSaid(run("die Alice", "inv Bob"), "Bob contents: 0=DIAMOND x3, 1=EMERALD x2\n");
        // With live sync off, Bob is kicked for rejoining while Alice is online; the kick prints
        // and then quits him.
        assertSaid(run("quit Bob", "join Bob"), "[Bob] kicked: §cYour linked partner is already online. Live sync is disabled.");
    }
}

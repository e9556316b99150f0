/*
 * Holds all link state and writes it to disk. Pending requests and active links live only in
 * memory maps keyed by player UUID. The files link.yml and inventory.yml under playerdata/<name>
 * keep the recorded partner, a pending death-clear flag and the latest inventory snapshot.
 * mirrorInventories copies one player's main, armor, extra and ender-chest slots onto another,
 * saves snapshots of both, and stamps both in lastSync, so further mirrors involving either player
 * are skipped until the debounce interval passes.
 */
package dev.quavimex.inventorylink;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class LinkManager {

    private final InventoryLinkPlugin plugin;

    // Pending requests
    private final Map<UUID, UUID> pending = new HashMap<>();
    /**
     * Holds the request time in epoch milliseconds, keyed like pending by the target's UUID;
     * requestLink and clearPending always add to and remove from both maps together.
     */
    private final Map<UUID, Long> pendingAt = new HashMap<>();

    // Active links
    private final Map<UUID, UUID> active = new HashMap<>();

    // Debounce
    private final Map<UUID, Long> lastSync = new HashMap<>();

    public LinkManager(InventoryLinkPlugin plugin) {
        this.plugin = plugin;
    }

    /* Pending */
    public void requestLink(Player requester, Player target) {
        // Keyed by the target, so each player holds at most one incoming request, and a new one
        // replaces the previous requester.
        pending.put(target.getUniqueId(), requester.getUniqueId());
        pendingAt.put(target.getUniqueId(), System.currentTimeMillis());
    }

    public boolean hasPending(Player target, Player requester) {
        // A null or offline requester never counts as pending, even if the map still holds their
        // UUID.
        if (requester == null || !requester.isOnline()) return false;
        return requester.getUniqueId().equals(pending.get(target.getUniqueId()));
    }

    public boolean isPendingExpiredFor(Player target, long timeoutMs) {
        Long ts = pendingAt.get(target.getUniqueId());
        // No timestamp means no request, and that is reported as expired.
        if (ts == null) return true;
        // Uses a strict comparison, so a request exactly timeoutMs old is still valid.
        return (System.currentTimeMillis() - ts) > timeoutMs;
    }

    public void clearPending(Player target) {
        pending.remove(target.getUniqueId());
        pendingAt.remove(target.getUniqueId());
    }

    /* Active link */
    public void activateLink(Player first, Player second) {
        // Stored in both directions so that isLinked and getPartner work from either player.
        active.put(first.getUniqueId(), second.getUniqueId());
        active.put(second.getUniqueId(), first.getUniqueId());

        // Each player's link.yml names the other; the join and death handlers read this when the
        // partner is not in the active map.
        saveLinkedName(first.getName(), second.getName());
        saveLinkedName(second.getName(), first.getName());
    }

    public boolean isLinked(Player p) {
        return active.containsKey(p.getUniqueId());
    }

    public Player getPartner(Player p) {
        UUID id = active.get(p.getUniqueId());
        // Returns null when the stored partner is not on the server, because Bukkit.getPlayer
        // resolves only online players.
        return id == null ? null : Bukkit.getPlayer(id);
    }

    /**
     * Reads the file rather than the active map, so it still answers after either player quits; it
     * also creates the player's folder as a side effect.
     */
    public String getPartnerNameOffline(String playerName) {
        File linkFile = new File(getPlayerFolder(playerName), "link.yml");
        if (!linkFile.exists()) return null;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(linkFile);
        return yaml.getString("linked");
    }

    public void unlinkAllFor(Player p) {
        UUID partner = active.remove(p.getUniqueId());
        // Removing the partner's entry as well keeps the map symmetric.
        if (partner != null) active.remove(partner);
        // link.yml is kept even when unlinked
    }

    /* Persistence */
    public void saveLinkedName(String name, String linked) {
        try {
            File linkFile = new File(getPlayerFolder(name), "link.yml");
            // The existing file is loaded first so that a pendingClearOnJoin flag survives a
            // re-link; linked and created are overwritten.
            YamlConfiguration yaml = linkFile.exists()
                    ? YamlConfiguration.loadConfiguration(linkFile)
                    : new YamlConfiguration();
            yaml.set("linked", linked);
            yaml.set("created", System.currentTimeMillis());
            yaml.save(linkFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed saving link.yml for " + name + ": " + e.getMessage());
        }
    }

    public void markPendingClearOnJoin(String playerName) {
        try {
            File linkFile = new File(getPlayerFolder(playerName), "link.yml");
            YamlConfiguration yaml = linkFile.exists()
                    ? YamlConfiguration.loadConfiguration(linkFile)
                    : new YamlConfiguration();
            // Loaded first for the same reason, so the linked name already in the file stays
            // intact.
            yaml.set("pendingClearOnJoin", true);
            yaml.save(linkFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed marking pendingClearOnJoin for " + playerName + ": " + e.getMessage());
        }
    }

    public boolean consumePendingClearOnJoin(Player player) {
        try {
            File linkFile = new File(getPlayerFolder(player.getName()), "link.yml");
            if (!linkFile.exists()) return false;
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(linkFile);
            boolean pendingClear = yaml.getBoolean("pendingClearOnJoin", false);
            // A missing file or an unset flag means there is nothing to clear; a failed save also
            // returns false, so the clear is not applied.
            if (!pendingClear) return false;
            // Clear flag
            yaml.set("pendingClearOnJoin", false);
            yaml.save(linkFile);
            return true;
        } catch (IOException e) {
            plugin.getLogger().warning("Failed consuming pendingClearOnJoin for " + player.getName() + ": " + e.getMessage());
            return false;
        }
    }

    public void saveInventorySnapshot(Player player) {
        try {
            File snapshotFile = new File(getPlayerFolder(player.getName()), "inventory.yml");
            // Starts from a fresh configuration, so each save replaces the whole file with the
            // current slots.
            YamlConfiguration yaml = new YamlConfiguration();
            PlayerInventory inv = player.getInventory();
            yaml.set("contents", inv.getContents());
            yaml.set("armor", inv.getArmorContents());
            yaml.set("extra", inv.getExtraContents());
            yaml.set("ender", player.getEnderChest().getContents());
            yaml.set("savedAt", System.currentTimeMillis());
            yaml.save(snapshotFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed saving inventory for " + player.getName() + ": " + e.getMessage());
        }
    }

    public void loadInventorySnapshotTo(Player target, String sourcePlayerName) {
        try {
            File snapshotFile = new File(getPlayerFolder(sourcePlayerName), "inventory.yml");
            if (!snapshotFile.exists()) return;

            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(snapshotFile);

            // The sections come back as lists. A missing key becomes an empty array, and a value
            // of the wrong type ends in the broad catch below, which only logs it.
            @SuppressWarnings("unchecked")
            List<ItemStack> contentsList = (List<ItemStack>) yaml.get("contents");
            @SuppressWarnings("unchecked")
            List<ItemStack> armorList = (List<ItemStack>) yaml.get("armor");
            @SuppressWarnings("unchecked")
            List<ItemStack> extraList = (List<ItemStack>) yaml.get("extra");
            @SuppressWarnings("unchecked")
            List<ItemStack> enderList = (List<ItemStack>) yaml.get("ender");

            ItemStack[] contents = (contentsList == null) ? new ItemStack[0] : contentsList.toArray(new ItemStack[0]);
            ItemStack[] armor = (armorList == null) ? new ItemStack[0] : armorList.toArray(new ItemStack[0]);
            ItemStack[] extra = (extraList == null) ? new ItemStack[0] : extraList.toArray(new ItemStack[0]);
            ItemStack[] ender = (enderList == null) ? new ItemStack[0] : enderList.toArray(new ItemStack[0]);

            // Replaces the target's main, armor, extra and ender-chest slots with the stored ones,
            // then sends the change to the client.
            target.getInventory().setContents(contents);
            target.getInventory().setArmorContents(armor);
            target.getInventory().setExtraContents(extra);
            target.getEnderChest().setContents(ender);
            target.updateInventory();
        } catch (Exception e) {
            plugin.getLogger().warning("Failed loading inventory for " + sourcePlayerName + " into " + target.getName() + ": " + e.getMessage());
        }
    }

    public void clearAllOf(Player p) {
        try {
            p.getInventory().clear();
            // Armor is set to four empty slots and the extra slots to an empty array; any failure
            // is logged, not thrown.
            p.getInventory().setArmorContents(new ItemStack[4]);
            p.getInventory().setExtraContents(new ItemStack[0]);
            p.getEnderChest().clear();
            p.updateInventory();
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to clear inventory for " + p.getName() + ": " + e.getMessage());
        }
    }

    /* Mirroring */
    public void mirrorInventories(Player source, Player target) {
        long now = System.currentTimeMillis();
        long sourceLastSync = lastSync.getOrDefault(source.getUniqueId(), 0L);
        // Debounce example: with 200 ms and a last sync at 1000, a call at 1150 returns (150 <
        // 200), while a call at 1250 goes ahead.
        if (now - sourceLastSync < plugin.getDebounceMs()) return;

        // The target is checked too, so a mirror in the reverse direction within the window is
        // also skipped.
        long targetLastSync = lastSync.getOrDefault(target.getUniqueId(), 0L);
        if (now - targetLastSync < plugin.getDebounceMs()) return;

        try {
            ItemStack[] contents = source.getInventory().getContents();
            ItemStack[] armor = source.getInventory().getArmorContents();
            ItemStack[] extra = source.getInventory().getExtraContents();
            ItemStack[] ender = source.getEnderChest().getContents();

            target.getInventory().setContents(contents);
            target.getInventory().setArmorContents(armor);
            target.getInventory().setExtraContents(extra);
            target.getEnderChest().setContents(ender);
            target.updateInventory();

            // Snapshots are written only after the copy has succeeded.
            saveInventorySnapshot(source);
            saveInventorySnapshot(target);

            // The stamps are set only on success, so a failed mirror does not start a new debounce
            // window.
            lastSync.put(source.getUniqueId(), now);
            lastSync.put(target.getUniqueId(), now);
        } catch (Exception e) {
            plugin.getLogger().warning("Mirror failed: " + e.getMessage());
        }
    }

    public void flushAll() {
        // Called from onDisable to save every online player's inventory.
        for (Player p : Bukkit.getOnlinePlayers()) saveInventorySnapshot(p);
    }

    /**
     * Same path layout as InventoryLinkPlugin.getPlayerFolder; mkdirs also creates missing parent
     * folders.
     */
    private File getPlayerFolder(String name) {
        File dir = new File(plugin.getDataFolder(), "playerdata" + File.separator + name);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }
}

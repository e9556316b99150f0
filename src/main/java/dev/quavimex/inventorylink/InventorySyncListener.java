/*
 * Drives the link lifecycle from server events. A join saves a snapshot, applies any death-clear
 * flagged while the player was offline, and re-links them with an online partner named in
 * link.yml, then either mirrors the partner onto them or kicks them when live sync is off. A quit
 * saves a snapshot and drops the in-memory link. Clicks, drags, drops and pickups by a linked
 * player schedule a mirror to the partner. When clear-on-death is on, a death clears the partner
 * at once or flags the clear for their next join.
 */
package dev.quavimex.inventorylink;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class InventorySyncListener implements Listener {

    private final InventoryLinkPlugin plugin;
    private final LinkManager linkManager;

    public InventorySyncListener(InventoryLinkPlugin plugin, LinkManager linkManager) {
        this.plugin = plugin;
        this.linkManager = linkManager;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // The snapshot is taken before any clearing or mirroring, so inventory.yml first holds the
        // state the player joined with.
        linkManager.saveInventorySnapshot(p);
        // Apply pending clear if partner died while this player was offline
        if (plugin.getConfig().getBoolean("clear-on-death", true) && linkManager.consumePendingClearOnJoin(p)) {
            // Reached only when clear-on-death is on; consumePendingClearOnJoin has already reset
            // the flag, so each flagged death clears this player once. With the setting off, the
            // flag is left unread in link.yml.
            linkManager.clearAllOf(p);
            // Save the cleared state so it's reflected in the snapshot
            linkManager.saveInventorySnapshot(p);
            p.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    plugin.getConfig().getString("messages.pending-cleared-on-join",
                            "&eYour inventory was cleared due to your partner's recent death.")));
        }
        // The partner comes from link.yml, which is kept after a quit, so a pair re-links when one
        // of them joins while the other is online.
        String partnerName = linkManager.getPartnerNameOffline(p.getName());
        if (partnerName != null) {
            Player partner = Bukkit.getPlayerExact(partnerName);
            if (partner != null && partner.isOnline()) {
                // Rebuilds the in-memory link. Under live sync the partner is the source, so the
                // joiner's inventory is overwritten, and the copy is skipped if either player
                // synced within the debounce window.
                if (!linkManager.isLinked(p)) {
                    linkManager.activateLink(p, partner);
                }

                // Without live sync, the joining player is kicked while the partner is online.
                if (!plugin.isLiveSync()) {
                    // The kick is handed to the scheduler, so it runs on a later tick rather than
                    // inside the join event.
                    Bukkit.getScheduler().runTask(plugin, () ->
                            p.kick(LegacyComponentSerializer.legacyAmpersand()
                                    .deserialize(plugin.getKickMessage()))
                    );
                    return;
                }

                // Live-sync: mirror partner to joiner
                linkManager.mirrorInventories(partner, p);
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        linkManager.saveInventorySnapshot(p);
        // Removes both directions of the active link, so neither player counts as linked until a
        // later join re-activates it.
        linkManager.unlinkAllFor(p);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player p = (Player) e.getWhoClicked();
        if (!linkManager.isLinked(p)) return;
        Player partner = linkManager.getPartner(p);
        if (partner != null && partner.isOnline()) {
            if (!plugin.isLiveSync()) return;
            // Deferred one tick because the click event fires before the inventory change is
            // applied; mirroring now would copy the old contents.
            Bukkit.getScheduler().runTask(plugin, () -> linkManager.mirrorInventories(p, partner));
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player p = (Player) e.getWhoClicked();
        if (!linkManager.isLinked(p)) return;
        Player partner = linkManager.getPartner(p);
        if (partner != null && partner.isOnline()) {
            if (!plugin.isLiveSync()) return;
            Bukkit.getScheduler().runTask(plugin, () -> linkManager.mirrorInventories(p, partner));
        }
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent e) {
        Player p = e.getPlayer();
        if (!linkManager.isLinked(p)) return;
        Player partner = linkManager.getPartner(p);
        if (partner != null && partner.isOnline()) {
            if (!plugin.isLiveSync()) return;
            // Deferred like the click handler, so the copy reads the inventory after this event
            // has been processed.
            Bukkit.getScheduler().runTask(plugin, () -> linkManager.mirrorInventories(p, partner));
        }
    }

    @EventHandler
    public void onPickup(PlayerPickupItemEvent e) {
        Player p = e.getPlayer();
        if (!linkManager.isLinked(p)) return;
        Player partner = linkManager.getPartner(p);
        if (partner != null && partner.isOnline()) {
            if (!plugin.isLiveSync()) return;
            Bukkit.getScheduler().runTask(plugin, () -> linkManager.mirrorInventories(p, partner));
        }
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        Player dead = e.getEntity();

        // With clear-on-death off, nothing is cleared or flagged.
        if (!plugin.getConfig().getBoolean("clear-on-death", true)) return;

        // Resolve partner using offline-safe lookup
        String partnerName = linkManager.getPartnerNameOffline(dead.getName());
        if (partnerName == null) return;
        // The lookup uses link.yml rather than the active map, so a partner who is offline still
        // gets the pending flag.
        Player partner = Bukkit.getPlayerExact(partnerName);

        // Only the partner's inventory is cleared here; this method leaves the dead player's items
        // alone and then saves both snapshots. An offline partner instead gets pendingClearOnJoin
        // written to their link.yml, which onJoin applies.
        if (partner != null && partner.isOnline()) {
            // Immediate clear
            linkManager.clearAllOf(partner);
            linkManager.saveInventorySnapshot(dead);
            linkManager.saveInventorySnapshot(partner);
        } else {
            // Mark pending clear for when partner joins
            linkManager.markPendingClearOnJoin(partnerName);
        }
    }
}

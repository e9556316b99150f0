/*
 * Handles /link for players. A player name sends a request to that online player, accept turns a
 * live request into an active link, and deny discards it. Requests are held in LinkManager, keyed
 * by the target, and expire after request-timeout-seconds. On accept both players are snapshotted,
 * the requester's inventory is mirrored onto the accepter, and the link is recorded in memory and
 * in each player's link.yml. Tab completion offers the subcommands and the names of online
 * players.
 */
package dev.quavimex.inventorylink;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class LinkCommand implements CommandExecutor, TabCompleter {

    private final InventoryLinkPlugin plugin;
    private final LinkManager linkManager;

    public LinkCommand(InventoryLinkPlugin plugin, LinkManager linkManager) {
        this.plugin = plugin;
        this.linkManager = linkManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders only get a message. Every branch returns true, so Bukkit never falls
        // back to printing the usage from the command definition.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Players only.");
            return true;
        }
        Player player = (Player) sender;

        // When the setting is on, a sender who is already linked is stopped here before any
        // subcommand is parsed, accept and deny included.
        if (plugin.getConfig().getBoolean("block-command-while-linked", true)) {
            if (linkManager.isLinked(player)) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                        plugin.getConfig().getString("messages.already-linked",
                                "&cYou are already inventory-linked and cannot use /link.")));
                return true;
            }
        }

        if (args.length == 0) {
            player.sendMessage(ChatColor.YELLOW + "Usage: /link <player|accept|deny> [player]");
            return true;
        }

        // Lowercased so that any capitalisation of accept or deny picks the same case; any other
        // first word is treated as a player name.
        String sub = args[0].toLowerCase();

        switch (sub) {
            case "accept": {
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /link accept <player>");
                    return true;
                }
                // The requester must be online, because the request and the mirror both need the
                // live player.
                Player requester = Bukkit.getPlayerExact(args[1]);
                if (requester == null) {
                    player.sendMessage(ChatColor.RED + "Player must be online to accept.");
                    return true;
                }
                // Converts seconds from the config to milliseconds; the default of 60 gives 60000.
                long timeoutMs = plugin.getConfig().getLong("request-timeout-seconds", 60L) * 1000L;
                // Expiry is checked before the requester is matched. A request stamped at 10000 ms
                // and checked at 75000 ms with a 60000 ms limit is 65000 ms old, so it is cleared
                // here. With no pending entry at all, the check also reports expired, and this
                // message is shown then too.
                if (linkManager.isPendingExpiredFor(player, timeoutMs)) {
                    linkManager.clearPending(player);
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                            plugin.getConfig().getString("messages.request-expired",
                                    "&cThat link request has expired. Please send a new one.")));
                    return true;
                }
                // Confirms that the requester stored for this player is the one named. A newer
                // request from someone else replaces the older entry, so only the latest requester
                // can be accepted.
                if (!linkManager.hasPending(player, requester)) {
                    player.sendMessage(ChatColor.RED + "No pending link request from " + requester.getName() + ".");
                    return true;
                }
                // Checks the requester again, since they may have linked with someone else after
                // sending the request.
                if (plugin.getConfig().getBoolean("block-command-while-linked", true)) {
                    if (linkManager.isLinked(requester)) {
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                                plugin.getConfig().getString("messages.target-already-linked",
                                        "&cThat player is already inventory-linked and cannot accept new links.")));
                        return true;
                    }
                }
                // Both players are snapshotted first. The mirror then replaces the accepter's
                // main, armor, extra and ender-chest slots with the requester's, and it is skipped
                // if either player synced within the debounce window.
                linkManager.saveInventorySnapshot(player);
                linkManager.saveInventorySnapshot(requester);

                // Immediate synchronization: both players become identical.
                // Use requester's state as source of truth.
                linkManager.mirrorInventories(requester, player);

                // Clears the request, then records the link in both directions in memory and in
                // both link.yml files.
                linkManager.clearPending(player);
                linkManager.activateLink(player, requester);

                // Both players get the same template, with %other% filled in as the other player's
                // name.
                player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                        plugin.getConfig().getString("messages.accepted",
                                "&aYou are now linked with %other%. Inventories are now synced.")
                                .replace("%other%", requester.getName())));
                requester.sendMessage(ChatColor.translateAlternateColorCodes('&',
                        plugin.getConfig().getString("messages.accepted",
                                "&aYou are now linked with %other%. Inventories are now synced.")
                                .replace("%other%", player.getName())));
                return true;
            }
            case "deny": {
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /link deny <player>");
                    return true;
                }
                Player requester = Bukkit.getPlayerExact(args[1]);
                if (requester == null) {
                    player.sendMessage(ChatColor.RED + "Player is not online.");
                    return true;
                }
                long timeoutMs = plugin.getConfig().getLong("request-timeout-seconds", 60L) * 1000L;
                if (linkManager.isPendingExpiredFor(player, timeoutMs)) {
                    linkManager.clearPending(player);
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                            plugin.getConfig().getString("messages.request-expired",
                                    "&cThat link request has expired. Please send a new one.")));
                    return true;
                }
                if (!linkManager.hasPending(player, requester)) {
                    player.sendMessage(ChatColor.RED + "No pending link request from " + requester.getName() + ".");
                    return true;
                }
                // Denying only removes the request; nothing is written to disk and no link state
                // changes.
                linkManager.clearPending(player);
                player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                        plugin.getConfig().getString("messages.denied",
                                "&eYou denied the link request from %other%.")
                                .replace("%other%", requester.getName())));
                requester.sendMessage(ChatColor.translateAlternateColorCodes('&',
                        plugin.getConfig().getString("messages.denied",
                                "&eYou denied the link request from %other%.")
                                .replace("%other%", player.getName())));
                return true;
            }
            default: {
                // Any first word other than accept or deny is taken as the target's exact name.
                Player target = Bukkit.getPlayerExact(args[0]);
                if (target == null) {
                    player.sendMessage(ChatColor.RED + "Player not found or not online.");
                    return true;
                }
                // Compared by UUID, so a player cannot send a request to themselves.
                if (target.getUniqueId().equals(player.getUniqueId())) {
                    player.sendMessage(ChatColor.RED + "You cannot link with yourself.");
                    return true;
                }
                if (plugin.getConfig().getBoolean("block-command-while-linked", true)) {
                    if (linkManager.isLinked(target)) {
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                                plugin.getConfig().getString("messages.target-already-linked",
                                        "&cThat player is already inventory-linked and cannot accept new links.")));
                        return true;
                    }
                }
                // Replaces any earlier request to this target and restarts its timeout.
                linkManager.requestLink(player, target);

                player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                        plugin.getConfig().getString("messages.request-sent",
                                "&aLink request sent to %target%.")
                                .replace("%target%", target.getName())));

                // The target sees a framed block with the request text and the exact accept and
                // deny commands, naming the sender.
                target.sendMessage(ChatColor.GOLD + "----- Inventory Link Request -----");
                target.sendMessage(ChatColor.translateAlternateColorCodes('&',
                        plugin.getConfig().getString("messages.request-received",
                                "&e%sender% wants to link inventories with you. &cAccepting will CLEAR your current inventory and cannot be undone. Linking to unknown players is not a good idea.")
                                .replace("%sender%", player.getName())));
                target.sendMessage(ChatColor.translateAlternateColorCodes('&',
                        plugin.getConfig().getString("messages.accept-hint",
                                "&aType /link accept %sender%  or  /link deny %sender%")
                                .replace("%sender%", player.getName())));
                target.sendMessage(ChatColor.GOLD + "----------------------------------");
                return true;
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // For the first argument: the two subcommands followed by every online player's name.
        if (args.length == 1) {
            List<String> base = new ArrayList<>();
            base.add("accept");
            base.add("deny");
            base.addAll(Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList()));
            return base;
        }
        // The second argument is completed only after accept or deny, with online player names.
        if (args.length == 2 && (args[0].equalsIgnoreCase("accept") || args[0].equalsIgnoreCase("deny"))) {
            return Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList());
        }
        // An empty list means no suggestions for any other position.
        return List.of();
    }
}

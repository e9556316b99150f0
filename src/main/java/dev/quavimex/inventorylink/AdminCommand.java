/*
 * Handles the admin command: the one argument reload, in any case, rereads the plugin's
 * configuration and confirms in green, and anything else gets a yellow usage line.
 */
package dev.quavimex.inventorylink;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class AdminCommand implements CommandExecutor {

    private final InventoryLinkPlugin plugin;

    public AdminCommand(InventoryLinkPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            plugin.reloadConfig();
            sender.sendMessage(ChatColor.GREEN + "InventoryLink config reloaded.");
            return true;
        }
        sender.sendMessage(ChatColor.YELLOW + "Usage: /inventorylink reload");
        // It returns true on wrong usage as well, so Bukkit never adds the usage text from
        // plugin.yml on top of this one.
        return true;
    }
}

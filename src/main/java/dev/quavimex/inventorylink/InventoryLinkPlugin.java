/*
 * Sets up inventory linking: on enable it writes the default config, builds one shared LinkManager
 * and hands that instance to the event listener and the /link command, so all three see the same
 * in-memory link state. On disable it saves an inventory snapshot for every online player. The
 * getters read the config afresh on each call and fall back to built-in defaults.
 */
package dev.quavimex.inventorylink;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class InventoryLinkPlugin extends JavaPlugin {
    private LinkManager linkManager;
    private InventorySyncListener syncListener;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Created before the listener and the command because both take this same instance.
        linkManager = new LinkManager(this);
        syncListener = new InventorySyncListener(this, linkManager);

        Bukkit.getPluginManager().registerEvents(syncListener, this);

        LinkCommand linkCommand = new LinkCommand(this, linkManager);
        getCommand("link").setExecutor(linkCommand);
        getCommand("link").setTabCompleter(linkCommand);

        AdminCommand adminCommand = new AdminCommand(this);
        getCommand("inventorylink").setExecutor(adminCommand);

        getLogger().info("InventoryLink enabled.");
    }

    @Override
    public void onDisable() {
        linkManager.flushAll();
        getLogger().info("InventoryLink disabled.");
    }

    public boolean isLiveSync() {
        return getConfig().getBoolean("live-sync", true);
    }

    public long getDebounceMs() {
        return getConfig().getLong("sync-debounce-ms", 200L);
    }

    public String getKickMessage() {
        return getConfig().getString("kick-message",
            "&cYour linked partner is already online. Live sync is disabled."
        );
    }

    /**
     * Creates playerdata/<name> under the data folder on first use, so player folders are keyed by
     * name.
     */
    public File getPlayerFolder(String name) {
        File dir = new File(getDataFolder(), "playerdata" + File.separator + name);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }
}

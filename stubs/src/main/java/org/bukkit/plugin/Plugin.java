// Stand-in for the Paper server and its API (see README.md).
package org.bukkit.plugin;

public interface Plugin {
    void onEnable();

    void onDisable();
}

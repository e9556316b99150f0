// Stand-in for the Paper server and its API (see README.md).
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

public interface Player extends HumanEntity {
    UUID getUniqueId();

    boolean isOnline();

    void kick(Component message);

    void updateInventory();
}

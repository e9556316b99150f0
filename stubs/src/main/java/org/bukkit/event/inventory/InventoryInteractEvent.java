// Stand-in for the Paper server and its API (see README.md).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;

public abstract class InventoryInteractEvent extends Event {
    private final HumanEntity who;

    protected InventoryInteractEvent(HumanEntity who) {
        this.who = who;
    }

    public HumanEntity getWhoClicked() {
        return who;
    }
}

// Stand-in for the Paper server and its API (see README.md).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryDragEvent extends InventoryInteractEvent {
    public InventoryDragEvent(HumanEntity who) {
        super(who);
    }
}

// Stand-in for the Paper server and its API (see README.md).
package org.bukkit.inventory;

public interface Inventory {
    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    void clear();
}

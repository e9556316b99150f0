// Stand-in for the Paper server and its API (see README.md).
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack[] getArmorContents();

    void setArmorContents(ItemStack[] items);

    ItemStack[] getExtraContents();

    void setExtraContents(ItemStack[] items);
}

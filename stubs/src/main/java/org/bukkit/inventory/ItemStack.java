// Stand-in for the Paper server and its API (see README.md).
package org.bukkit.inventory;

/** An item kind and amount; it never changes, so inventories may share it. */
public class ItemStack {
    private final String type;
    private final int amount;

    public ItemStack(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    @Override
    public String toString() {
        return type + " x" + amount;
    }
}

// Stand-in for the Paper server and its API (see README.md).
package org.bukkit.scheduler;

public interface BukkitTask {
}

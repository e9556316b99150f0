// Stand-in for the Paper server and its API (see README.md).
package org.bukkit.event;

public abstract class Event {
}

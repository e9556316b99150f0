// Stand-in for the Paper server and its API (see README.md).
package org.bukkit.command;

public interface CommandSender {
    String getName();

    void sendMessage(String message);
}

// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

public interface CommandSender {
    /** True for a granted permission, whenUnset otherwise. */
    boolean hasPermission(String id, boolean whenUnset);

    void sendMessage(Message message);
}

/*
 * A platform implements this to broadcast one GlobalChatMessage.
 */
package net.renledex.chat.common;

public interface GlobalChatPlatform {
    void broadcast(GlobalChatMessage message);
}

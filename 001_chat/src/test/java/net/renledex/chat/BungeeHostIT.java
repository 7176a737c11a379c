/*
 * Runs every shared proxy job on the BungeeHost process, whose data folder is
 * plugins/RenleDexChat. It adds a check of /swchat: the console gets a status line naming the mode
 * and the relay port, and a player without permission is refused. A reload then applies a chat
 * format appended to the config.
 */
package net.renledex.chat;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import net.renledex.chat.stubs.HostProcess;
import org.junit.jupiter.api.Test;

class BungeeHostIT extends ProxyJobs {
    BungeeHostIT() {
        super("BungeeHost", "plugins/RenleDexChat");
    }

    @Test
    void swchatShowsStatusAndReloadsTheConfig() throws Exception {
        HostProcess proxy = hub();
        String port = HostProcess.load(config()).getProperty("relay.port");
        proxy.send("console /swchat status", "Bob /swchat reload");
        proxy.await("[console] RenleDexChat: mode=hub+client, relay=127.0.0.1:" + port + ", connected",
                "[Bob] You do not have permission to execute this command!");

        Files.writeString(config(), "chat.format=R %player%: %message%\n", StandardOpenOption.APPEND);
        proxy.send("console /swchat reload");
        proxy.await("[console] RenleDexChat reloaded.");
        // The reload brings the relay link back, so this waits until the proxy's client reports
        // connected again before Bob chats in the new format.
        proxy.await(2, "Relay client connected: proxy.");
        proxy.send("Bob hi");
        proxy.await("[Bob] R Bob: hi");
    }
}

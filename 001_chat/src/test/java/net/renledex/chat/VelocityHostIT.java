/*
 * Runs every ProxyJobs test on VelocityHost, with its data folder at plugins/survivalworldchat.
 */
package net.renledex.chat;

class VelocityHostIT extends ProxyJobs {
    VelocityHostIT() {
        super("VelocityHost", "plugins/survivalworldchat");
    }
}

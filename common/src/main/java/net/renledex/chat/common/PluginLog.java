/*
 * Logger the platform supplies: info and warn messages, errors with a throwable.
 */
package net.renledex.chat.common;

public interface PluginLog {

    void info(String message);

    void warn(String message);

    void error(String message, Throwable throwable);
}

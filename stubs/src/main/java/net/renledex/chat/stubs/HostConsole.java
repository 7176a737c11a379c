// Part of the stand-in hosts (BungeeCord, Velocity, Fabric; none is served here): the console they share.
package net.renledex.chat.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarFile;

/**
 * Reads the console lines of shared/DESIGN.md from standard input: {@code <player> <text>},
 * {@code console /<command>}, {@code <permit word> <player> <value>}, {@code leave <player>} and {@code stop}.
 */
public abstract class HostConsole {
    private final String permitWord;

    protected HostConsole(String permitWord) {
        this.permitWord = permitWord;
    }

    /** The player, logged in on first mention, chats the text, or runs a command when it starts with {@code /}. */
    protected abstract void chat(String player, String text);

    protected abstract void console(String command);

    /** Grants a permission (proxies) or an operator level (Fabric). */
    protected abstract void permit(String player, String value);

    protected abstract void leave(String player);

    protected abstract void stop();

    /** Prints one message that a player or the console receives, as plain text on one line. */
    public static void print(String receiver, String text) {
        System.out.println("[" + receiver + "] " + text.replaceAll("\u00a7.", "").replace('\n', ' '));
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Reads a plug-in descriptor, such as {@code velocity-plugin.json}, from the plug-in jar. */
    protected static JsonObject descriptor(String jar, String name) throws IOException {
        try (JarFile file = new JarFile(jar)) {
            return JsonParser.parseReader(new InputStreamReader(file.getInputStream(file.getEntry(name)), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Loads the plug-in's main class from its jar, over the host's classes. */
    protected static Class<?> loadMain(String jar, String className) throws IOException, ClassNotFoundException {
        URLClassLoader loader = new URLClassLoader(new URL[] {Path.of(jar).toUri().toURL()}, HostConsole.class.getClassLoader());
        return loader.loadClass(className);
    }

    /** The threads a proxy runs the plug-in's asynchronous tasks on. */
    protected static ExecutorService asyncThreads(String name) {
        return Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Handles console lines until {@code stop} or the end of input, then stops the host and exits. */
    protected void run() throws IOException {
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            handle(line.trim());
        }
        stop();
        System.exit(0);
    }

    protected void handle(String line) {
        String[] words = line.split(" ", 3);
        if (words.length < 2) {
            System.err.println("Unknown console line: " + line);
            return;
        }
        try {
            String rest = line.substring(words[0].length() + 1);
            if (words[0].equals("leave")) {
                leave(words[1]);
            } else if (words[0].equals(permitWord) && words.length == 3) {
                permit(words[1], words[2]);
            } else if (words[0].equals("console")) {
                console(rest.startsWith("/") ? rest.substring(1) : rest);
            } else {
                chat(words[0], rest);
            }
        } catch (RuntimeException exception) {
            exception.printStackTrace();
        }
    }
}

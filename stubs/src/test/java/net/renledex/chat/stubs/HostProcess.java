package net.renledex.chat.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: starts a stand-in host on a built plug-in jar in a working folder, as the README does,
 * types console lines into it and waits for what it prints (standard output and the log).
 */
public final class HostProcess implements AutoCloseable {
    private static final long TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(20);

    private final Process process;
    private final Writer console;
    private final List<String> output = new CopyOnWriteArrayList<>();

    public HostProcess(String host, String jar, Path folder, String... javaOptions) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(javaOptions));
        command.addAll(List.of("-cp", System.getProperty("stubs.classpath"), "net.renledex.chat.stubs." + host, Path.of(jar).toAbsolutePath().toString()));
        process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
        console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                lines.lines().forEach(output::add);
            } catch (IOException | RuntimeException ignored) {
                // The host has gone.
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Writes a plug-in's properties file before its host starts. */
    public static void properties(Path file, String... lines) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, List.of(lines));
    }

    public static Properties load(Path file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }
        return properties;
    }

    public void send(String... lines) throws IOException {
        for (String line : lines) {
            console.write(line + "\n");
        }
        console.flush();
    }

    /** Waits until each text stands in a printed line. */
    public void await(String... texts) throws InterruptedException {
        for (String text : texts) {
            await(1, text);
        }
    }

    /** Waits until the text stands in that many printed lines. */
    public void await(int times, String text) throws InterruptedException {
        long deadline = System.nanoTime() + TIMEOUT_NANOS;
        while (count(text) < times) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("Not printed " + times + "x: " + text + "\n--- host output ---\n" + String.join("\n", output));
            }
            Thread.sleep(20);
        }
    }

    public boolean printed(String text) {
        return count(text) > 0;
    }

    private long count(String text) {
        return output.stream().filter(line -> line.contains(text)).count();
    }

    /** Stops the host as a user would, with {@code stop}. */
    @Override
    public void close() throws Exception {
        if (process.isAlive()) {
            send("stop");
        }
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }
}

/*
 * Runs one background thread that keeps reconnecting to the configured relay host and port, sends
 * a hello line carrying the secret and server id, then reads lines and passes each one that parses
 * as chat to the consumer. Other threads push outgoing chat through send, which writes, under
 * writeLock, to whichever writer the worker has published. Each session ends by clearing connected
 * and writer, and the loop waits reconnectMillis before trying again. Call start before sending;
 * close stops the loop and shuts the executor down.
 */
package net.renledex.chat.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Maintains an outbound TCP connection to the relay server and forwards inbound
 * chat messages to the registered consumer.
 */
public final class ChatRelayClient implements AutoCloseable {

    private final ChatSettings settings;
    private final PluginLog log;
    private final Consumer<GlobalChatMessage> messageConsumer;
    /**
     * A single daemon thread means only one connection attempt runs at a time, and it does not
     * keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        final Thread thread = new Thread(task, "RenleDexChat-Client");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Serializes send, the hello write and the writer cleanup, so lines from different threads
     * never interleave.
     */
    private final Object writeLock = new Object();

    /**
     * These four fields are written by the worker and read by caller threads, hence volatile.
     */
    private volatile boolean running;
    private volatile boolean connected;
    private volatile Socket socket;
    private volatile BufferedWriter writer;

    /**
     * @param settings the relay configuration; client-mode fields will be read.
     * @param log a log used for connection diagnostics.
     * @param messageConsumer receives every inbound chat message from the relay.
     *                        It is called from a worker thread.
     */
    public ChatRelayClient(ChatSettings settings, PluginLog log, Consumer<GlobalChatMessage> messageConsumer) {
        this.settings = settings;
        this.log = log;
        this.messageConsumer = messageConsumer;
    }

    /** Starts the background reconnect loop. */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        executor.execute(this::connectLoop);
    }

    /**
     * Sends a chat message to the relay. Returns {@code false} when the client
     * is currently disconnected or the write fails.
     */
    public boolean send(GlobalChatMessage message) {
        Objects.requireNonNull(message, "message");
        // Before the worker publishes a writer, or after it clears one, this returns false without
        // taking the lock.
        if (!connected || writer == null) {
            return false;
        }
        synchronized (writeLock) {
            try {
                writer.write(ChatProtocol.chat(message));
                writer.newLine();
                writer.flush();
                return true;
            } catch (IOException exception) {
                // Closing the socket makes the worker's blocking read fail, so connectLoop cleans
                // up and reconnects.
                connected = false;
                closeSocket();
                return false;
            }
        }
    }

    /** Returns {@code true} when the client is currently connected to the relay. */
    public boolean isConnected() {
        return connected;
    }

    private void connectLoop() {
        while (running) {
            try {
                connectOnce();
            } catch (IOException exception) {
                // When close caused the failure, running is already false and no warning is
                // logged.
                if (running) {
                    log.warn("Could not connect to global chat relay at " + settings.clientHost()
                            + ":" + settings.relayPort() + ": " + exception.getMessage());
                }
            } finally {
                // Runs after every session, including one that ended normally because the read
                // loop stopped.
                connected = false;
                writer = null;
                closeSocket();
            }
            sleepBeforeReconnect();
        }
    }

    private void connectOnce() throws IOException {
        final Socket activeSocket = new Socket();
        // The socket is stored before connecting so close can abort a connect that is still
        // pending.
        socket = activeSocket;
        activeSocket.setKeepAlive(true);
        activeSocket.connect(
                new InetSocketAddress(settings.clientHost(), settings.relayPort()),
                5000
        );
        final BufferedWriter activeWriter = new BufferedWriter(
                new OutputStreamWriter(activeSocket.getOutputStream(), StandardCharsets.UTF_8)
        );
        try {
            synchronized (writeLock) {
                activeWriter.write(ChatProtocol.hello(settings.secret(), settings.serverId()));
                activeWriter.newLine();
                activeWriter.flush();
                // The writer and connected are published only after the hello is flushed, so send
                // cannot write chat ahead of the handshake.
                writer = activeWriter;
                connected = true;
            }
            log.info("Connected to global chat relay at " + settings.clientHost()
                    + ":" + settings.relayPort() + ".");

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(activeSocket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // Stops on a null line or when running turns false; lines that parseChat yields
                // empty for are dropped.
                while (running && (line = ChatProtocol.readLine(reader, settings.maxLineLength())) != null) {
                    ChatProtocol.parseChat(line).ifPresent(messageConsumer);
                }
            }
        } finally {
            // Taking the lock waits for any send in progress before the writer is closed.
            synchronized (writeLock) {
                writer = null;
            }
            connected = false;
            activeWriter.close();
        }
    }

    private void sleepBeforeReconnect() {
        if (!running) {
            return;
        }
        try {
            Thread.sleep(settings.reconnectMillis());
        } catch (InterruptedException exception) {
            // The interrupt normally comes from shutdownNow in close, after running is already
            // false, so the loop exits.
            Thread.currentThread().interrupt();
        }
    }

    private void closeSocket() {
        // The field is read once into a local so the null check and close act on the same socket.
        final Socket activeSocket = socket;
        if (activeSocket != null) {
            try {
                activeSocket.close();
            } catch (IOException ignored) {
                // The connection is being dropped anyway.
            }
        }
    }

    @Override
    public void close() {
        // Clearing running first keeps connectLoop from logging, closing the socket unblocks its
        // read, and shutdownNow interrupts its sleep.
        running = false;
        connected = false;
        writer = null;
        closeSocket();
        executor.shutdownNow();
    }
}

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

public final class ChatRelayClient implements AutoCloseable {

    private final ChatSettings settings;
    private final PluginLog log;
    private final Consumer<GlobalChatMessage> messageConsumer;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "RenleDexChat-Client");
        thread.setDaemon(true);
        return thread;
    });
    private final Object writeLock = new Object();

    private volatile boolean running;
    private volatile boolean connected;
    private volatile Socket socket;
    private volatile BufferedWriter writer;

    public ChatRelayClient(ChatSettings settings, PluginLog log, Consumer<GlobalChatMessage> messageConsumer) {
        this.settings = settings;
        this.log = log;
        this.messageConsumer = messageConsumer;
    }

    public void start() {
        if (this.running) {
            return;
        }
        this.running = true;
        this.executor.execute(this::connectLoop);
    }

    public boolean send(GlobalChatMessage message) {
        Objects.requireNonNull(message, "message");
        if (!this.connected || this.writer == null) {
            return false;
        }

        synchronized (this.writeLock) {
            try {
                this.writer.write(ChatProtocol.chat(message));
                this.writer.newLine();
                this.writer.flush();
                return true;
            } catch (IOException exception) {
                this.connected = false;
                closeSocket();
                return false;
            }
        }
    }

    public boolean isConnected() {
        return this.connected;
    }

    private void connectLoop() {
        while (this.running) {
            try {
                connectOnce();
            } catch (IOException exception) {
                if (this.running) {
                    this.log.warn("Could not connect to global chat relay at " + this.settings.clientHost() + ":" + this.settings.relayPort() + ": " + exception.getMessage());
                }
            } finally {
                this.connected = false;
                this.writer = null;
                closeSocket();
            }
            sleepBeforeReconnect();
        }
    }

    private void connectOnce() throws IOException {
        Socket activeSocket = new Socket();
        this.socket = activeSocket;
        activeSocket.setKeepAlive(true);
        activeSocket.connect(new InetSocketAddress(this.settings.clientHost(), this.settings.relayPort()), 5000);

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(activeSocket.getInputStream(), StandardCharsets.UTF_8));
             BufferedWriter activeWriter = new BufferedWriter(new OutputStreamWriter(activeSocket.getOutputStream(), StandardCharsets.UTF_8))) {
            synchronized (this.writeLock) {
                activeWriter.write(ChatProtocol.hello(this.settings.secret(), this.settings.serverId()));
                activeWriter.newLine();
                activeWriter.flush();
                this.writer = activeWriter;
                this.connected = true;
            }

            this.log.info("Connected to global chat relay at " + this.settings.clientHost() + ":" + this.settings.relayPort() + ".");

            String line;
            while (this.running && (line = ChatProtocol.readLine(reader, this.settings.maxLineLength())) != null) {
                ChatProtocol.parseChat(line).ifPresent(this.messageConsumer);
            }
        }
    }

    private void sleepBeforeReconnect() {
        if (!this.running) {
            return;
        }
        try {
            Thread.sleep(this.settings.reconnectMillis());
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    private void closeSocket() {
        Socket activeSocket = this.socket;
        if (activeSocket != null) {
            try {
                activeSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void close() {
        this.running = false;
        this.connected = false;
        this.writer = null;
        closeSocket();
        this.executor.shutdownNow();
    }
}

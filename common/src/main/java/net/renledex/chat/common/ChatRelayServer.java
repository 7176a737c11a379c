/*
 * Runs a TCP relay that fans chat frames out to every connected server. start binds the socket and
 * runs acceptLoop on the pool. Each accepted socket gets its own handleClient task, which must see
 * a valid HELLO within the handshake timeout. It then registers a ClientSession and forwards every
 * line parseChat accepts to all sessions, the sender included. activeConnections counts sockets
 * from accept until their handler ends, capped at maxClients; close stops the loop, closes
 * listener and writers, and interrupts the pool.
 */
package net.renledex.chat.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ChatRelayServer implements AutoCloseable {

    /**
     * Shared across instances so that thread names stay unique.
     */
    private static final AtomicInteger THREAD_ID = new AtomicInteger();

    private final String bindAddress;
    private final int port;
    private final String secret;
    private final int maxClients;
    private final int handshakeTimeoutMillis;
    private final int maxLineLength;
    private final PluginLog log;
    private final Set<ClientSession> clients = ConcurrentHashMap.newKeySet();
    private final AtomicInteger activeConnections = new AtomicInteger();
    /**
     * The cached pool runs the accept loop plus one thread per client. Daemon threads do not keep
     * the JVM alive.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "RenleDexChat-Relay-" + THREAD_ID.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Volatile because accept and client threads read it while close writes it from another
     * thread.
     */
    private volatile boolean running;
    private volatile ServerSocket serverSocket;

    public ChatRelayServer(String bindAddress, int port, String secret, int maxClients, int handshakeTimeoutMillis, int maxLineLength, PluginLog log) {
        this.bindAddress = bindAddress;
        this.port = port;
        this.secret = Objects.requireNonNullElse(secret, "");
        // Clamps settings: maxClients 0 becomes 1, a 200 ms timeout becomes 1000 ms, and a
        // 100-character line limit becomes 512.
        this.maxClients = Math.max(1, maxClients);
        this.handshakeTimeoutMillis = Math.max(1000, handshakeTimeoutMillis);
        this.maxLineLength = Math.max(512, maxLineLength);
        this.log = log;
    }

    public void start() throws IOException {
        // Further start calls while running do nothing; the accept backlog is fixed at 50.
        if (this.running) {
            return;
        }

        InetAddress address = InetAddress.getByName(this.bindAddress);
        this.serverSocket = new ServerSocket(this.port, 50, address);
        this.running = true;
        this.executor.execute(this::acceptLoop);
        this.log.info("Global chat relay listening on " + this.bindAddress + ":" + this.port + ".");
    }

    private void acceptLoop() {
        while (this.running) {
            try {
                Socket socket = this.serverSocket.accept();
                // Increments before checking, so with maxClients 2 a third live socket sees 3, is
                // decremented back and closed.
                int connectionCount = this.activeConnections.incrementAndGet();
                if (connectionCount > this.maxClients) {
                    this.activeConnections.decrementAndGet();
                    this.log.warn("Rejected relay client from " + socket.getRemoteSocketAddress() + ": too many active relay connections.");
                    socket.close();
                    continue;
                }

                socket.setKeepAlive(true);
                // From here handleClient owns the socket and releases its slot in
                // activeConnections.
                this.executor.execute(() -> handleClient(socket));
            } catch (IOException exception) {
                // After close, accept fails on the closed socket; running is false by then, so
                // that failure is not logged.
                if (this.running) {
                    this.log.warn("Relay accept failed: " + exception.getMessage());
                }
            }
        }
    }

    private void handleClient(Socket socket) {
        ClientSession session = null;
        try (Socket clientSocket = socket;
             BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))) {
            // The timeout guards only the handshake. A null line from EOF also fails parseHello
            // and is rejected.
            socket.setSoTimeout(this.handshakeTimeoutMillis);
            String helloLine = ChatProtocol.readLine(reader, this.maxLineLength);
            ChatProtocol.HelloFrame hello = ChatProtocol.parseHello(helloLine)
                    .orElse(null);
            if (!isValidHello(hello)) {
                this.log.warn("Rejected relay client from " + socket.getRemoteSocketAddress() + ".");
                return;
            }

            // Zero removes the read timeout, so idle clients stay connected indefinitely.
            socket.setSoTimeout(0);
            session = new ClientSession(hello.serverId(), writer);
            this.clients.add(session);
            this.log.info("Relay client connected: " + hello.serverId() + ".");

            String line;
            while (this.running && (line = ChatProtocol.readLine(reader, this.maxLineLength)) != null) {
                // The original line is forwarded unchanged. Parsing only filters out malformed
                // frames and custom channels this process does not know.
                if (ChatProtocol.parseChat(line).isPresent()) {
                    broadcast(line);
                }
            }
        } catch (SocketTimeoutException exception) {
            if (this.running) {
                this.log.warn("Relay client timed out during handshake.");
            }
        } catch (IOException exception) {
            if (this.running) {
                this.log.warn("Relay client disconnected: " + exception.getMessage());
            }
        } finally {
            if (session != null) {
                this.clients.remove(session);
                this.log.info("Relay client disconnected: " + session.serverId() + ".");
            }
            // Runs for every socket handed to this handler, balancing the increment in acceptLoop.
            this.activeConnections.decrementAndGet();
        }
    }

    private boolean isValidHello(ChatProtocol.HelloFrame hello) {
        if (hello == null || hello.version() != ChatProtocol.VERSION) {
            return false;
        }
        // The version must equal VERSION exactly, and the secrets are compared as UTF-8 bytes with
        // MessageDigest.isEqual.
        return MessageDigest.isEqual(
                this.secret.getBytes(StandardCharsets.UTF_8),
                hello.secret().getBytes(StandardCharsets.UTF_8)
        );
    }

    private void broadcast(String line) {
        for (ClientSession client : this.clients) {
            // A failed write drops the session from the set, but its handler keeps reading until
            // its own stream ends.
            if (!client.send(line)) {
                this.clients.remove(client);
            }
        }
    }

    @Override
    public void close() {
        // Cleared first so the accept and read failures caused by the closes below are not logged
        // as warnings.
        this.running = false;
        if (this.serverSocket != null) {
            try {
                this.serverSocket.close();
            } catch (IOException ignored) {
            }
        }
        for (ClientSession client : this.clients) {
            client.close();
        }
        this.clients.clear();
        // shutdownNow interrupts the workers, and the wait is capped at 5 seconds. An interrupt
        // during the wait is restored on this thread.
        this.executor.shutdownNow();
        try {
            this.executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Pairs a client's server id with its writer; every handler thread that broadcasts shares this
     * writer.
     */
    private static final class ClientSession {
        private final String serverId;
        private final BufferedWriter writer;

        private ClientSession(String serverId, BufferedWriter writer) {
            this.serverId = serverId;
            this.writer = writer;
        }

        private String serverId() {
            return this.serverId;
        }

        private boolean send(String line) {
            // Locked so that lines from concurrent broadcasts do not interleave on the stream.
            synchronized (this.writer) {
                try {
                    this.writer.write(line);
                    this.writer.newLine();
                    this.writer.flush();
                    return true;
                } catch (IOException exception) {
                    return false;
                }
            }
        }

        private void close() {
            synchronized (this.writer) {
                try {
                    this.writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}

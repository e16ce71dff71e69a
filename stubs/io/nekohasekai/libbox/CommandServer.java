// Stand-in for the libbox VPN core (not served by any registry): see Libbox.java.
package io.nekohasekai.libbox;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Keeps the last maxLines log lines and sends each to every connected client, a new client
 * getting the kept ones first. command.sock holds its port exactly while it runs.
 */
public final class CommandServer {
    private final int maxLines;
    private final Deque<String> lines = new ArrayDeque<>();
    private final List<DataOutputStream> clients = new ArrayList<>();
    private ServerSocket server;
    private File socketFile;
    private volatile TunnelCore service;

    public CommandServer(CommandServerHandler handler, int maxLines) {
        // The handler is dropped; libbox's server calls its handler back for requests such as a
        // service reload.
        this.maxLines = maxLines;
    }

    public void start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        socketFile = Libbox.commandSocket();
        File partial = new File(socketFile.getPath() + ".tmp");
        Files.writeString(partial.toPath(), String.valueOf(server.getLocalPort()));
        Files.move(partial.toPath(), socketFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
        Thread acceptor = new Thread(this::accept, "command-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept() {
        while (true) {
            try {
                Socket socket = server.accept();
                DataOutputStream client = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                synchronized (this) {
                    for (String line : lines) {
                        client.writeUTF(line);
                    }
                    client.flush();
                    clients.add(client);
                }
            } catch (IOException e) {
                if (server.isClosed()) {
                    return;
                }
            }
        }
    }

    public synchronized void writeMessage(int level, String message) {
        lines.addLast(message);
        while (lines.size() > maxLines) {
            lines.removeFirst();
        }
        clients.removeIf(client -> {
            try {
                client.writeUTF(message);
                client.flush();
                return false;
            } catch (IOException e) {
                return true;
            }
        });
    }

    public void setService(TunnelCore core) {
        service = core;
    }

    /** Closes the core that setService gave, if any. */
    public void closeService() {
        TunnelCore core = service;
        service = null;
        if (core != null) {
            core.close();
        }
    }

    /** Stops listening, drops the clients and deletes command.sock. */
    public synchronized void close() throws IOException {
        socketFile.delete();
        server.close();
        for (DataOutputStream client : clients) {
            client.close();
        }
        clients.clear();
    }
}

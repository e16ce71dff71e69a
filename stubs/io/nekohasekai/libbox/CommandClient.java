// Stand-in for the libbox VPN core (not served by any registry): see Libbox.java.
package io.nekohasekai.libbox;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Connects to the command server that command.sock names and hands each batch of lines it reads
 * to its handler. Only a disconnect from the server's side is reported to the handler.
 */
public final class CommandClient {
    private static final AtomicInteger references = new AtomicInteger();

    public final int refnum = references.incrementAndGet();
    private final CommandClientHandler handler;
    private volatile Socket socket;

    public CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        // Options are ignored: only log lines ever arrive, whatever commands were added, unlike
        // libbox, which subscribes to the chosen commands.
        this.handler = handler;
    }

    /** Fails when command.sock is absent or the server does not answer. */
    public void connect() throws IOException {
        int port = Integer.parseInt(Files.readString(Libbox.commandSocket().toPath()).trim());
        Socket connected = new Socket(InetAddress.getLoopbackAddress(), port);
        socket = connected;
        handler.connected();
        Thread reader = new Thread(() -> read(connected), "command-client");
        reader.setDaemon(true);
        reader.start();
    }

    private void read(Socket connected) {
        String reason;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(connected.getInputStream()))) {
            while (true) {
                List<String> batch = new ArrayList<>();
                batch.add(in.readUTF());
                while (in.available() > 0) {
                    batch.add(in.readUTF());
                }
                handler.writeLogs(new LogIterator(batch));
            }
        } catch (IOException e) {
            reason = String.valueOf(e);
        }
        if (socket == connected) {
            socket = null;
            handler.disconnected(reason);
        }
    }

    public void disconnect() throws IOException {
        Socket connected = socket;
        socket = null;
        if (connected != null) {
            connected.close();
        }
    }
}

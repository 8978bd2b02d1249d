/*
 * A second protocol user for the tests: it opens a socket to the IM port and exchanges
 * newline-separated JSON commands. A daemon reader thread parses each incoming line. Replies with
 * action res go to replies and all other commands to pushes, which tests poll directly. The
 * constructor authenticates at once by sending the account with the password's MD5. request then
 * tags each command with a random packID and waits for the reply carrying it.
 */
package com.moe.www;

import com.moe.network.utils.Command;
import com.moe.network.utils.Md5;
import com.moe.stub.StubServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A second user for the tests: a bare client of the IM protocol. */
public class ProtocolClient implements AutoCloseable {
    private final Socket socket;
    private final Writer out;
    /**
     * Only request reads this queue.
     */
    private final BlockingQueue<Command> replies = new LinkedBlockingQueue<>();
    public final BlockingQueue<Command> pushes = new LinkedBlockingQueue<>();

    public ProtocolClient(String account, String password) throws IOException {
        socket = new Socket("127.0.0.1", StubServer.IM_PORT);
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        // The thread ends when the socket closes, because readLine then returns null or throws.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    Command command = Command.parse(line);
                    ("res".equals(command.getAction()) ? replies : pushes).add(command);
                }
            } catch (IOException ignored) {
                // closed
            }
        });
        // As a daemon thread, the reader does not keep the JVM alive after the tests finish.
        reader.setDaemon(true);
        reader.start();
        // The constructor returns once the auth reply arrives, and throws IOException if none
        // comes.
        request(new Command("auth").setParam("account", account).setParam("password", Md5.md5(password)));
    }

    /** Sends the request and waits for its reply. */
    public synchronized Command request(Command request) throws IOException {
        String packID = UUID.randomUUID().toString();
        out.write(request.setParam("packID", packID).toJSON() + "\n");
        out.flush();
        try {
            // Replies with other packIDs are dropped. Each poll waits up to 10 seconds, so the
            // wait only ends once 10 seconds pass with no reply at all.
            for (Command reply; (reply = replies.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (packID.equals(reply.getStringParam("packID"))) {
                    return reply;
                }
            }
        } catch (InterruptedException e) {
            // An interrupt surfaces as IOException, the only checked exception callers declare.
            throw new IOException(e);
        }
        throw new IOException("no reply to " + request.getAction());
    }

    @Override
    public void close() throws IOException {
        // Closing the socket also ends the reader thread's loop.
        socket.close();
    }
}

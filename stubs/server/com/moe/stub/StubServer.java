// Stand-in for the app's servers (not available here): the IM server over TCP (one Command JSON
// per line), the HTTP API (form field "req" = hex of a Command JSON, reply = hex of a Command
// JSON), the upload endpoint and the file server, all in memory on 127.0.0.1. Started in-process
// by the tests and by the start (com.moe.www.Launch); `main` runs it alone.
package com.moe.stub;

import com.moe.network.utils.ByteUtils;
import com.moe.network.utils.Command;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {
    public static final int IM_PORT = 5012;
    public static final int API_PORT = 5010;
    public static final int FILE_PORT = 5011;

    /** Handles one request; the reply's params are returned (null: no reply). */
    public interface Action {
        Command handle(Session session, Command request) throws Exception;
    }

    private static StubServer instance;

    public final Store store = new Store();
    public final Map<String, Action> socketActions = new HashMap<>();
    final Map<String, Action> httpActions = new HashMap<>();
    final Map<String, Session> online = new ConcurrentHashMap<>();
    private final InetAddress loopback = InetAddress.getByName("127.0.0.1");

    /** One client connection; uid is set once it has authenticated. */
    public class Session {
        private final Writer out;
        public volatile String uid;

        Session(Writer out) {
            this.out = out;
        }

        public synchronized void send(Command command) {
            try {
                out.write(command.toJSON() + "\n");
                out.flush();
            } catch (IOException ignored) {
                // the connection is gone; its reader thread ends it
            }
        }
    }

    private StubServer() throws IOException {
        AccountActions.register(this);
        MessageActions.register(this);
        GroupActions.register(this);
        FriendActions.register(this);
        MoneyActions.register(this);
        ProfileActions.register(this);
        ExpActions.register(this);
    }

    public static synchronized StubServer start() throws IOException {
        if (instance == null) {
            StubServer server = new StubServer();
            server.listen();
            instance = server;
        }
        return instance;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("stub server on 127.0.0.1: IM " + IM_PORT + ", API " + API_PORT + ", files " + FILE_PORT);
    }

    public void onSocket(String action, Action handler) {
        socketActions.put(action, handler);
    }

    void onHttp(String action, Action handler) {
        httpActions.put(action, handler);
    }

    /** Sends a command to the user's open connection, if any. */
    public void push(String uid, Command command) {
        Session session = uid == null ? null : online.get(uid);
        if (session != null) {
            session.send(command);
        }
    }

    static Command ok() {
        return new Command().setParam("result", true);
    }

    static Command fail(String msg) {
        return new Command().setParam("result", false).setParam("msg", msg);
    }

    private void listen() throws IOException {
        ServerSocket im = new ServerSocket(IM_PORT, 50, loopback);
        daemon(() -> {
            while (true) {
                Socket socket = im.accept();
                daemon(() -> serve(socket));
            }
        });
        HttpServer api = HttpServer.create(new InetSocketAddress(loopback, API_PORT), 50);
        api.createContext("/api/", this::serveApi);
        api.createContext("/upload", exchange -> FileStore.upload(this, exchange));
        api.start();
        HttpServer files = HttpServer.create(new InetSocketAddress(loopback, FILE_PORT), 50);
        files.createContext("/", exchange -> FileStore.download(this, exchange));
        files.start();
    }

    private interface Job {
        void run() throws IOException;
    }

    private static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (IOException ignored) {
                // socket closed
            }
        }, "stub-server");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket) throws IOException {
        Session session = new Session(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                Command request = Command.parse(line);
                Command reply = run(socketActions, session, request);
                if (reply != null) {
                    reply.setParam("action", request.getAction());
                    reply.setParam("packID", request.getStringParam("packID"));
                    Command envelope = new Command("res");
                    envelope.getParams().putAll(reply.getParams());
                    session.send(envelope);
                }
            }
        } finally {
            if (session.uid != null) {
                online.remove(session.uid, session);
            }
            socket.close();
        }
    }

    private Command run(Map<String, Action> actions, Session session, Command request) {
        Action action = actions.get(request.getAction());
        if (action == null) {
            return fail("unknown action " + request.getAction());
        }
        try {
            synchronized (store) {
                return action.handle(session, request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return fail("server error: " + e);
        }
    }

    private void serveApi(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring("/api/".length());
        Command request;
        if ("POST".equals(exchange.getRequestMethod())) {
            String hex = form(readAll(exchange.getRequestBody())).get("req");
            request = Command.parse(new String(ByteUtils.hex2byte(hex), StandardCharsets.UTF_8));
        } else {
            request = new Command(action);
        }
        Command raw = new Command(action);
        raw.getParams().putAll(request.getParams());
        Command reply = run(httpActions, null, raw);
        if (reply != null && reply.getStringParam("body") != null) {
            // a plain GET page: the body as it is
            respond(exchange, 200, reply.getStringParam("body").getBytes(StandardCharsets.UTF_8));
            return;
        }
        Command envelope = new Command(action);
        if (reply != null) {
            envelope.getParams().putAll(reply.getParams());
        }
        respond(exchange, 200, ByteUtils.byte2hex(envelope.toJSON().getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

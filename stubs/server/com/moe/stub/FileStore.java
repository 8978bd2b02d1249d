// Part of the server stand-in (see StubServer): the upload endpoint (multipart "file" and "die",
// answers {code, path}) and the file server that hands the stored files back by path.
package com.moe.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

class FileStore {
    /**
     * Upload writes under this directory and download reads from it; the path returned by upload
     * is relative to it.
     */
    static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "moe-stub-files");

    static void upload(StubServer server, HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = StubServer.readAll(exchange.getRequestBody());
        // Parts are separated by "--" plus the value after boundary= in the Content-Type header,
        // matched as raw bytes.
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String dir = "c";
        String fileName = null;
        byte[] content = null;
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            // The + 2 skips the CRLF that ends the boundary line, so the part headers start right
            // after it.
            int headersStart = start + boundary.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            // The part's value runs from just after the blank line to 2 bytes before the next
            // boundary, which drops the CRLF that precedes it.
            int next = indexOf(body, boundary, headersStart);
            // The closing "--boundary--" has no boundary after it, so the loop stops there, or
            // earlier if a part has no blank line.
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] value = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            // The "die" part picks the subdirectory, which defaults to "c"; the "file" part gives
            // both the file name and the bytes.
            if (headers.contains("name=\"die\"")) {
                dir = new String(value, StandardCharsets.UTF_8);
            } else if (headers.contains("name=\"file\"")) {
                // The + 10 skips filename=" so the name runs up to the next quote.
                int nameStart = headers.indexOf("filename=\"") + 10;
                fileName = headers.substring(nameStart, headers.indexOf('"', nameStart));
                content = value;
            }
            start = next;
        }
        // With no file part the client gets code 0 and an empty path, and nothing is written.
        if (content == null) {
            StubServer.respond(exchange, 200, "{\"code\":0,\"path\":\"\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The extension keeps its dot: "cat.png" gives ".png", and a name with no dot gives "".
        String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : "";
        // A random UUID with its dashes removed names the file, so two uploads never share a path;
        // for example "c/<32 hex chars>.png".
        String path = dir + "/" + UUID.randomUUID().toString().replace("-", "") + ext;
        File target = new File(ROOT, path);
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), content);
        StubServer.respond(exchange, 200, ("{\"code\":1,\"path\":\"" + path + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    static void download(StubServer server, HttpExchange exchange) throws IOException {
        // The request path is resolved under ROOT, so "/c/x.png" reads ROOT/c/x.png, which is the
        // path upload answered.
        File file = new File(ROOT, exchange.getRequestURI().getPath());
        // A missing path, or a path that is a directory, gives 404 with an empty body.
        if (!file.isFile()) {
            StubServer.respond(exchange, 404, new byte[0]);
            return;
        }
        StubServer.respond(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    /**
     * A plain byte-by-byte search that returns the first match at or after from. It returns -1
     * when there is no match, and also when the pattern is longer than the bytes that remain,
     * because the loop then never runs.
     */
    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}

/*
 * Stand-in for a Sync Gateway, a server that can't be had here: it serves the documents of a JSON
 * file (an array of objects, each with an "_id") to the pull replicator, on 127.0.0.1, with one
 * username and password (HTTP basic auth).
 *
 *   java stubs/sync-gateway/SyncGateway.java <port> <username> <password> <documents.json>
 *
 * GET /<db>/_changes?include_docs=true&since=<seq> answers the documents after seq, a document's
 * seq being its position in the file (read anew for every request, so appended documents follow).
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class SyncGateway {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String credentials = "Basic " + Base64.getEncoder()
                .encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
        Path documents = Path.of(args[3]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            int status = 200;
            String body;
            if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"SyncGateway\"");
                status = 401;
                body = "{\"error\":\"Unauthorized\",\"reason\":\"Login required\"}";
            } else if (!exchange.getRequestURI().getPath().matches("/[^/]+/_changes")) {
                status = 404;
                body = "{\"error\":\"not_found\",\"reason\":\"missing\"}";
            } else {
                body = changes(Files.readString(documents), parameter(query, "since", "0"),
                        "true".equals(parameter(query, "include_docs", "false")));
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Sync Gateway stand-in listening on " + server.getAddress() + ", documents from " + documents);
    }

    static String parameter(String query, String name, String fallback) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return fallback;
    }

    static String changes(String json, String since, boolean includeDocs) {
        List<String[]> docs = new ArrayList<>();
        scan(json, 0, docs);
        long after = Long.parseLong(since);
        StringBuilder results = new StringBuilder();
        for (int seq = (int) after + 1; seq <= docs.size(); seq++) {
            String doc = docs.get(seq - 1)[1];
            List<String[]> members = new ArrayList<>();
            scan(doc, 0, members);
            String id = members.stream().filter(m -> m[0].equals("\"_id\"")).findFirst().orElseThrow()[1];
            if (results.length() > 0) results.append(',');
            results.append("{\"seq\":").append(seq).append(",\"id\":").append(id);
            if (includeDocs) results.append(",\"doc\":").append(doc);
            results.append('}');
        }
        return "{\"results\":[" + results + "],\"last_seq\":" + Math.max(after, docs.size()) + "}";
    }

    /**
     * Returns the index just past the JSON value at i, and adds the members of that value, if it
     * is an object or array, to out as raw {key, value} text (key null for an array element).
     */
    static int scan(String s, int i, List<String[]> out) {
        i = space(s, i);
        char c = s.charAt(i);
        if (c == '"') {
            for (i++; s.charAt(i) != '"'; i++) {
                if (s.charAt(i) == '\\') i++;
            }
            return i + 1;
        }
        if (c != '{' && c != '[') {
            while (i < s.length() && ",:]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            return i;
        }
        i = space(s, i + 1);
        if (s.charAt(i) == '}' || s.charAt(i) == ']') return i + 1;
        while (true) {
            String key = null;
            if (c == '{') {
                int end = scan(s, i, null);
                key = s.substring(space(s, i), end);
                i = space(s, end) + 1;
            }
            int start = space(s, i);
            int end = scan(s, start, null);
            if (out != null) out.add(new String[] {key, s.substring(start, end)});
            i = space(s, end);
            if (s.charAt(i++) != ',') return i;
        }
    }

    static int space(String s, int i) {
        while (Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }
}

// Stand-in for the GitLab server that io.zennenex.project.Tag calls; it is not GitLab.
// It serves only the call Tag makes through gitlab4j-api: POST /api/v4/projects/{path}/repository/tags
// with the form fields tag_name and ref. It keeps the tags created for each project, answers 201
// with the new tag, 400 when the project already has a tag of that name, and prints each tag made.
// Start: java stubs/GitLabStub.java [PORT]   (listens on 127.0.0.1, port 8929 by default)

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GitLabStub {
    private static final String PREFIX = "/api/v4/projects/";
    private static final String SUFFIX = "/repository/tags";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8929;
        Map<String, Map<String, String>> tags = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PREFIX, exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            int status;
            String body;
            if (!"POST".equals(exchange.getRequestMethod()) || !path.endsWith(SUFFIX)) {
                status = 404;
                body = message("404 Not Found");
            } else {
                String project = decode(path.substring(PREFIX.length(), path.length() - SUFFIX.length()));
                Map<String, String> form = new HashMap<>();
                for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] pair = field.split("=", 2);
                    form.put(decode(pair[0]), pair.length > 1 ? decode(pair[1]) : "");
                }
                String name = form.get("tag_name");
                String ref = form.get("ref");
                if (name == null || ref == null) {
                    status = 400;
                    body = message("tag_name and ref are required");
                } else if (tags.computeIfAbsent(project, p -> new ConcurrentHashMap<>()).putIfAbsent(name, ref) != null) {
                    status = 400;
                    body = message("Tag " + name + " already exists");
                } else {
                    status = 201;
                    body = "{\"name\":" + quote(name) + ",\"commit\":{\"id\":" + quote(ref) + "}}";
                    System.out.println("tag " + name + " created on " + project + " at " + ref);
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("GitLab stand-in listening on http://127.0.0.1:" + port);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String message(String text) {
        return "{\"message\":" + quote(text) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}

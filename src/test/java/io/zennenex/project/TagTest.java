/*
 * Runs Tag against an in-process HTTP server that stands in for GitLab's tag-creation endpoint.
 * Before each test the server starts on a free loopback port, and its address is published as the
 * gitlab.server system property; after the test it stops and the property is cleared. The handler
 * logs each request as "project tag ref" and remembers created project and tag pairs. The first
 * request for a pair gets 201, any repeat gets 400, so the test can count which tags Tag tries and
 * whether it retries after a failure.
 */
package io.zennenex.project;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TagTest {
    private HttpServer server;
    /** "project tag ref" of every tag request, in order. */
    private final List<String> requests = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Local to one startServer call, so every test begins with no tags.
        HashSet<String> created = new HashSet<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v4/projects/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            // The project path between the prefix and /repository/tags arrives URL-encoded, e.g.
            // Inceptor2g%2FCoreEngine, and is decoded to Inceptor2g/CoreEngine.
            String project = URLDecoder.decode(path.substring("/api/v4/projects/".length(), path.indexOf("/repository/tags")), "UTF-8");
            HashMap<String, String> form = new HashMap<>();
            // The \A delimiter makes Scanner return the whole body as one token, which is then
            // split into name=value fields; every field must contain '='.
            for (String field : new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next().split("&")) {
                form.put(field.split("=")[0], URLDecoder.decode(field.split("=")[1], "UTF-8"));
            }
            requests.add(project + " " + form.get("tag_name") + " " + form.get("ref"));
            boolean isNew = created.add(project + " " + form.get("tag_name"));
            byte[] body = (isNew ? "{\"name\":\"" + form.get("tag_name") + "\"}" : "{\"message\":\"Tag already exists\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // Headers with the exact body length must be sent before the body is written.
            exchange.sendResponseHeaders(isNew ? 201 : 400, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Port 0 makes the OS pick a free port, which is read back here.
        System.setProperty("gitlab.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("gitlab.server");
    }

    @Test
    public void tagsEachMappedProjectOnceAndRetriesSharedProjectAfterFailure() {
        HashMap<String, String> commits = new HashMap<>();
        commits.put("Spark Project Core", "abc111");
        commits.put("Not A Mapped Title", "fff000");
        commits.put("Inceptor Query Language", "def222");
        commits.put("Hive Query Language", "def222");
        Tag tag = new Tag("token");

        tag.tag(commits, "v1");
        // The unmapped title yields no request. The two query-language titles share one project
        // and commit, so after the first succeeds the second is not sent, giving exactly 2
        // requests.
        assertEquals(new HashSet<>(Arrays.asList("Inceptor2g/CoreEngine v1 abc111", "Inceptor2g/hive-0.12.0-zennenex v1 def222")),
                new HashSet<>(requests));
        assertEquals(2, requests.size());

        // Every tag now exists, so each fails and the shared project is tried for both its titles.
        requests.clear();
        tag.tag(commits, "v1");
        // CoreEngine once plus the shared project once per title gives 1 + 2 = 3.
        assertEquals(3, requests.size());
    }
}

/*
 * Tests the booter end to end. Each test writes a local property list into an app folder, and a
 * remote list with its files into a repo folder that an in-process HTTP server serves. It then
 * runs Booter in a child JVM from the app folder and checks the combined output, the exit code,
 * the paths the server was asked for and the files left on disk. Helper methods write each file
 * and build its id, path and MD5 lines, so tests only give file contents.
 */
package com.evtavan.kkt.booter;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Запускает загрузчик в отдельной JVM в папке приложения, репозиторий обновлений раздается из временной папки.
 */
class BooterTest {
    /**
     * JUnit gives each test a fresh folder, so app and repo always start empty.
     */
    @TempDir
    Path dir;
    /**
     * Synchronized because the handler adds paths on the server's own thread while assertions read
     * them on the test thread.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private String appBase;
    private Path app;
    private Path repo;
    private Path localList;
    private Path remoteList;
    /**
     * Set by each run call and read by the assertions that follow it.
     */
    private int exitCode;

    @BeforeEach
    void startRepository() throws Exception {
        app = Files.createDirectories(dir.resolve("app"));
        localList = Files.createDirectories(app.resolve("booter")).resolve("booter.properties");
        repo = Files.createDirectories(dir.resolve("repo"));
        remoteList = repo.resolve("booter.properties");
        // Port 0 lets the system pick a free port; appBase is built from the real port once the
        // server starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Drops the leading slash so "/lib/b.txt" resolves to "lib/b.txt" under repo.
            String path = exchange.getRequestURI().getPath().substring(1);
            requests.add(path);
            Path file = repo.resolve(path);
            boolean found = Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            // A length of -1 means no body, so a 404 sends nothing; 0 would ask for a chunked body
            // of unknown length.
            exchange.sendResponseHeaders(found ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Must be set before any writeList call, because both lists embed it.
        appBase = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterEach
    void stopRepository() {
        server.stop(0);
    }

    @Test
    void downloadsChangedFilesSavesListAndRunsNewCmdLine() throws Exception {
        // a.txt differs from the remote copy, while c.txt already matches its remote hash.
        writeList(localList, "cat a.txt", file(app, "a", "a.txt", "old\n") + file(app, "c", "c.txt", "same\n"));
        String remote = writeList(remoteList, "cat a.txt lib/b.txt c.txt", file(repo, "a", "a.txt", "new\n")
                + file(repo, "b", "lib/b.txt", "added\n") + file(repo, "c", "c.txt", "same\n"));

        String output = run();

        assertEquals(0, exitCode, output);
        assertTrue(output.endsWith("a.txt..Ok\nnew\nadded\nsame"), output);
        // c.txt is never requested, which shows that files whose hash matches are skipped.
        assertEquals(new HashSet<String>(Arrays.asList("booter.properties", "a.txt", "lib/b.txt")), new HashSet<String>(requests));
        // The saved list equals the remote text without its trailing newline.
        assertEquals(remote.trim(), read(localList));
    }

    @Test
    void hashMismatchStopsUnlessContinueIfUpdateFails() throws Exception {
        String local = writeList(localList, "echo old", file(app, "a", "a.txt", "old\n"));
        file(repo, "a", "a.txt", "new\n");
        // The hash 0123 can never equal a 32-digit MD5, so the download must fail its check.
        writeList(remoteList, "echo new", "file.a.path=a.txt\nfile.a.hash=0123\n");

        String output = run();
        assertTrue(output.contains("a.txt..Invalid hash. Expected:  0123 received: "), output);
        assertTrue(output.endsWith("Update error. Please restart application"), output);
        assertEquals(1, exitCode);
        // A failed update leaves the old list and old file in place and removes the partial
        // .download file.
        assertEquals(local, read(localList));
        assertFalse(Files.exists(app.resolve("a.txt.download")));
        assertEquals("old\n", read(app.resolve("a.txt")));

        // With the option set, the booter runs the old command line instead of stopping.
        assertTrue(run("-Dcontinue.if.update.fails=true").endsWith("\nold"));
        assertEquals(0, exitCode);
    }

    @Test
    void refusesPathOutsideApplicationFolder() throws Exception {
        writeList(localList, "echo old", "");
        // The path climbs out of the app folder through "..".
        writeList(remoteList, "echo new", "file.x.path=../x.txt\nfile.x.hash=0123\n");

        String output = run();

        assertTrue(output.contains("Downloading file: ../x.txt..Error"), output);
        assertEquals(1, exitCode);
        // Only the list is fetched, so the bad path is refused before any download starts.
        assertEquals(Collections.singletonList("booter.properties"), requests);
        assertFalse(Files.exists(dir.resolve("x.txt")));
    }

    @Test
    void missingUpdateInformationStopsUnlessContinueIfUpdateFails() throws Exception {
        // No remote list is written, so the server answers 404.
        writeList(localList, "echo default", "");

        String output = run();
        assertTrue(output.contains("Update file not found on address " + appBase + "booter.properties"), output);
        assertTrue(output.endsWith("Unable to load update information. Check your internet connection"), output);
        assertEquals(1, exitCode);

        writeList(app.resolve("other.properties"), "echo other", "");
        // The path is resolved from the child's working directory, which is the app folder.
        output = run("-Dcontinue.if.update.fails=true", "-Dbooter.properties.path=other.properties");
        assertTrue(output.endsWith("\nother"), output);
        assertEquals(0, exitCode);
    }

    @Test
    void missingLocalPropertiesStops() throws Exception {
        // Neither list exists here.
        String output = run();

        assertTrue(output.contains("Properties file not found"), output);
        assertEquals(1, exitCode);
    }

    private String file(Path folder, String id, String path, String text) throws Exception {
        Path file = folder.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(UTF_8));
        // BigInteger(1, ...) reads the digest as positive, and %032x pads it to 32 lowercase hex
        // digits.
        byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8));
        // For example, id "a" gives "file.a.path=a.txt" and "file.a.hash=<hex>" on two lines.
        return "file." + id + ".path=" + path + "\nfile." + id + ".hash=" + String.format("%032x", new BigInteger(1, hash)) + "\n";
    }

    private String writeList(Path list, String cmdLine, String files) throws Exception {
        String text = "appBase=" + appBase + "\ncmdLine=" + cmdLine + "\n" + files;
        Files.write(list, text.getBytes(UTF_8));
        return text;
    }

    private static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), UTF_8);
    }

    private String run(String... options) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(Arrays.asList(options));
        // The child loads compiled classes from target/classes, resolved against the test's
        // working directory.
        command.addAll(Arrays.asList("-cp", Paths.get("target", "classes").toAbsolutePath().toString(), Booter.class.getName()));
        // Running in the app folder lets the booter find booter/booter.properties by a relative
        // path; stderr is merged into the output.
        Process process = new ProcessBuilder(command).directory(app.toFile()).redirectErrorStream(true).start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            // All output is read before waitFor, so the child never blocks on a full pipe; lines
            // are joined with no trailing newline, which the endsWith checks rely on.
            String output = reader.lines().collect(Collectors.joining("\n"));
            exitCode = process.waitFor();
            return output;
        }
    }
}

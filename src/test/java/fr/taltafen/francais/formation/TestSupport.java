package fr.taltafen.francais.formation;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import fr.taltafen.francais.formation.activity.SouscriptionHomeActivity;
import fr.taltafen.francais.formation.async.GetAllSouscriptionDataTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** What the tests share: the stand-in server on a copy of its data, and running the main looper. */
public class TestSupport {

    /** The copy of the data files that the server last started on. */
    public static Path serverData;

    /** Starts the stand-in server where the app's strings point, on a copy of the data files. */
    public static StubServer startServer() throws IOException {
        Path copy = Files.createTempDirectory("stubdata");
        Path data = StubServer.defaultDataDir();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(data)) {
            files = walk.collect(Collectors.toList());
        }
        for (Path file : files) {
            Path target = copy.resolve(data.relativize(file).toString());
            if (Files.isDirectory(file)) {
                Files.createDirectories(target);
            } else {
                Files.copy(file, target);
                Files.setLastModifiedTime(target, Files.getLastModifiedTime(file));
            }
        }
        serverData = copy;
        return StubServer.start(copy, StubServer.PORT);
    }

    /**
     * Runs the main looper, letting background work (AsyncTask, HTTP) go on, until done holds.
     * The looper is advanced in steps: the progress dialog's endless animation never lets it idle.
     */
    public static void runUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The file an ImageView last showed from a Uri (ImageView keeps the Uri it decoded), or null. */
    public static String shownFile(ImageView view) {
        Object uri = ReflectionHelpers.getField(view, "mUri");
        return view.getDrawable() == null || uri == null ? null : uri.toString();
    }

    /**
     * A bare server on 127.0.0.1:port that writes, for each request, what answer gives for its head
     * (ISO-8859-1, so bytes pass as they are), then drops the connection: a cut answer is a network drop.
     * Closing it frees the port.
     */
    public static AutoCloseable rawServer(int port, Function<String, String> answer) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    StringBuilder head = new StringBuilder();
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        head.append(line).append('\n');
                    }
                    socket.getOutputStream().write(answer.apply(head.toString()).getBytes(StandardCharsets.ISO_8859_1));
                } catch (IOException e) {
                    // closed
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return () -> {
            server.close();
            thread.join();
        };
    }

    /** An answer of 200 with these headers whose body breaks off after its first chunk. */
    public static String cutAnswer(String headers, String firstChunk) {
        return "HTTP/1.1 200 OK\r\n" + headers + "Transfer-Encoding: chunked\r\n\r\n"
                + Integer.toHexString(firstChunk.length()) + "\r\n" + firstChunk + "\r\n";
    }

    /** Replaces text in a data file of the server's copy. */
    public static void editServerData(String file, String from, String to) throws IOException {
        Path path = serverData.resolve(file);
        Files.writeString(path, Files.readString(path).replace(from, to));
    }

    /**
     * Set up (on) or undo (off) a subscription test: a new sync task (a singleton keeping its first
     * caller), frames only as the clock advances (so setup() returns while a progress dialog spins),
     * spinners telling their listener of a new selection as on a device, not on each setSelection.
     */
    public static void subscriptionTest(boolean on) {
        if (on) {
            ReflectionHelpers.setStaticField(GetAllSouscriptionDataTask.class, "INSTANCE", null);
            ShadowChoreographer.setPaused(true);
            System.setProperty("robolectric.useRealSpinnerSelection", "true");
        } else {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    /** Opens the subscription home and waits until its full sync has stored the sessions. */
    public static SouscriptionHomeActivity syncedHome() {
        SouscriptionHomeActivity home = Robolectric.buildActivity(SouscriptionHomeActivity.class).setup().get();
        Object task = ReflectionHelpers.getStaticField(GetAllSouscriptionDataTask.class, "INSTANCE");
        runUntil(() -> !(Boolean) ReflectionHelpers.getField(task, "syncAll"));
        return home;
    }
}

package com.lorvaFen.airMobility.client.android;

import static org.junit.Assert.fail;

import com.lorvaFen.airMobility.client.android.storage.ConfigValuesStore;
import com.lorvaFen.airMobility.stubs.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * Test support: the stand-in server (stubs/) in-process on a free loopback port, serving a copy of
 * stubs/data, with the running app's serverUrl setting (memory and store) pointed at it.
 */
public class StandIn {
    public final HttpServer server;
    public final File folder;
    public final String url;

    private StandIn(HttpServer server, File folder) {
        this.server = server;
        this.folder = folder;
        // Port 0 asks for a free port, so the URL is built from the port actually bound.
        this.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/airmobility";
    }

    public static StandIn start() throws Exception {
        final Path source = new File("stubs/data").toPath();
        // Each start gets a fresh temporary copy, so kept records and extra forms never reach
        // stubs/data.
        final Path target = Files.createTempDirectory("standin");
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Any path containing "received" is skipped, so records from earlier runs are not
                // copied and records() counts from zero.
                if (path.toString().contains("received")) continue;
                // Files.walk lists a directory before its contents, so the directories exist
                // before their files are copied.
                Path copy = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(copy);
                else Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        StandIn standIn = new StandIn(StandInServer.start(0, target.toFile()), target.toFile());
        CustomApplication context = (CustomApplication) RuntimeEnvironment.getApplication();
        // The URL is written to both the store and the in-memory settings, so both the current run
        // and later reads of the store use it.
        new ConfigValuesStore(context).setValue("serverUrl", standIn.url);
        context.getAmApplication().getConfigValues().setValue("serverUrl", standIn.url);
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    /** The records the stand-in has kept, as files. */
    public File[] records() {
        File[] files = new File(folder, "received").listFiles((dir, name) -> name.contains("-record-") && name.endsWith(".xml"));
        // listFiles returns null while the received folder does not exist. That case gives an
        // empty array.
        return files == null ? new File[0] : files;
    }

    /** Runs the main looper until the condition holds (background threads post to it), 15 s at most. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The deadline uses wall-clock time. Each round runs the looper, checks the condition, and
        // then sleeps 20 ms so background threads can post.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not reached in time");
    }
}

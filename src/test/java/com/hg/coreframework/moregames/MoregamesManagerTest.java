/*
 * Tests MoregamesManager's cache, a folder under the main activity's cache dir holding index.html,
 * data.json and icon_<name>.png files, from which icons are picked and sent to the engine as
 * fireOnIconLoaded bytes. fillCache writes a known cache, and a loopback HttpServer serves zip
 * bodies with a Last-Modified header, so a download can unpack, be answered 304, or fail. Pressing
 * Play on MoregamesActivity starts an update that play() waits for by polling the private static
 * mIsCacheUpdating, and setPlatform swaps the static download URL by reflection. Call order and
 * icon bytes are read back from NativeRecord.
 */
package com.hg.coreframework.moregames;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.hg.coreframework.AppTest;
import com.hg.coreframework.Platform;
import com.hg.coreframework.R;
import com.sun.net.httpserver.HttpServer;

import engine.NativeRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class MoregamesManagerTest extends AppTest
{
    private static final String AUTHORITY = "com.hg.coreframework.moregames";
    /**
     * Sent as Last-Modified on every answer; a request whose If-Modified-Since equals it gets 304,
     * so a repeat download of an unchanged zip is skipped.
     */
    private static final String STAMP     = "Mon, 01 Jan 2024 00:00:00 GMT";
    // This app's package picks the second group over the first; its own banner "self" is left out.
    private static final String DATA      = "{\"groups\":[{\"packages\":[],\"fixedBanners\":[\"a\"]},"
        + "{\"packages\":[\"com.hg.coreframework\"],\"fixedBanners\":[\"b\",\"self\",\"c\"]}],"
        + "\"banners\":{\"b\":{\"packages\":[]},\"c\":{\"packages\":[\"com.other\"]},\"self\":{\"packages\":[\"com.hg\"]}}}";

    /**
     * Zip bodies by request path; a path that is not in the map gets 404.
     */
    private final Map<String, byte[]> bodies = new HashMap<>();
    private HttpServer server;
    /**
     * Counts 304 answers, which proves the second update sent the stored Last-Modified.
     */
    private int notModified;

    @After
    public void stopServer()
    {
        // Tests that never call serve() leave server null; stop(0) stops at once, without a grace
        // delay.
        if(server != null)
            server.stop(0);
    }

    @Test
    public void initWithCacheSendsThePickedIcon() throws Exception
    {
        startApp();
        fillCache();
        MoregamesManager.init("android", AUTHORITY);
        assertEquals(Arrays.asList("fireOnInitCompleted", "fireOnIconLoaded"), NativeRecord.names());
        // init alone sends the first icon of the picked list, the content "B" of b's file.
        assertEquals(Arrays.asList("B"), icons());
    }

    @Test
    public void cacheUpdateUnpacksThenSkipsThenFails() throws Exception
    {
        startApp();
        fillCache();
        MoregamesManager.init("android", AUTHORITY);
        // Moves on to c before the update, so the test can show that the update restarts the
        // rotation.
        MoregamesManager.loadNextMoregamesIcon();
        // The new data has one group z, y, x with no package limits, so the first icon of a fresh
        // list is z.
        bodies.put("/mg.zip", zip("index.html", "<p>new</p>", "data.json",
            "{\"groups\":[{\"packages\":[],\"fixedBanners\":[\"z\",\"y\",\"x\"]}],\"banners\":{\"z\":{\"packages\":[]},\"y\":{\"packages\":[]},\"x\":{\"packages\":[]}}}",
            "icon_z.png", "Z", "icon_y.png", "Y", "icon_x.png", "X"));
        setPlatform(serve() + "/mg.zip");

        // The update unpacks the zip over the cache, removes files that are no longer listed, such
        // as icon_b.png, and then sends z.
        play();
        assertEquals("<p>new</p>", read("index.html"));
        assertFalse(new File(cache(), "icon_b.png").exists());
        // A fresh list from index 0: the old list and stored index are gone.
        assertEquals(Arrays.asList("B", "C", "Z"), icons());

        play();
        // Same URL again: the request carries the stored stamp, so the server answers 304 and
        // nothing changes.
        assertEquals(1, notModified);

        // Nothing listens on a port that was just closed, so the download fails; the cache stays
        // and no icon is sent.
        setPlatform("http://127.0.0.1:" + closedPort() + "/mg.zip");
        play();
        assertEquals("<p>new</p>", read("index.html"));
        assertEquals(Arrays.asList("B", "C", "Z"), icons());
    }

    @Test
    public void brokenDownloadsKeepTheCache() throws Exception
    {
        startApp();
        fillCache();
        MoregamesManager.init("android", AUTHORITY);
        bodies.put("/junk", "not a zip".getBytes(UTF_8));
        String base = serve();
        for(String path : new String[] {"/missing", "/junk"})
        {
            setPlatform(base + path);
            play();
            // The path is the assert message, so a failure shows whether the 404 or the non-zip
            // body broke the cache.
            assertEquals(path, "<p>cached</p>", read("index.html"));
        }
        // Neither failed download sends an icon, so only init's B is recorded.
        assertEquals(Arrays.asList("B"), icons());
    }

    @Test
    public void nextIconRotates() throws Exception
    {
        startApp();
        fillCache();
        MoregamesManager.init("android", AUTHORITY);
        MoregamesManager.loadNextMoregamesIcon();
        MoregamesManager.loadNextMoregamesIcon();
        // Each call advances through b and c and wraps after the last: B, C, B.
        assertEquals(Arrays.asList("B", "C", "B"), icons());
    }

    @Test
    public void displayShowsCacheOrUrlOrFallsBackToPlay() throws Exception
    {
        startApp();
        fillCache();
        MoregamesManager.init("android", AUTHORITY);
        MoregamesActivity screen = openScreen();
        WebView webView = screen.findViewById(R.id.moregames_webview);
        // The WebView is sized to the full screen width.
        assertEquals(Platform.getDisplayMetrics().widthPixels, webView.getLayoutParams().width);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals("content://" + AUTHORITY + "/index.html", url);
        try(InputStream in = screen.getContentResolver().openInputStream(Uri.parse(url)))
        {
            // The page loads through the content provider, which must give back the cached bytes.
            assertEquals("<p>cached</p>", new String(in.readAllBytes(), UTF_8));
        }

        new File(cache(), "index.html").delete();
        NativeRecord.clear();
        MoregamesManager.displayMoregames();
        // With index.html gone, displaying only records fireOnPlayButtonClickedJNI.
        assertEquals(Arrays.asList("fireOnPlayButtonClickedJNI"), NativeRecord.names());

        // With a URL instead of "android" as the first argument, the screen loads that URL as is.
        MoregamesManager.init("http://localhost/more", AUTHORITY);
        webView = openScreen().findViewById(R.id.moregames_webview);
        assertEquals("http://localhost/more", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void playFiresAndClosesTheScreen()
    {
        startApp();
        MoregamesManager.init("http://localhost/more", AUTHORITY);
        MoregamesActivity screen = openScreen();
        screen.findViewById(R.id.moregames_play).performClick();
        // Play reports to the engine and finishes the screen; with a URL, init records
        // fireOnInitCompleted and sends no icon.
        assertEquals(Arrays.asList("fireOnInitCompleted", "fireOnPlayButtonClickedJNI"), NativeRecord.names());
        assertTrue(screen.isFinishing());
    }

    private static MoregamesActivity openScreen()
    {
        MoregamesManager.displayMoregames();
        // displayMoregames starts MoregamesActivity from the main activity; building it from that
        // intent runs it as Android would.
        Intent intent = shadowOf(Platform.getMainActivity()).getNextStartedActivity();
        assertEquals(MoregamesActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MoregamesActivity.class, intent).setup().get();
    }

    /** Presses Play, which starts a cache update, and waits a bounded time for the update to end. */
    private static void play() throws InterruptedException
    {
        openScreen().findViewById(R.id.moregames_play).performClick();
        // Up to 100 waits of 50 ms, about five seconds, so that a stuck update fails the assert
        // below instead of hanging the test.
        for(int i = 0; i < 100 && updating(); i++)
            Thread.sleep(50);
        assertFalse(updating());
    }

    private static boolean updating()
    {
        // The name must match the private static field in MoregamesManager, or reflection fails.
        return ReflectionHelpers.getStaticField(MoregamesManager.class, "mIsCacheUpdating");
    }

    private static void setPlatform(String url)
    {
        ReflectionHelpers.setStaticField(MoregamesManager.class, "mMoregamesPlatform", url);
    }

    /** Serves the bodies on loopback with a Last-Modified, 304 when asked with it, 404 for other paths. */
    private String serve() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler for every path: the body decides between 404, 304 and 200, and Last-Modified
        // goes on every answer.
        server.createContext("/", exchange -> {
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Last-Modified", STAMP);
            if(body == null)
                exchange.sendResponseHeaders(404, -1);
            else if(STAMP.equals(exchange.getRequestHeaders().getFirst("If-Modified-Since")))
            {
                notModified++;
                exchange.sendResponseHeaders(304, -1);
            }
            else
            {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            // Closes the exchange on every branch, which ends the response.
            exchange.close();
        });
        server.start();
        // Port 0 above lets the system pick a free port, which is read back here.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static int closedPort() throws IOException
    {
        // Binds a free port and closes it on return, so nothing listens there when the test
        // connects.
        try(ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    private static File cache()
    {
        // Uses the main activity's cache dir, so it needs startApp first.
        return new File(Platform.getMainActivity().getCacheDir(), MoregamesManager.CACHE_SUBDIR);
    }

    private static String read(String name) throws IOException
    {
        return new String(Files.readAllBytes(new File(cache(), name).toPath()), UTF_8);
    }

    private static void fillCache() throws IOException
    {
        // Pairs of name and content; each icon's content is a single letter, which icons() turns
        // back into text.
        String[] files = {"index.html", "<p>cached</p>", "data.json", DATA, "icon_a.png", "A", "icon_b.png", "B",
            "icon_c.png", "C", "icon_self.png", "S"};
        // The subfolder does not exist in a fresh app, so it is created before writing.
        cache().mkdirs();
        for(int i = 0; i < files.length; i += 2)
            Files.write(new File(cache(), files[i]).toPath(), files[i + 1].getBytes(UTF_8));
    }

    private static byte[] zip(String... files) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try(ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            for(int i = 0; i < files.length; i += 2)
            {
                // Entries have plain names, and the update unpacks them straight into the cache
                // folder, where read() finds them.
                zip.putNextEntry(new ZipEntry(files[i]));
                zip.write(files[i + 1].getBytes(UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** The icons sent to the engine so far, as text. */
    private static List<String> icons()
    {
        List<String> icons = new ArrayList<>();
        // Only fireOnIconLoaded calls count; their first argument is the icon file's bytes.
        for(NativeRecord.Call call : NativeRecord.calls())
            if(call.name.equals("fireOnIconLoaded"))
                icons.add(new String((byte[]) call.args[0], UTF_8));
        return icons;
    }
}

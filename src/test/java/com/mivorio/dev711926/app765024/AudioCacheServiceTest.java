package com.mivorio.dev711926.app765024;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Looper;

import com.mivorio.dev711926.app765024.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** The jobs of AudioCacheService, run through its intents and the services it starts, against a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String P = "com.mivorio.dev711926.app765024.";
	private static final byte[] AUDIO = "RIFF....WAVEfmt fake audio bytes".getBytes();

	/**
	 * volatile because the server's pool threads read it while the test swaps in new bytes for the
	 * overwrite case.
	 */
	private volatile byte[] served = AUDIO;
	/**
	 * Synchronized because the server's pool threads add to it while the test reads it.
	 */
	private final List<String> acceptHeaders = Collections.synchronizedList(new ArrayList<String>());
	private ExecutorService executor;
	private HttpServer server;
	private String base;
	private Application app;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private int startId;

	@Before
	public void setUp() throws IOException {
		executor = Executors.newCachedThreadPool();
		// Port 0 lets the system pick a free loopback port; base is then built from the address
		// actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::serve);
		// A cached pool, so a long slow.wav response does not hold up other requests.
		server.setExecutor(executor);
		server.start();
		base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
		app = RuntimeEnvironment.getApplication();
		// The network is on by default; downloadWithoutNetworkQueuesNothing turns it off.
		setNetwork(true);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		server.stop(0);
		// shutdownNow interrupts a slow.wav handler that is still sending.
		executor.shutdownNow();
	}

	private void serve(HttpExchange exchange) throws IOException {
		acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
		String path = exchange.getRequestURI().getPath();
		OutputStream out = exchange.getResponseBody();
		if (path.equals("/a.wav")) {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			byte[] bytes = served;
			exchange.sendResponseHeaders(200, bytes.length);
			out.write(bytes);
		} else if (path.equals("/page.wav")) {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			// A length of 0 sends the body chunked. The HTML content type is what must make this
			// download fail.
			exchange.sendResponseHeaders(200, 0);
			out.write("<html>Login</html>".getBytes());
		} else if (path.equals("/slow.wav")) {
			// Streams small chunks until the client goes away (or about 10 s pass).
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, 0);
			try {
				for (int i = 0; i < 500; i++) {
					out.write(new byte[512]);
					out.flush();
					Thread.sleep(20);
				}
			} catch (IOException | InterruptedException e) {
				// The client went away or the pool was shut down, so the response ends here.
				return;
			}
		} else {
			// -1 means no body.
			exchange.sendResponseHeaders(404, -1);
		}
		exchange.close();
	}

	private void setNetwork(boolean connected) {
		ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
		// A null active network reads as offline.
		shadowOf(manager).setActiveNetworkInfo(connected
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED)
				: null);
	}

	private void start(String action, String extra, String value) {
		// Actions and extras carry the package prefix, so "DOWNLOAD" becomes P +
		// "AudioCache.action.DOWNLOAD".
		Intent intent = new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	private Intent nextStarted(Class<?> cls) {
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull("no service started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Runs the next started service of the given class the way the framework would, then delivers its broadcasts. */
	private <T extends IntentService> Intent run(Class<T> cls) {
		Intent intent = nextStarted(cls);
		// handleIntent runs the job on the test thread, so it is finished when this returns.
		Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
		idle();
		return intent;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 1000 rounds of 10 ms, about 10 s, running the main looper in each round.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	private Intent lastBroadcast(String action) {
		Intent found = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if ((P + action).equals(intent.getAction())) found = intent;
		return found;
	}

	private List<String> statusChanges(String uri) {
		List<String> states = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if ((P + "AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction())
					&& uri.equals(intent.getStringExtra(P + "extra.FILE")))
				states.add(intent.getStringExtra(P + "extra.STATUS"));
		return states;
	}

	private String download(String uri) {
		start("DOWNLOAD", "FROM_URI", uri);
		run(FileDownloader.class);
		// The path is returned even when the download failed; callers check whether the file
		// exists.
		return service.getFilePath(uri);
	}

	@Test
	public void downloadCachesTheFileThenAnswersAlreadyInCache() throws IOException {
		String uri = base + "/a.wav";
		Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)
				.putExtra(P + "extra.AUTOPLAY", true);
		controller.withIntent(intent).startCommand(0, ++startId);
		run(FileDownloader.class);

		File file = new File(service.getFilePath(uri));
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertEquals(new File(service.getCachePath()), file.getParentFile());
		assertEquals(Arrays.asList("audio/*"), acceptHeaders);
		assertTrue(service.getCacheItem(uri).completed);
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
		assertEquals(uri, lastBroadcast("AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
		Intent downloaded = lastBroadcast("AudioCache.broadcast.DOWNLOADED");
		assertEquals(file.getPath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
		assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));

		// A second download of a cached file starts no downloader and answers ALREADY_IN_CACHE
		// with the same path.
		start("DOWNLOAD", "FROM_URI", uri);
		idle();
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(file.getPath(), lastBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		// The status sequence across both requests so far.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "READY"), statusChanges(uri));

		served = "RIFF....WAVEfmt changed audio bytes".getBytes();
		controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)
				.putExtra(P + "extra.OVERWRITE", true)).startCommand(0, ++startId);
		run(FileDownloader.class);
		assertArrayEquals(served, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void downloadWithoutNetworkQueuesNothing() {
		setNetwork(false);
		String uri = base + "/a.wav";
		assertFalse(service.download(uri, false, false));
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(service.containsItem(uri));
		assertTrue(acceptHeaders.isEmpty());
	}

	@Test
	public void failedDownloadsEndInError() throws IOException {
		// Binding and then closing a socket gives a loopback port with nothing listening on it.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String unreachable = "http://" + server.getAddress().getHostString() + ":" + closed.getLocalPort() + "/a.wav";
		closed.close();
		// Each uri is paired with text its error message must contain; for the refused connection,
		// any non-empty message will do.
		String[][] cases = { { base + "/missing.wav", "404" }, { base + "/page.wav", "text/html" }, { unreachable, "" } };
		for (String[] c : cases) {
			String path = download(c[0]);
			assertEquals(c[0], CacheStatus.ERROR, service.getStatus(c[0]));
			assertFalse(service.isCached(c[0]));
			assertFalse(new File(path).exists());
			assertFalse(new File(service.getTempPath(c[0])).exists());
			// The service relays the downloader's message under ERROR_MESSAGE.
			String message = lastBroadcast("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
			assertTrue(c[0] + ": " + message, message.length() > 0 && message.contains(c[1]));
			// Cleared so that the next case's ERROR broadcast is its own.
			shadowOf(app).clearBroadcastIntents();
		}
	}

	@Test
	public void cancelStopsADownloadUnderWay() throws InterruptedException {
		String uri = base + "/slow.wav";
		start("DOWNLOAD", "FROM_URI", uri);
		// Started as the framework does, so the download runs on the IntentService's own worker thread.
		ServiceController<FileDownloader> downloader =
				Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class)).create().startCommand(0, 1);
		// slow.wav sends 512 bytes every 20 ms, so DOWNLOADING is reached well before the body
		// ends.
		waitFor(() -> service.getStatus(uri) == CacheStatus.DOWNLOADING);

		service.cancelDownload(uri);
		Intent cancel = nextStarted(FileDownloader.class);
		assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
		// The cancel intent goes to the same downloader instance whose worker is still busy.
		downloader.withIntent(cancel).startCommand(0, 2);
		waitFor(() -> service.getStatus(uri) == CacheStatus.CANCELLED);
		downloader.destroy();

		assertFalse(service.isCached(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertFalse(new File(service.getTempPath(uri)).exists());
		// Only the final status is checked.
		assertEquals("CANCELLED", statusChanges(uri).get(statusChanges(uri).size() - 1));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws InterruptedException {
		String uri = base + "/a.wav";
		String path = download(uri);
		assertTrue(new File(path).exists());

		start("DELETE", "FROM_URI", uri);
		waitFor(() -> lastBroadcast("AudioCache.broadcast.DELETED") != null);
		assertEquals(path, lastBroadcast("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		// After delete the item is still known: no longer completed, and READY.
		assertFalse(service.getCacheItem(uri).completed);
		assertEquals(CacheStatus.READY, service.getStatus(uri));
	}

	@Test
	public void saveLoadAndSwitchToKeepEachCacheInItsFile() {
		String uri = base + "/a.wav";
		start("LOAD_CACHE", "FILENAME", "one_cache.dat");
		run(AudioCacheLoader.class); // no file yet: an empty cache
		assertEquals("one_cache.dat", lastBroadcast("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
		service.setFilePath(uri, "/somewhere/a.wav");
		service.setCompleted(uri, true);
		service.setStatus(uri, CacheStatus.DOWNLOADED);

		start("SAVE_CACHE", "FILENAME", "one_cache.dat");
		run(AudioCacheSaver.class);
		assertEquals("one_cache.dat", lastBroadcast("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
		// The saver actually wrote bytes to the file.
		assertTrue(app.getFileStreamPath("one_cache.dat").length() > 0);

		// switchTo saves the loaded file first, then loads the other one.
		service.switchTo("two_cache.dat");
		assertEquals("one_cache.dat", run(AudioCacheSaver.class).getStringExtra(P + "extra.FILENAME"));
		assertEquals("two_cache.dat", run(AudioCacheLoader.class).getStringExtra(P + "extra.FILENAME"));
		// The item set in the first file is not in the second.
		assertFalse(service.containsItem(uri));

		service.switchTo("one_cache.dat");
		assertEquals("two_cache.dat", run(AudioCacheSaver.class).getStringExtra(P + "extra.FILENAME"));
		run(AudioCacheLoader.class);
		// The values set before saving come back from one_cache.dat.
		assertTrue(service.isCached(uri));
		assertEquals("/somewhere/a.wav", service.getFilePath(uri));
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
	}

	@Test
	public void damagedCacheFileEndsInErrorAndCanBeLoadedAgain() throws IOException {
		// Bytes that are no parcel at all, and a parcel whose item has a status that does not exist.
		Parcel parcel = Parcel.obtain();
		parcel.writeInt(1);
		parcel.writeString(base + "/a.wav");
		parcel.writeString("/somewhere/a.wav");
		parcel.writeInt(1);
		// HALF_DONE is not the name of any CacheStatus.
		parcel.writeString("HALF_DONE");
		parcel.writeInt(0);
		for (byte[] damaged : new byte[][] { "this is not a saved cache map".getBytes(), parcel.marshall() }) {
			// MODE_PRIVATE replaces the file, so each case loads only its own bytes.
			FileOutputStream out = app.openFileOutput("bad_cache.dat", Context.MODE_PRIVATE);
			out.write(damaged);
			out.close();
			// Cleared so the checks below see only this case's broadcasts.
			shadowOf(app).clearBroadcastIntents();
			start("LOAD_CACHE", "FILENAME", "bad_cache.dat");
			run(AudioCacheLoader.class);
			assertNotNull(lastBroadcast("AudioCache.broadcast.ERROR"));
			assertNull(lastBroadcast("AudioCache.broadcast.LOADED"));
		}
		parcel.recycle();
	}
}

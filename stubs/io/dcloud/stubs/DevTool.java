/*
 * Stand-in for the development tool that drives the debug sync: a WebSocket server that commands
 * the phone, and serves the sample app's files over HTTP. It sends what it is told to (a sync of
 * the app's files, its full package, a delete, a refresh) and keeps every message the phone sent.
 */
package io.dcloud.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class DevTool extends Dispatcher {
	/** Every text the phone sent, in order; safe to read while the links add to it. */
	public final List<String> received = new CopyOnWriteArrayList<String>();
	private final MockWebServer mServer = new MockWebServer();
	private final File mWww;
	private final String mAppid;
	private volatile WebSocket mSocket;
	private final AtomicInteger mLinks = new AtomicInteger();

	public DevTool(File www, String appid) {
		mWww = www;
		mAppid = appid;
	}

	/** Listens on a free port of 127.0.0.1. */
	public DevTool start() throws IOException {
		mServer.setDispatcher(this);
		mServer.start(InetAddress.getByName("127.0.0.1"), 0);
		return this;
	}

	public String port() {
		return String.valueOf(mServer.getPort());
	}

	/** Links whose phone has sent its device info; commands go on the newest. */
	public int links() {
		return mLinks.get();
	}

	/**
	 * Drops the links to the phone, with no close handshake, and stops listening. A close frame
	 * would leave the phone waiting for its next ping before it sees the link go.
	 */
	public void stop() throws IOException {
		try {
			mServer.shutdown();
		} catch (IOException e) {
			// links of earlier phones may still be open: the port closes all the same
		}
	}

	@Override
	public MockResponse dispatch(RecordedRequest request) {
		String path = request.getRequestUrl().encodedPath();
		try {
			if (path.equals("/package.zip")) {
				return new MockResponse().setBody(new Buffer().write(zip()));
			}
			if (path.startsWith("/files/")) {
				File file = new File(mWww, path.substring("/files/".length()));
				return file.isFile() ? new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())))
						: new MockResponse().setResponseCode(404);
			}
		} catch (IOException e) {
			return new MockResponse().setResponseCode(500);
		}
		return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
			@Override
			public void onOpen(WebSocket webSocket, Response response) {
				mSocket = webSocket;
			}

			private boolean mGreeted;

			@Override
			public void onMessage(WebSocket webSocket, String text) {
				received.add(text);
				if (!mGreeted) {
					mGreeted = true;
					mLinks.incrementAndGet();
				}
				System.out.println("[tool] received " + text);
			}
		});
	}

	private static JSONObject file(String action, String sourcePath, String path, String name, boolean full) {
		JSONObject f = new JSONObject();
		f.put("action", action);
		f.put("sourcePath", sourcePath);
		f.put("path", path);
		f.put("name", name);
		f.put("fullPackage", full);
		f.put("firstInstall", full);
		return f;
	}

	/** Sends one command with these files and this refresh. */
	public void send(String projectType, JSONArray files, String refreshType, String debugPath) {
		JSONObject contents = new JSONObject();
		contents.put("project", new JSONObject().fluentPut("type", projectType));
		contents.put("app", new JSONObject().fluentPut("appID", mAppid));
		contents.put("fileinfo", files);
		contents.put("refreashType", refreshType);
		if (debugPath != null) {
			contents.put("debugPath", debugPath);
		}
		String text = JSON.toJSONString(new JSONObject().fluentPut("contents", contents));
		System.out.println("[tool] sends " + text);
		mSocket.send(text);
	}

	/** Every file of the app, each to be fetched from this tool. */
	public JSONArray appFiles() throws IOException {
		JSONArray files = new JSONArray();
		for (String rel : list(mWww, "")) {
			int slash = rel.lastIndexOf('/');
			files.add(file("writeFile", "http://127.0.0.1:" + port() + "/files/" + rel,
					"/" + rel.substring(0, slash + 1), rel.substring(slash + 1), false));
		}
		return files;
	}

	public JSONArray fullPackage() {
		return new JSONArray().fluentAdd(file("writeFile", "http://127.0.0.1:" + port() + "/package.zip", "", mAppid + ".zip", true));
	}

	public static JSONArray oneFile(String action, String sourcePath, String path, String name) {
		return new JSONArray().fluentAdd(file(action, sourcePath, path, name, false));
	}

	private static List<String> list(File dir, String prefix) {
		List<String> files = new ArrayList<String>();
		File[] children = dir.listFiles();
		java.util.Arrays.sort(children);
		for (File f : children) {
			if (f.isDirectory()) {
				files.addAll(list(f, prefix + f.getName() + "/"));
			} else {
				files.add(prefix + f.getName());
			}
		}
		return files;
	}

	private byte[] zip() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String rel : list(mWww, "")) {
				zip.putNextEntry(new ZipEntry(rel));
				zip.write(Files.readAllBytes(new File(mWww, rel).toPath()));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}

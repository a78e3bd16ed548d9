/*
 * Stand-in for the app-store server that the center talks to (app list, detail, stream JSON, page
 * files, index.zip, .wgt packages, icons, update check, statistics). It serves the sample apps
 * under stubs/appstore and builds every answer from their files. It listens on 127.0.0.1:80; the
 * hosts file stubs/hosts points the server names the code uses at it.
 */
package io.dcloud.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppStoreServer extends Dispatcher {
	public static final File ROOT = new File("stubs/appstore");
	private static AppStoreServer sInstance;

	/** Every request, as "host path?query". These lists are safe to read while the server adds to them. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	/** Statistics received on the collect endpoint and the spare one. */
	public final List<String> statistics = new CopyOnWriteArrayList<String>();
	/** Apps that the server does not know: their files and their statistics answer 404. */
	public final List<String> missingApps = new CopyOnWriteArrayList<String>();
	/** Single files, by path (such as "/apps/H5A0001/www/css/app.css"), that answer 404. */
	public final List<String> missingFiles = new CopyOnWriteArrayList<String>();
	/** How long the collect endpoint waits before it answers. */
	public volatile long collectDelayMs = 0;
	private final MockWebServer mServer = new MockWebServer();

	/** Starts the server once; later calls give the running one. */
	public static synchronized AppStoreServer start() throws IOException {
		if (sInstance == null) {
			AppStoreServer server = new AppStoreServer();
			server.mServer.setDispatcher(server);
			server.mServer.start(InetAddress.getByName("127.0.0.1"), 80);
			sInstance = server;
		}
		sInstance.missingApps.clear();
		sInstance.missingFiles.clear();
		sInstance.collectDelayMs = 0;
		return sInstance;
	}

	@Override
	public MockResponse dispatch(RecordedRequest request) {
		HttpUrl url = request.getRequestUrl();
		String host = request.getHeader("Host");
		String range = request.getHeader("Range");
		requests.add(host + " " + url.encodedPath() + (url.encodedQuery() != null ? "?" + url.encodedQuery() : "")
				+ (range != null ? " Range: " + range : ""));
		String path = url.encodedPath();
		String appid = url.queryParameter("appid");
		try {
			if (appid != null && missingApps.contains(appid)) {
				return new MockResponse().setResponseCode(404);
			}
			if (path.startsWith("/collect/") || (host != null && host.startsWith("backup."))) {
				return collect(host, url);
			}
			if (path.equals("/apps/list")) {
				return json(appList());
			} else if (path.equals("/apps/detail")) {
				return json(appInfo(appid));
			} else if (path.equals("/resource/stream")) {
				return json(streamJson(appid));
			} else if (path.equals("/resource/index.zip")) {
				return zip(www(appid), indexFiles(appid));
			} else if (path.equals("/resource/wgt")) {
				return zip(www(appid), listFiles(www(appid)));
			} else if (path.equals("/resource/icon")) {
				return file(new File(appDir(appid), "icon.png"), null);
			} else if (path.equals("/check/update")) {
				return json(updateAnswer(url.queryParameter("version")));
			}
			Matcher m = Pattern.compile("^/apps/([^/]+)/www/(.+)$").matcher(path);
			if (m.matches() && !missingApps.contains(m.group(1)) && !missingFiles.contains(path)) {
				return file(new File(www(m.group(1)), URLDecoder.decode(m.group(2), "UTF-8")), range);
			}
		} catch (Exception e) {
			return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
		}
		return new MockResponse().setResponseCode(404);
	}

	private MockResponse collect(String host, HttpUrl url) {
		statistics.add(host + " " + url.encodedQuery());
		System.out.println("[app store] statistics from " + host + ": " + url.encodedQuery());
		return new MockResponse().setBody("ok").setHeadersDelay(collectDelayMs, TimeUnit.MILLISECONDS);
	}

	private static File appDir(String appid) {
		return new File(ROOT, "apps/" + appid);
	}

	private static File www(String appid) {
		return new File(appDir(appid), "www");
	}

	private static JSONObject appInfo(String appid) throws IOException, JSONException {
		File info = new File(appDir(appid), "app.json");
		if (!info.exists()) {
			throw new IOException("no app " + appid);
		}
		return new JSONObject(new String(Files.readAllBytes(info.toPath()), "UTF-8"));
	}

	/** Every sample app, keyed by its id. */
	private static JSONObject appList() throws IOException, JSONException {
		JSONObject list = new JSONObject();
		File[] apps = new File(ROOT, "apps").listFiles();
		for (File app : apps) {
			JSONObject info = appInfo(app.getName());
			info.put("url", "http://stream.example/apps/" + app.getName() + "/www/");
			list.put(app.getName(), info);
		}
		return list;
	}

	private static String launchPath(String appid) throws IOException, JSONException {
		File manifest = new File(www(appid), "manifest.json");
		String launch = new JSONObject(new String(Files.readAllBytes(manifest.toPath()), "UTF-8")).optString("launch_path");
		return launch.isEmpty() ? "index.html" : launch;
	}

	/**
	 * The stream JSON: the launch page with every file that is not a page as its resources, and
	 * each other page on its own. An app marked "zip" gets its launch page as index.zip.
	 */
	private static JSONObject streamJson(String appid) throws IOException, JSONException {
		String launch = launchPath(appid);
		JSONObject index = new JSONObject().put("href", launch);
		JSONArray resources = new JSONArray();
		JSONObject pages = new JSONObject();
		for (String file : listFiles(www(appid))) {
			if (file.equals(launch)) {
				continue;
			}
			if (file.endsWith(".html")) {
				pages.put(file, new JSONObject().put("href", file).put("refer", new JSONArray().put(launch)));
			} else {
				resources.put(file);
			}
		}
		index.put("resources", resources);
		if (appInfo(appid).optBoolean("zip")) {
			index.put("zip", "http://apps-host.example/resource/index.zip?appid=" + appid);
		}
		return new JSONObject().put("rooturl", "http://stream.example/apps/" + appid + "/www/")
				.put("index", index).put("pages", pages);
	}

	private static List<String> indexFiles(String appid) throws IOException, JSONException {
		List<String> files = new ArrayList<String>();
		String launch = launchPath(appid);
		for (String file : listFiles(www(appid))) {
			if (file.equals(launch) || !file.endsWith(".html")) {
				files.add(file);
			}
		}
		return files;
	}

	/** Status 1 with the version file's content when it is newer than the asking version. */
	private static JSONObject updateAnswer(String version) throws IOException, JSONException {
		JSONObject latest = new JSONObject(new String(Files.readAllBytes(new File(ROOT, "update.json").toPath()), "UTF-8"));
		boolean newer = version == null || latest.getString("version").compareTo(version) > 0;
		latest.put("status", newer ? 1 : 0);
		return latest;
	}

	private static List<String> listFiles(File dir) {
		List<String> files = new ArrayList<String>();
		collect(dir, "", files);
		Collections.sort(files);
		return files;
	}

	private static void collect(File dir, String prefix, List<String> files) {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				collect(f, prefix + f.getName() + "/", files);
			} else {
				files.add(prefix + f.getName());
			}
		}
	}

	private static MockResponse json(JSONObject json) {
		return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toString());
	}

	private static MockResponse zip(File base, List<String> files) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (String file : files) {
			zip.putNextEntry(new ZipEntry(file));
			zip.write(Files.readAllBytes(new File(base, file).toPath()));
			zip.closeEntry();
		}
		zip.close();
		return new MockResponse().setBody(new Buffer().write(bytes.toByteArray()));
	}

	/** A file, or the part of it that a "bytes=a-b" range asks for. */
	private static MockResponse file(File file, String range) throws IOException {
		if (!file.isFile()) {
			return new MockResponse().setResponseCode(404);
		}
		byte[] data = Files.readAllBytes(file.toPath());
		if (range != null && range.startsWith("bytes=")) {
			String[] bounds = range.substring(6).split("-", -1);
			int start = Integer.parseInt(bounds[0]);
			int end = bounds[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(bounds[1]), data.length - 1);
			byte[] part = java.util.Arrays.copyOfRange(data, start, end + 1);
			return new MockResponse().setResponseCode(206)
					.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + data.length)
					.setBody(new Buffer().write(part));
		}
		return new MockResponse().setBody(new Buffer().write(data));
	}
}

// Stand-in for Dropbox's API servers (api.dropboxapi.com, content.dropboxapi.com), which this
// machine can't reach: a small HTTP server on loopback answering the SDK's own v2 requests
// (files/upload, list_folder, list_folder/continue, download, get_metadata, delete_v2) from the
// files it keeps in a folder (system property dropbox.dir, default target/dropbox), with Dropbox's
// case-insensitive paths, JSON, status codes and 409 lookup errors. Uploads overwrite. Listings come
// in pages of dropbox.page entries (default 500). install() starts it once per JVM and points the
// SDK's two https hosts at it inside the JVM; every other URL keeps the JDK's own handler.
package org.normetor.stubs;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Stream;

public class DropboxServer {
	static final String PORT = "dropbox.port";
	static final List<String> HOSTS = Arrays.asList("api.dropboxapi.com", "content.dropboxapi.com");

	/** The folder that holds the account's files. */
	public static File root() {
		File r = new File(System.getProperty("dropbox.dir", "target/dropbox"));
		r.mkdirs();
		return r;
	}

	/** Starts the server (once per JVM) and maps the SDK's hosts to it. */
	public static synchronized void install() throws IOException {
		if (System.getProperty(PORT) != null) return;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpServer s = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		s.createContext("/2/files/", DropboxServer::handle);
		s.start();
		System.setProperty(PORT, String.valueOf(s.getAddress().getPort()));
		final URL jdkHttps = new URL("https://www.dropbox.com/");
		URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) throws IOException {
				return target(u).openConnection();
			}

			@Override
			protected URLConnection openConnection(URL u, Proxy p) throws IOException {
				return target(u).openConnection(HOSTS.contains(u.getHost()) ? Proxy.NO_PROXY : p);
			}

			URL target(URL u) throws IOException {
				if (!HOSTS.contains(u.getHost())) return new URL(jdkHttps, u.toExternalForm());
				return new URL("http", loopback.getHostAddress(), Integer.getInteger(PORT), u.getFile());
			}
		});
	}

	static void handle(HttpExchange x) throws IOException {
		try {
			String auth = x.getRequestHeaders().getFirst("Authorization");
			if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
				send(x, 401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
				return;
			}
			String op = x.getRequestURI().getPath().substring("/2/files/".length());
			byte[] body = x.getRequestBody().readAllBytes();
			String header = x.getRequestHeaders().getFirst("Dropbox-API-Arg");
			Map<String, String> arg = fields(header != null ? header : new String(body, StandardCharsets.UTF_8));
			String path = arg.get("path");
			int from = 0, limit = arg.containsKey("limit") ? Integer.parseInt(arg.get("limit")) : Integer.getInteger("dropbox.page", 500);
			if (op.equals("list_folder/continue")) {
				String[] c = new String(Base64.getUrlDecoder().decode(arg.get("cursor")), StandardCharsets.UTF_8).split(":", 3);
				from = Integer.parseInt(c[0]);
				limit = Integer.parseInt(c[1]);
				path = c[2];
			}
			File f = find(path);
			switch (op) {
			case "upload":
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), body);
				send(x, 200, meta(f));
				break;
			case "get_metadata":
				if (f.exists()) send(x, 200, meta(f)); else lookupError(x, "path", f, "");
				break;
			case "delete_v2":
				if (!f.exists()) { lookupError(x, "path_lookup", f, ""); break; }
				String m = meta(f);
				try (Stream<java.nio.file.Path> all = Files.walk(f.toPath())) {
					all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
				send(x, 200, "{\"metadata\":" + m + "}");
				break;
			case "download":
				if (!f.isFile()) { lookupError(x, "path", f, "not_file"); break; }
				x.getResponseHeaders().set("Dropbox-API-Result", meta(f));
				x.getResponseHeaders().set("Content-Type", "application/octet-stream");
				byte[] data = Files.readAllBytes(f.toPath());
				x.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
				x.getResponseBody().write(data);
				x.close();
				break;
			case "list_folder":
			case "list_folder/continue":
				if (!f.isDirectory()) { lookupError(x, "path", f, "not_folder"); break; }
				File[] files = f.listFiles();
				Arrays.sort(files, Comparator.comparing(e -> e.getName().toLowerCase(Locale.ROOT)));
				int to = Math.min(files.length, from + limit);
				StringBuilder s = new StringBuilder("{\"entries\":[");
				for (int i = from; i < to; i++) s.append(i > from ? "," : "").append(meta(files[i]));
				String cursor = Base64.getUrlEncoder().encodeToString((to + ":" + limit + ":" + path).getBytes(StandardCharsets.UTF_8));
				send(x, 200, s.append("],\"cursor\":").append(quote(cursor)).append(",\"has_more\":").append(to < files.length).append('}').toString());
				break;
			default:
				send(x, 400, "Unknown API function: " + quote(op));
			}
		} catch (Exception e) {
			send(x, 500, quote(String.valueOf(e)));
		}
	}

	/** The file at a Dropbox path, matching each name whatever its case; the root for "". */
	static File find(String path) {
		File f = root();
		for (String part : path.split("/")) {
			if (part.isEmpty()) continue;
			File next = new File(f, part);
			String[] names = f.list();
			if (names != null) for (String n : names) if (n.equalsIgnoreCase(part)) next = new File(f, n);
			f = next;
		}
		return f;
	}

	/** Dropbox's 409 answer for a path it can't use: not_found, or the given reason for the wrong kind. */
	static void lookupError(HttpExchange x, String tag, File f, String wrongKind) throws IOException {
		String reason = f.exists() ? wrongKind : "not_found";
		send(x, 409, "{\"error_summary\":\"" + tag + "/" + reason + "/\",\"error\":{\".tag\":\"" + tag + "\",\"" + tag
				+ "\":{\".tag\":\"" + reason + "\"}}}");
	}

	static String meta(File f) {
		String display = "/" + root().toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
		String lower = display.toLowerCase(Locale.ROOT);
		String common = "\"name\":" + quote(f.getName()) + ",\"id\":" + quote("id:" + Integer.toHexString(lower.hashCode()))
				+ ",\"path_lower\":" + quote(lower) + ",\"path_display\":" + quote(display);
		if (f.isDirectory()) return "{\".tag\":\"folder\"," + common + "}";
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		String time = quote(iso.format(new Date(f.lastModified())));
		return "{\".tag\":\"file\"," + common + ",\"client_modified\":" + time + ",\"server_modified\":" + time
				+ ",\"rev\":\"" + String.format("%016x", f.lastModified()) + "\",\"size\":" + f.length() + "}";
	}

	/** The top-level plain fields of a JSON object. */
	static Map<String, String> fields(String json) throws IOException {
		Map<String, String> m = new HashMap<>();
		try (JsonParser p = new JsonFactory().createParser(json)) {
			p.nextToken();
			while (p.nextToken() == JsonToken.FIELD_NAME) {
				String k = p.getCurrentName();
				if (p.nextToken().isScalarValue()) m.put(k, p.getText()); else p.skipChildren();
			}
		}
		return m;
	}

	/** A JSON string, ASCII only so it also fits in a header. */
	static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}

	static void send(HttpExchange x, int code, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json" : "text/plain");
		x.sendResponseHeaders(code, b.length);
		x.getResponseBody().write(b);
		x.close();
	}
}

/*
 * A stand-in for the app's HTTP API, for tests and local runs (it is not the app's server). A small
 * working replacement of the three services the app calls, written from the requests the app builds
 * and the answers it parses, served on one port bound to 127.0.0.1:
 *  - the account API, POST /CI/index.php/Api/api: form fields method, time, auth and content (a JSON
 *    object), values URL-encoded (command/HttpCmd, org.belveto HttpConnection). auth is
 *    md5Hex(md5Hex(time|method|YOUR_AUTH_SALT)) (util/RequestJsonFactory). Methods: login, register,
 *    passwd_reset, check_update.
 *  - the sync API, POST /eco_beat/index.php/Api/api: "method=..&time=..&auth=..&content=<raw JSON>",
 *    not URL-encoded (util/ServerSyncUtil). auth is md5Hex(md5Hex(time|method|YOUR_SIGN_SECRET)).
 *    Actions: linksmart_user, linksmart_day_hr, linksmart_sport_hr, linksmart_sleep, linksmart_sport,
 *    linksmart_day_sport and feedback (stored), firmware_check (answers the firmware a run gave it).
 *  - downloads: GET /apk/app.apk (service/DownService) and GET /firmware/<model>/<version>/<file>
 *    (the path firmware_check answers).
 * Answers are JSON objects; a refusal carries code != 0 and a reason, the app's own format. All state
 * is in memory; the setters give it an APK and firmware, the accessors show what was stored.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

	public static final String HOST = "127.0.0.1";
	public static final String ACCOUNT_PATH = "/CI/index.php/Api/api";
	public static final String SYNC_PATH = "/eco_beat/index.php/Api/api";
	public static final String APK_PATH = "/apk/app.apk";
	public static final String FIRMWARE_PATH = "/firmware/";
	/** The model segment of firmware that answers every model. */
	public static final String ANY_MODEL = "all";

	/** The signing constants exactly as the app writes them in its own code. */
	static final String AUTH_SALT = "YOUR_AUTH_SALT";
	static final String SIGN_SECRET = "YOUR_SIGN_SECRET";

	/** Answer codes: 0 is success as the app reads it; every other one comes with a reason. */
	public static final int OK = 0;
	public static final int BAD_AUTH = 1;
	public static final int BAD_REQUEST = 2;
	public static final int NAME_TAKEN = 3;
	public static final int NO_SUCH_USER = 4;
	public static final int WRONG_PASSWORD = 5;
	public static final int UNKNOWN_METHOD = 6;
	public static final int NO_FIRMWARE = 7;

	/** Sync actions whose content is stored as it came. */
	public static final List<String> STORED_ACTIONS = Collections.unmodifiableList(Arrays.asList(
			"linksmart_user", "linksmart_day_hr", "linksmart_sport_hr", "linksmart_sleep",
			"linksmart_sport", "linksmart_day_sport", "feedback"));

	/** An account: what register stored, the profile login answers, what the last login sent. */
	public static final class User {
		private final int uid;
		private final String userName;
		private final String deviceId;
		private volatile String password;
		private volatile String nickName = "";
		private volatile String sex = "";
		private volatile String birth = "";
		private volatile String height = "";
		private volatile String weight = "";
		private volatile String appInfo;
		private volatile Map<String, String> deviceInfo;

		User(int uid, String userName, String password, String deviceId) {
			this.uid = uid;
			this.userName = userName;
			this.password = password;
			this.deviceId = deviceId;
		}

		public int getUid() { return uid; }
		public String getUserName() { return userName; }
		public String getPassword() { return password; }
		/** device_id sent with register. */
		public String getDeviceId() { return deviceId; }
		public String getNickName() { return nickName; }
		public String getSex() { return sex; }
		public String getBirth() { return birth; }
		public String getHeight() { return height; }
		public String getWeight() { return weight; }
		/** appInfo of the last login, null before one. */
		public String getAppInfo() { return appInfo; }
		/** device_info of the last login, null before one. */
		public Map<String, String> getDeviceInfo() { return deviceInfo; }
	}

	private static final class Firmware {
		final String model;
		final String version;
		final String fileName;
		final byte[] bytes;
		final String serial;

		Firmware(String model, String version, String fileName, byte[] bytes) {
			this.model = model;
			this.version = version;
			this.fileName = fileName;
			this.bytes = bytes.clone();
			this.serial = md5Hex(bytes);
		}
	}

	private final HttpServer http;
	private final ExecutorService executor;
	private final Object lock = new Object();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, List<Map<String, String>>> uploads = new HashMap<String, List<Map<String, String>>>();
	private final Map<String, Firmware> firmware = new HashMap<String, Firmware>();
	private final List<String> downloads = new ArrayList<String>();
	private byte[] apk;
	private int apkVersionCode;
	private String apkVersionName;
	private volatile boolean log;

	private StandInServer(HttpServer http, ExecutorService executor) {
		this.http = http;
		this.executor = executor;
	}

	/** Starts a server on 127.0.0.1:port; port 0 takes any free port. */
	public static StandInServer start(int port) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0);
		ExecutorService executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		final StandInServer server = new StandInServer(http, executor);
		http.createContext("/", server::handle);
		http.setExecutor(executor);
		http.start();
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** "http://127.0.0.1:PORT", the prefix of every path above. */
	public String getBaseUrl() {
		return "http://" + HOST + ":" + getPort();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	// ---- what a run gives the stand-in ----

	/** The APK served at /apk/app.apk; login (update) and check_update compare versionName with the app's. */
	public void setApk(int versionCode, String versionName, byte[] bytes) {
		synchronized (lock) {
			apkVersionCode = versionCode;
			apkVersionName = versionName;
			apk = bytes.clone();
		}
	}

	/** Firmware answered to firmware_check for any model that has none of its own. */
	public void setFirmware(String version, String fileName, byte[] bytes) {
		setFirmware(ANY_MODEL, version, fileName, bytes);
	}

	/** Firmware answered to firmware_check for one model (I7, I72, V6, I5, I6HR, ...). */
	public void setFirmware(String model, String version, String fileName, byte[] bytes) {
		String key = model == null || model.isEmpty() ? ANY_MODEL : model;
		synchronized (lock) {
			firmware.put(key, new Firmware(key, version, fileName, bytes));
		}
	}

	/** An account as register would store it. */
	public User addUser(String userName, String password) {
		synchronized (lock) {
			if (users.containsKey(userName)) {
				throw new IllegalArgumentException("user name already registered: " + userName);
			}
			User user = new User(users.size() + 1, userName, password, "");
			users.put(userName, user);
			return user;
		}
	}

	/** The profile login answers (sex "0"/"1", birth "YYYY-MM-DD", height/weight numbers). */
	public void setProfile(String userName, String nickName, String sex, String birth, String height, String weight) {
		User user = user(userName);
		if (user == null) {
			throw new IllegalArgumentException("no such user: " + userName);
		}
		user.nickName = nickName;
		user.sex = sex;
		user.birth = birth;
		user.height = height;
		user.weight = weight;
	}

	// ---- what was stored ----

	public User user(String userName) {
		synchronized (lock) {
			return users.get(userName);
		}
	}

	public List<User> users() {
		synchronized (lock) {
			return new ArrayList<User>(users.values());
		}
	}

	/** Contents stored under a sync action, oldest first, each with its fields in the order sent. */
	public List<Map<String, String>> uploads(String action) {
		synchronized (lock) {
			List<Map<String, String>> list = uploads.get(action);
			return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
		}
	}

	public List<Map<String, String>> feedback() {
		return uploads("feedback");
	}

	/** Paths of the files served, in order. */
	public List<String> downloads() {
		synchronized (lock) {
			return new ArrayList<String>(downloads);
		}
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String verb = ex.getRequestMethod();
			byte[] body = readAll(ex.getRequestBody());
			if (log) {
				System.out.println(verb + " " + path + " (" + body.length + " bytes)");
			}
			if (path.equals(ACCOUNT_PATH) || path.equals(SYNC_PATH)) {
				if (!"POST".equals(verb)) {
					sendText(ex, 405, "POST only");
					return;
				}
				String text = new String(body, StandardCharsets.UTF_8);
				JsonObject answer = path.equals(ACCOUNT_PATH) ? account(text) : sync(text, baseUrl(ex));
				if (log) {
					System.out.println("  -> " + answer);
				}
				send(ex, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals(APK_PATH)) {
				byte[] bytes;
				synchronized (lock) {
					bytes = apk;
				}
				serveFile(ex, path, bytes, "application/vnd.android.package-archive");
			} else if (path.startsWith(FIRMWARE_PATH)) {
				serveFile(ex, path, firmwareBytes(path.substring(FIRMWARE_PATH.length())), "application/octet-stream");
			} else {
				sendText(ex, 404, "not found: " + path);
			}
		} catch (RuntimeException e) {
			sendText(ex, 500, String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private JsonObject account(String body) {
		Map<String, String> form = new HashMap<String, String>();
		try {
			for (String part : body.split("&")) {
				int eq = part.indexOf('=');
				if (eq > 0) {
					form.put(part.substring(0, eq).trim(), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
				}
			}
		} catch (Exception e) {
			return error(BAD_REQUEST, "the form is not URL-encoded: " + e.getMessage());
		}
		String method = form.get("method");
		JsonObject refused = checkAuth(method, form.get("time"), form.get("auth"), AUTH_SALT);
		if (refused != null) {
			return refused;
		}
		if (!Arrays.asList("login", "register", "passwd_reset", "check_update").contains(method)) {
			return error(UNKNOWN_METHOD, "unknown method: " + method);
		}
		JsonObject content = parseObject(form.get("content"));
		if (content == null) {
			return error(BAD_REQUEST, "content is not a JSON object");
		}
		switch (method) {
		case "login":
			return login(content);
		case "register":
			return register(content);
		case "passwd_reset":
			return passwdReset(content);
		default:
			return checkUpdate(content);
		}
	}

	private JsonObject sync(String body, String baseUrl) {
		// content is the raw rest of the body: its JSON may hold '&', '+' or spaces
		Map<String, String> form = new HashMap<String, String>();
		int at = body.indexOf("&content=");
		if (at >= 0) {
			form.put("content", body.substring(at + "&content=".length()));
		}
		for (String part : (at >= 0 ? body.substring(0, at) : body).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				form.put(part.substring(0, eq), part.substring(eq + 1));
			}
		}
		String method = form.get("method");
		JsonObject refused = checkAuth(method, form.get("time"), form.get("auth"), SIGN_SECRET);
		if (refused != null) {
			return refused;
		}
		if (!STORED_ACTIONS.contains(method) && !"firmware_check".equals(method)) {
			return error(UNKNOWN_METHOD, "unknown method: " + method);
		}
		JsonObject content = parseObject(form.get("content"));
		if (content == null) {
			return error(BAD_REQUEST, "content is not a JSON object");
		}
		if ("firmware_check".equals(method)) {
			return firmwareCheck(content, baseUrl);
		}
		synchronized (lock) {
			List<Map<String, String>> list = uploads.get(method);
			if (list == null) {
				list = new ArrayList<Map<String, String>>();
				uploads.put(method, list);
			}
			list.add(fields(content));
		}
		return ok();
	}

	/** auth must be md5Hex(md5Hex(time + "|" + method + "|" + secret)), as the app signs. */
	private static JsonObject checkAuth(String method, String time, String auth, String secret) {
		if (method == null || method.isEmpty()) {
			return error(BAD_REQUEST, "method is missing");
		}
		if (time == null || auth == null) {
			return error(BAD_AUTH, "time or auth is missing");
		}
		String expected = md5Hex(md5Hex((time + "|" + method + "|" + secret).getBytes(StandardCharsets.UTF_8))
				.getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(auth)) {
			return error(BAD_AUTH, "auth does not match");
		}
		return null;
	}

	// ---- account methods ----

	private JsonObject login(JsonObject content) {
		String userName = string(content, "user_name");
		User user = user(userName);
		if (user == null) {
			return error(NO_SUCH_USER, "user " + userName + " is not registered");
		}
		if (!user.password.equals(string(content, "passwd"))) {
			return error(WRONG_PASSWORD, "wrong password");
		}
		user.appInfo = string(content, "appInfo");
		JsonElement deviceInfo = content.get("device_info");
		user.deviceInfo = deviceInfo != null && deviceInfo.isJsonObject() ? fields(deviceInfo.getAsJsonObject()) : null;
		boolean update;
		synchronized (lock) {
			update = apk != null && !user.appInfo.isEmpty() && compareVersions(apkVersionName, user.appInfo) > 0;
		}
		JsonObject answer = ok();
		answer.addProperty("uid", user.uid);
		answer.addProperty("update", update);
		answer.addProperty("nick_name", user.nickName);
		answer.addProperty("sex", user.sex);
		answer.addProperty("birth", user.birth);
		answer.addProperty("height", user.height);
		answer.addProperty("weight", user.weight);
		return answer;
	}

	private JsonObject register(JsonObject content) {
		String userName = string(content, "user_name");
		String password = string(content, "passwd");
		if (userName.isEmpty() || password.isEmpty()) {
			return error(BAD_REQUEST, "user_name and passwd are required");
		}
		User user;
		synchronized (lock) {
			if (users.containsKey(userName)) {
				return error(NAME_TAKEN, "user name " + userName + " is already registered");
			}
			user = new User(users.size() + 1, userName, password, string(content, "device_id"));
			users.put(userName, user);
		}
		JsonObject answer = ok();
		answer.addProperty("uid", user.uid);
		return answer;
	}

	private JsonObject passwdReset(JsonObject content) {
		String userName = string(content, "user_name");
		String password = string(content, "passwd");
		if (password.isEmpty()) {
			return error(BAD_REQUEST, "passwd is required");
		}
		User user = user(userName);
		if (user == null) {
			return error(NO_SUCH_USER, "user " + userName + " is not registered");
		}
		user.password = password;
		return ok();
	}

	/**
	 * content: appInfo, the app's version name (util/RequestJsonFactory.buildCheckUpdateRequest);
	 * update is whether the APK served is newer. CheckUpdateCmd reads code and update; the APK
	 * itself is fetched from /apk/app.apk (service/DownService).
	 */
	private JsonObject checkUpdate(JsonObject content) {
		String appInfo = string(content, "appInfo");
		if (appInfo.isEmpty()) {
			return error(BAD_REQUEST, "appInfo is required");
		}
		JsonObject answer = ok();
		synchronized (lock) {
			answer.addProperty("update", apk != null && compareVersions(apkVersionName, appInfo) > 0);
		}
		return answer;
	}

	// ---- firmware ----

	private JsonObject firmwareCheck(JsonObject content, String baseUrl) {
		String model = string(content, "model");
		Firmware fw;
		synchronized (lock) {
			fw = model.isEmpty() ? null : firmware.get(model);
			if (fw == null) {
				fw = firmware.get(ANY_MODEL);
			}
		}
		if (fw == null) {
			return error(NO_FIRMWARE, "no firmware for model " + (model.isEmpty() ? "(none given)" : model));
		}
		JsonObject answer = ok();
		answer.addProperty("version", fw.version);
		answer.addProperty("serial", fw.serial);
		answer.addProperty("path", baseUrl + FIRMWARE_PATH + fw.model + "/" + fw.version + "/" + fw.fileName);
		return answer;
	}

	/** "<model>/<version>/<file>" of a firmware that was set, else null. */
	private byte[] firmwareBytes(String rest) {
		String[] parts = rest.split("/");
		if (parts.length != 3) {
			return null;
		}
		synchronized (lock) {
			Firmware fw = firmware.get(parts[0]);
			return fw != null && fw.version.equals(parts[1]) && fw.fileName.equals(parts[2]) ? fw.bytes : null;
		}
	}

	private void serveFile(HttpExchange ex, String path, byte[] bytes, String type) throws IOException {
		String verb = ex.getRequestMethod();
		if (!"GET".equals(verb) && !"HEAD".equals(verb)) {
			sendText(ex, 405, "GET only");
			return;
		}
		if (bytes == null) {
			sendText(ex, 404, "nothing is served at " + path);
			return;
		}
		// "Range: bytes=N-" resumes a download
		int start = 0;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=\\d+-")) {
			start = parseInt(range.substring(6, range.length() - 1));
			if (start >= bytes.length) {
				start = 0;
			}
		}
		if (start > 0) {
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (bytes.length - 1) + "/" + bytes.length);
		}
		byte[] part = Arrays.copyOfRange(bytes, start, bytes.length);
		if ("HEAD".equals(verb)) {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.getResponseHeaders().set("Content-Length", String.valueOf(part.length));
			ex.sendResponseHeaders(200, -1);
			return;
		}
		synchronized (lock) {
			downloads.add(path);
		}
		send(ex, start > 0 ? 206 : 200, type, part);
	}

	// ---- helpers ----

	private String baseUrl(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return host == null || host.isEmpty() ? getBaseUrl() : "http://" + host;
	}

	private static JsonObject ok() {
		JsonObject answer = new JsonObject();
		answer.addProperty("code", OK);
		return answer;
	}

	private static JsonObject error(int code, String reason) {
		JsonObject answer = new JsonObject();
		answer.addProperty("code", code);
		answer.addProperty("reason", reason);
		return answer;
	}

	private static JsonObject parseObject(String text) {
		if (text == null) {
			return null;
		}
		try {
			JsonElement element = JsonParser.parseString(text);
			return element.isJsonObject() ? element.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The fields of a JSON object in the order sent; numbers keep their text, nested values their JSON. */
	private static Map<String, String> fields(JsonObject object) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			JsonElement value = entry.getValue();
			map.put(entry.getKey(), value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString());
		}
		return Collections.unmodifiableMap(map);
	}

	private static String string(JsonObject object, String key) {
		JsonElement value = object.get(key);
		if (value == null || value.isJsonNull()) {
			return "";
		}
		return value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}

	private static int parseInt(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Dotted versions compared part by part as numbers; a missing part counts as 0. */
	static int compareVersions(String a, String b) {
		String[] pa = a == null ? new String[0] : a.split("\\.");
		String[] pb = b == null ? new String[0] : b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int x = i < pa.length ? parseInt(pa[i]) : 0;
			int y = i < pb.length ? parseInt(pb[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	static String md5Hex(byte[] input) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(input)) {
				hex.append(Character.forDigit(b >> 4 & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void sendText(HttpExchange ex, int status, String text) throws IOException {
		send(ex, status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * java server.StandInServer [PORT] [--apk VERSION_CODE VERSION_NAME FILE]
	 * [--firmware MODEL|all VERSION FILE]... : serves on 127.0.0.1:PORT (8086) until stopped.
	 */
	public static void main(String[] args) throws Exception {
		int i = 0;
		int port = 8086;
		if (args.length > 0 && !args[0].startsWith("--")) {
			port = Integer.parseInt(args[0]);
			i = 1;
		}
		final StandInServer server = start(port);
		try {
			for (; i < args.length; i += 4) {
				if (i + 3 >= args.length) {
					throw new IllegalArgumentException("expected: --apk VERSION_CODE VERSION_NAME FILE"
							+ " or --firmware MODEL|all VERSION FILE");
				}
				File file = new File(args[i + 3]);
				byte[] bytes = Files.readAllBytes(file.toPath());
				if ("--apk".equals(args[i])) {
					server.setApk(Integer.parseInt(args[i + 1]), args[i + 2], bytes);
				} else if ("--firmware".equals(args[i])) {
					server.setFirmware(args[i + 1], args[i + 2], file.getName(), bytes);
				} else {
					throw new IllegalArgumentException("unknown option " + args[i]);
				}
			}
		} catch (Exception e) {
			server.stop();
			throw e;
		}
		server.log = true;
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("Stand-in server for the app's HTTP API at " + server.getBaseUrl()
				+ " (" + ACCOUNT_PATH + ", " + SYNC_PATH + ", " + APK_PATH + ", " + FIRMWARE_PATH + "...)");
		new CountDownLatch(1).await();
	}
}

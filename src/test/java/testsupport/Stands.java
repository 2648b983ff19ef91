package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * What the tests run against: the backend's stand-in, started once in this JVM on port 80
 * (Prosody is started by .ci/run), and a wait that keeps the main looper running while the
 * app's background work and network replies arrive.
 */
public final class Stands {

	private static final String SERVER = "http://c.campus-chat.example/i_wxy/";
	private static final Random RANDOM = new Random();

	private Stands() {
	}

	public static BackendServer backend() {
		try {
			return BackendServer.start(new File("target/backend-test"), 80);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A registered user with a finished profile (nickname, sex, head photo). */
	public static final class User {
		public final String phone;
		public final String pwd;
		public final String uid;
		public final String uguid;
		public final String name;

		User(String phone, String pwd, String uid, String uguid, String name) {
			this.phone = phone;
			this.pwd = pwd;
			this.uid = uid;
			this.uguid = uguid;
			this.name = name;
		}

		/** The validator the app sends with its requests. */
		public JsonObject validator() {
			JsonObject v = new JsonObject();
			v.addProperty("uid", uid);
			v.addProperty("uname", phone);
			v.addProperty("pwd", pwd);
			v.addProperty("uguid", uguid);
			return v;
		}
	}

	/** Registers a new user on the backend as the registration screens do. */
	public static User user(String name, String sex) {
		backend();
		String phone = "13" + String.format("%09d", RANDOM.nextInt(1_000_000_000));
		String pwd = "secret" + RANDOM.nextInt(1000);
		JsonObject reg = new JsonObject();
		reg.addProperty("uname", phone);
		reg.addProperty("pwd", pwd);
		reg.addProperty("schoolID", "1001");
		reg.addProperty("academyID", "1");
		reg.addProperty("year", "2024");
		reg.addProperty("education", "本科/专科");
		JsonObject body = post("reg.php", "body", reg).getAsJsonObject("body");
		User user = new User(phone, pwd, body.get("uid").getAsString(), body.get("uguid").getAsString(), name);
		JsonObject profile = new JsonObject();
		profile.addProperty("username", name);
		profile.addProperty("usex", sex);
		call(user, "updRegUser.php", profile);
		JsonObject head = new JsonObject();
		head.add("validator", user.validator());
		JsonObject headBody = new JsonObject();
		headBody.addProperty("typeid", "1");
		headBody.addProperty("filedatasrc", "head.png");
		head.add("body", headBody);
		upload(head, new File("src/main/res/drawable/defaultman.png"));
		return user;
	}

	/** Posts {"validator": the user's, "body": body} as the app does, and returns the reply. */
	public static JsonObject call(User user, String endpoint, JsonObject body) {
		JsonObject args = new JsonObject();
		args.add("validator", user.validator());
		args.add("body", body);
		return post(endpoint, "args", args);
	}

	/**
	 * Uploads a file as the user's app does (upload.php; body: typeid 2 voice or 3 picture,
	 * videolong, …) and returns the attachment id.
	 */
	public static String upload(User user, JsonObject body, File file) {
		JsonObject args = new JsonObject();
		args.add("validator", user.validator());
		body.addProperty("filedatasrc", file.getName());
		args.add("body", body);
		return upload(args, file).getAsJsonObject("body").get("attuid").getAsString();
	}

	/** Posts one form field holding JSON to the backend and returns the reply. */
	public static JsonObject post(String endpoint, String field, JsonObject json) {
		try {
			HttpURLConnection http = (HttpURLConnection) new URL(SERVER + endpoint).openConnection();
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			http.getOutputStream().write((field + "=" + URLEncoder.encode(json.toString(), "UTF-8"))
					.getBytes(StandardCharsets.UTF_8));
			return reply(http);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static JsonObject upload(JsonObject args, File file) {
		try {
			HttpURLConnection http = (HttpURLConnection) new URL(SERVER + "upload.php").openConnection();
			http.setDoOutput(true);
			String boundary = "----stands" + RANDOM.nextInt(1_000_000);
			http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = http.getOutputStream();
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"args\"\r\n\r\n" + args
					+ "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"attfile\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(Files.readAllBytes(file.toPath()));
			out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			return reply(http);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static JsonObject reply(HttpURLConnection http) throws IOException {
		try (InputStream in = http.getInputStream()) {
			return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	/** Runs the main looper until the condition holds, failing after the given seconds. */
	public static void until(String what, int seconds, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}
}

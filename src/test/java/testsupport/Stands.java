package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendServer;

import com.google.gson.JsonArray;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * What the tests run against: the backend's stand-in, started once in this JVM on port 80
 * (Prosody is started by .ci/run); requests to it as the apps send them (registration, login,
 * uploads, questions and answers, follows) and reads of what it stores; and a wait that keeps
 * the main looper running while the app's background work and network replies arrive.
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
		JsonObject body = register(phone, pwd);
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
		upload(head, Device.PICTURE);
		return user;
	}

	/**
	 * The first step of a registration (reg.php: school, college, year, education, telephone and
	 * password), its profile still to come; returns the reply's body (uid, uguid).
	 */
	public static JsonObject register(String phone, String pwd) {
		JsonObject reg = new JsonObject();
		reg.addProperty("uname", phone);
		reg.addProperty("pwd", pwd);
		reg.addProperty("schoolID", "1001");
		reg.addProperty("academyID", "1");
		reg.addProperty("year", "2024");
		reg.addProperty("education", "本科/专科");
		return post("reg.php", "body", reg).getAsJsonObject("body");
	}

	/** Logs in through login.php, as the login screen does, and returns the reply. */
	public static JsonObject login(String phone, String pwd) {
		JsonObject args = new JsonObject();
		args.addProperty("uname", phone);
		args.addProperty("pwd", pwd);
		return post("login.php", "args", args);
	}

	/** A field of the user's record on the backend. */
	public static String stored(User user, String field) {
		BackendServer server = backend();
		synchronized (server.store) {
			return server.store.users.get(user.uid).get(field).getAsString();
		}
	}

	/** Posts {"validator": the user's, "body": body} as the app does, and returns the reply. */
	public static JsonObject call(User user, String endpoint, JsonObject body) {
		JsonObject args = new JsonObject();
		args.add("validator", user.validator());
		args.add("body", body);
		return post(endpoint, "args", args);
	}

	/**
	 * Uploads a file as the user's app does (upload.php; typeid 2 a chat's voice clip, 3 a chat's
	 * picture, …; videolong the clip's seconds) and returns the attachment id.
	 */
	public static String upload(User user, String typeid, int seconds, File file) {
		JsonObject body = new JsonObject();
		body.addProperty("typeid", typeid);
		body.addProperty("videolong", seconds);
		body.addProperty("filedatasrc", file.getName());
		JsonObject args = new JsonObject();
		args.add("validator", user.validator());
		args.add("body", body);
		return upload(args, file).getAsJsonObject("body").get("attuid").getAsString();
	}

	/** The user's attachments of one type on the backend, oldest first. */
	public static List<JsonObject> attachments(User user, String typeid) {
		List<JsonObject> found = new ArrayList<>();
		BackendServer server = backend();
		synchronized (server.store) {
			for (JsonObject a : server.store.attachments.values()) {
				if (a.get("uid").getAsString().equals(user.uid) && a.get("typeid").getAsString().equals(typeid)) {
					found.add(a.deepCopy());
				}
			}
		}
		return found;
	}

	/**
	 * Asks a question as the asker's app does (askQuestion_ex.php) and returns its qtID: the text,
	 * the attuids of its pictures and of its voice clip (null for none) and its tags.
	 */
	public static String ask(User asker, String text, String[] pictures, String voice, String... tagIds) {
		JsonObject args = flat(asker);
		args.addProperty("akContent", text);
		JsonArray list = new JsonArray();
		for (int i = 0; pictures != null && i < pictures.length; i++) {
			JsonObject img = new JsonObject();
			img.addProperty("attID", pictures[i]);
			list.add(img);
		}
		args.add("akImgList", list);
		JsonObject askVoice = new JsonObject();
		if (voice != null) {
			askVoice.addProperty("attID", voice);
		}
		args.add("askVoice", askVoice);
		args.addProperty("price", "0");
		JsonArray tags = new JsonArray();
		for (String tid : tagIds) {
			JsonObject tag = new JsonObject();
			tag.addProperty("tagid", tid);
			tags.add(tag);
		}
		args.add("askTags", tags);
		JsonObject reply = post("askQuestion_ex.php", "args", args);
		return reply.getAsJsonObject("body").getAsJsonObject("question").get("qtID").getAsString();
	}

	/** A text answer through answer.php, which the server lists as that user's answer. */
	public static void answer(User who, String qtid, String text) {
		JsonObject args = flat(who);
		args.addProperty("qtid", qtid);
		args.addProperty("asContent", text);
		post("answer.php", "args", args);
	}

	/** Deletes a question as the user's app does (delAskByQTID.php) and returns the reply. */
	public static JsonObject deleteQuestion(User user, String qtID) {
		JsonObject args = flat(user);
		args.addProperty("qtID", qtID);
		return post("delAskByQTID.php", "args", args);
	}

	/** The credentials as the question screens send them: flat uid, uname, steganogram, guid. */
	private static JsonObject flat(User user) {
		JsonObject args = new JsonObject();
		args.addProperty("uid", user.uid);
		args.addProperty("uname", user.phone);
		args.addProperty("steganogram", user.pwd);
		args.addProperty("guid", user.uguid);
		return args;
	}

	/** The user follows the other one (commGz.php), as a profile's 关注 does. */
	public static void follow(User from, User to) {
		JsonObject body = new JsonObject();
		body.addProperty("uid", to.uid);
		body.addProperty("uname", to.phone);
		call(from, "commGz.php", body);
	}

	/** Saves the user's home tags on the backend (setNavTags.php), as the home tags screen does. */
	public static void homeTags(User user, String... tids) {
		JsonObject args = new JsonObject();
		args.addProperty("setuid", user.uid);
		JsonArray list = new JsonArray();
		for (String tid : tids) {
			list.add(tid);
		}
		args.add("navtags", list);
		post("setNavTags.php", "args", args);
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

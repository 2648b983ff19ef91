package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;

/**
 * What the phone itself gives the app: its position, the clips its microphone records, the
 * pictures its camera and gallery hand over, and the finger on its screen.
 */
public final class Device {

	/** A small picture, as a camera or the gallery gives one. */
	public static final File PICTURE = new File("src/main/res/drawable/defaultman.png");

	private Device() {
	}

	/** A short voice clip (an AMR header and silence), as the recorder writes one. */
	public static File clip() {
		return clip("target/clip.amr");
	}

	/** Writes a short voice clip (an AMR header and silence) where the recorder was told to. */
	public static File clip(String path) {
		File clip = new File(path);
		clip.getAbsoluteFile().getParentFile().mkdirs();
		byte[] amr = new byte[6 + 320];
		System.arraycopy("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, amr, 0, 6);
		try {
			Files.write(clip.toPath(), amr);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return clip;
	}

	/** The camera or the gallery writes {@link #PICTURE} into the file the app asked for. */
	public static void photo(Uri uri) throws IOException {
		File file = new File(uri.getPath());
		file.getParentFile().mkdirs();
		Files.copy(PICTURE.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** The gallery (or the camera) writes a 64×48 JPEG into the file the app asked for. */
	public static void jpeg(Uri uri) throws IOException {
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		File file = new File(uri.getPath());
		file.getParentFile().mkdirs();
		ImageIO.write(img, "jpg", file);
	}

	/** Switches the GPS on, as the device's settings do. */
	public static void gpsOn() {
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** Gives the device a last known position, as its GPS provider reports one. */
	public static void locate(double lat, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** Lifts the finger, held on the view since a long click, at this point of the screen. */
	public static void release(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}
}

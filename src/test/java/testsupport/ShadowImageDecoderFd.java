package testsupport;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Decodes a picture file as Android does (robolectric.properties installs it): Robolectric's
 * ImageDecoder shadow lacks Android 15's file entry nCreate(fd, length, …), so decoding a file
 * (MediaStore.Images.Media.insertImage saving a picture to the gallery) got no decoder. Here the
 * file's bytes go to the shadow's byte-array decoder.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
public class ShadowImageDecoderFd extends ShadowImageDecoder {

	@Implementation(minSdk = 31)
	protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
			ImageDecoder.Source src) throws IOException {
		// The file's bytes, read through the caller's descriptor (which it closes itself).
		byte[] data = new FileInputStream(fd).readAllBytes();
		return ShadowImageDecoder.nCreate(data, 0, data.length, preferAnimation, src);
	}
}

package testsupport;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import java.util.List;
import java.util.Objects;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/**
 * Tells content observers of a change as Android does, by path segments (robolectric.properties
 * installs it). Robolectric's own matching takes a registered path as a string prefix, so a
 * change to .../tb_message_unread reached every cursor on .../tb_message: a chat list that marks
 * its rows read then requeried itself without end. Android also tells the observers of a changed
 * uri's descendants.
 */
@Implements(ContentResolver.class)
public class ShadowContentResolverPaths extends ShadowContentResolver {

	@Implementation
	@Override
	protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
		List<NotifiedUri> notified = ReflectionHelpers.getStaticField(ShadowContentResolver.class, "notifiedUris");
		notified.add(new NotifiedUri(uri, observer, flags));
		List<?> entries = ReflectionHelpers.getStaticField(ShadowContentResolver.class, "contentObservers");
		for (Object entry : entries) {
			ContentObserver registered = ReflectionHelpers.getField(entry, "observer");
			if (registered != observer && matches(ReflectionHelpers.getField(entry, "uri"),
					ReflectionHelpers.getField(entry, "notifyForDescendants"), uri)) {
				registered.dispatchChange(false, uri);
			}
		}
		if (observer != null && observer.deliverSelfNotifications()) {
			observer.dispatchChange(true, uri);
		}
	}

	private static boolean matches(Uri registered, boolean descendants, Uri changed) {
		if (!Objects.equals(registered.getScheme(), changed.getScheme())
				|| !Objects.equals(registered.getAuthority(), changed.getAuthority())) {
			return false;
		}
		List<String> r = registered.getPathSegments();
		List<String> c = changed.getPathSegments();
		int common = Math.min(r.size(), c.size());
		return r.subList(0, common).equals(c.subList(0, common)) && (r.size() >= c.size() || descendants);
	}
}

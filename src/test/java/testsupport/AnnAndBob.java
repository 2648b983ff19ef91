package testsupport;

import org.junit.After;
import org.junit.Before;

/**
 * For the tests of chatting: Ann, who uses the app, logged in, and Bob, who writes to her from a
 * plain XMPP client (his connection is closed after each test).
 */
public abstract class AnnAndBob {

	protected Stands.User ann;
	protected Peer bob;
	protected Host host;

	@Before
	public void logInAnnAndBob() throws Exception {
		ann = Stands.user("Ann", "2");
		bob = new Peer(Stands.user("Bob", "1"));
		host = Host.loggedIn(ann);
	}

	@After
	public void closePeer() {
		bob.close();
	}
}

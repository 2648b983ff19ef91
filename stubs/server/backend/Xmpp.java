/*
 * Stand-in for the app's backend server (the PHP server behind /i_wxy/, which cannot be had).
 * This file: what the server does on the XMPP server (Prosody): it creates the account of a user
 * who registers, changes its password when the app's password changes, and sends the notices of
 * the system senders 10000 (follows) and 10003 (circle likes and comments) as raw stanzas.
 */
package backend;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

import java.util.HashMap;
import java.util.Map;

/**
 * Smack 4.0.7 client of Prosody. Host, port and service name default to 127.0.0.1, 5222 and
 * 127.0.0.1 (system properties asf.xmpp.host, asf.xmpp.port, asf.xmpp.service; asf.xmpp.enabled
 * = false turns XMPP off). Every failure is logged and reported as false: the HTTP side goes on
 * without XMPP.
 */
public final class Xmpp {
    public volatile String host = System.getProperty("asf.xmpp.host", "127.0.0.1");
    public volatile int port = Integer.getInteger("asf.xmpp.port", 5222);
    public volatile String service = System.getProperty("asf.xmpp.service", "127.0.0.1");
    public volatile boolean enabled = !"false".equals(System.getProperty("asf.xmpp.enabled"));
    /** Password of the system accounts 10000 and 10003, which the server registers itself. */
    public volatile String systemPassword = System.getProperty("asf.xmpp.system.password", "asf-system-pwd");

    private final Map<String, XMPPTCPConnection> system = new HashMap<>();

    /** A stanza written exactly as given, so nested elements such as Routing survive. */
    static final class RawStanza extends Packet {
        private final String xml;

        RawStanza(String xml) {
            this.xml = xml;
        }

        @Override
        public CharSequence toXML() {
            return xml;
        }
    }

    private XMPPTCPConnection open() throws Exception {
        ConnectionConfiguration c = new ConnectionConfiguration(host, port, service);
        c.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        c.setReconnectionAllowed(false);
        c.setRosterLoadedAtLogin(false);
        c.setSendPresence(false);
        XMPPTCPConnection conn = new XMPPTCPConnection(c);
        conn.setPacketReplyTimeout(5000);
        conn.connect();
        return conn;
    }

    private static void close(XMPPTCPConnection conn) {
        if (conn == null) return;
        try {
            conn.disconnect();
        } catch (Exception ignored) {
            // already gone
        }
    }

    private static void log(String s) {
        System.err.println("backend xmpp: " + s);
    }

    private static boolean isConflict(Exception e) {
        return e instanceof XMPPException.XMPPErrorException
                && ((XMPPException.XMPPErrorException) e).getXMPPError() != null
                && "conflict".equals(((XMPPException.XMPPErrorException) e).getXMPPError().getCondition());
    }

    /**
     * Creates the account user/pwd by in-band registration. With stubs/prosody's module a name
     * that exists gets this password; on another server a conflict counts as success.
     */
    public synchronized boolean createAccount(String user, String pwd) {
        if (!enabled) return false;
        XMPPTCPConnection conn = null;
        try {
            conn = open();
            AccountManager.getInstance(conn).createAccount(user, pwd);
            log("created account " + user + "@" + service);
            return true;
        } catch (Exception e) {
            if (isConflict(e)) return true;
            log("could not create account " + user + ": " + e);
            return false;
        } finally {
            close(conn);
        }
    }

    /** True if user/pwd can log in. */
    public synchronized boolean canLogin(String user, String pwd) {
        if (!enabled) return false;
        XMPPTCPConnection conn = null;
        try {
            conn = open();
            conn.login(user, pwd, "backend");
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(conn);
        }
    }

    /**
     * Makes sure the account exists with this password: logs in, or registers it when it does not
     * exist yet.
     */
    public synchronized boolean ensureAccount(String user, String pwd) {
        if (!enabled) return false;
        if (canLogin(user, pwd)) return true;
        return createAccount(user, pwd);
    }

    /**
     * Changes the password: logs in with the old one and sends the change. An account that cannot
     * log in with the old password is registered again with the new one.
     */
    public synchronized boolean changePassword(String user, String oldPwd, String newPwd) {
        if (!enabled) return false;
        XMPPTCPConnection conn = null;
        try {
            conn = open();
            conn.login(user, oldPwd, "backend");
            AccountManager.getInstance(conn).changePassword(newPwd);
            log("changed the password of " + user);
            return true;
        } catch (SASLErrorException e) {
            close(conn);
            conn = null;
            log("old password of " + user + " refused; registering with the new one");
            return createAccount(user, newPwd) && canLogin(user, newPwd);
        } catch (Exception e) {
            log("could not change the password of " + user + ": " + e);
            return false;
        } finally {
            close(conn);
        }
    }

    /** Sends a raw stanza as system user sysUid (10000 or 10003). */
    public synchronized boolean sendAs(String sysUid, String xml) {
        if (!enabled) return false;
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                XMPPTCPConnection conn = system.get(sysUid);
                if (conn == null || !conn.isConnected() || !conn.isAuthenticated()) {
                    close(conn);
                    system.remove(sysUid);
                    conn = loginSystem(sysUid);
                    system.put(sysUid, conn);
                }
                conn.sendPacket(new RawStanza(xml));
                return true;
            } catch (Exception e) {
                close(system.remove(sysUid));
                if (attempt == 1) log("could not send as " + sysUid + ": " + e);
            }
        }
        return false;
    }

    private XMPPTCPConnection loginSystem(String sysUid) throws Exception {
        XMPPTCPConnection conn = open();
        try {
            conn.login(sysUid, systemPassword, "backend");
            return conn;
        } catch (SASLErrorException e) {
            close(conn);
            if (!createAccount(sysUid, systemPassword)) throw e;
            conn = open();
            conn.login(sysUid, systemPassword, "backend");
            return conn;
        }
    }

    /** Closes the system connections. */
    public synchronized void shutdown() {
        for (XMPPTCPConnection c : system.values()) close(c);
        system.clear();
    }
}

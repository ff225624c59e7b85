/*
 * The test object is both the ConnectionManager handed to createConnectionFactory and the listener
 * on the managed connection, so every getConnection goes through allocateConnection, which stores
 * the new managed connection in the managed field for the test to inspect. A closed handle reaches
 * connectionClosed, which records the event and calls cleanup rather than destroy, leaving the
 * managed connection open for matchManagedConnections and a second getConnection. The factory
 * field must be set before subject is called, since each credential is tied to it.
 */
package com.fenrenix.bis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrenix.bis.impl.BISManagedConnectionFactoryImpl;
import com.fenrenix.bis.impl.BISResourceAdapterImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

import org.junit.jupiter.api.Test;

/**
 * Plays an application server's part: it configures the JCA classes, signs on from a Subject,
 * listens to the managed connection, cleans it up when its handle closes and matches it again.
 */
class ContainerTest implements ConnectionManager, ConnectionEventListener {

    BISManagedConnectionFactoryImpl factory;
    ManagedConnection managed;
    /**
     * Events are kept in arrival order so the test can check that exactly one close was reported
     * and for which handle.
     */
    final List<ConnectionEvent> closed = new ArrayList<>();

    Subject subject(String user, String password) {
        PasswordCredential credential = new PasswordCredential(user, password.toCharArray());
        // The credential names the factory it belongs to.
        credential.setManagedConnectionFactory(factory);
        Subject subject = new Subject();
        subject.getPrivateCredentials().add(credential);
        return subject;
    }

    public Object allocateConnection(ManagedConnectionFactory connectionFactory, ConnectionRequestInfo info)
            throws ResourceException {
        Subject subject = subject(StandIn.USER, StandIn.PASSWORD);
        // Each call creates a new managed connection and overwrites managed, so the test takes one
        // handle before it looks at managed.
        managed = connectionFactory.createManagedConnection(subject, info);
        managed.addConnectionEventListener(this);
        // The same subject goes to both calls, so the handle signs on as the test user.
        return managed.getConnection(subject, info);
    }

    public void connectionClosed(ConnectionEvent event) {
        closed.add(event);
        try {
            ((ManagedConnection) event.getSource()).cleanup();
        } catch (ResourceException e) {
            // ResourceException is checked and the listener method cannot throw it, so it is
            // wrapped in an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    public void connectionErrorOccurred(ConnectionEvent event) {}

    public void localTransactionStarted(ConnectionEvent event) {}

    public void localTransactionCommitted(ConnectionEvent event) {}

    public void localTransactionRolledback(ConnectionEvent event) {}

    @Test
    void containerPoolsAndMatchesManagedConnections() throws Exception {
        StandIn server = StandIn.plain();
        // The report has the header CODE and one record A1, which readCodes expects.
        server.write("codes.rpt", "CODE\nA1\n".getBytes("ISO-8859-1"));
        BISResourceAdapterImpl adapter = new BISResourceAdapterImpl();
        adapter.setServerName("127.0.0.1");
        adapter.setPortNumber(Integer.toString(server.port));
        // No bootstrap context is passed to start.
        adapter.start(null);
        factory = new BISManagedConnectionFactoryImpl();
        factory.setSite(StandIn.SITE);
        factory.setUserName(StandIn.USER);
        factory.setDepartment("sales");
        factory.setPassword(StandIn.PASSWORD);
        factory.setResourceAdapter(adapter);
        BISConnectionFactory connectionFactory = (BISConnectionFactory) factory.createConnectionFactory(this);

        BISConnection handle = connectionFactory.getConnection();
        readCodes(handle);
        handle.close();
        // Closing the handle must raise exactly one close event, and it must carry that handle.
        assertEquals(1, closed.size());
        assertSame(handle, closed.get(0).getConnectionHandle());

        Set<ManagedConnection> pool = Collections.singleton(managed);
        // A subject with the same user and password matches the pooled connection; a different
        // password gives null.
        assertSame(managed, factory.matchManagedConnections(pool, subject(StandIn.USER, StandIn.PASSWORD), null));
        assertNull(factory.matchManagedConnections(pool, subject(StandIn.USER, "other"), null));
        // After cleanup, the same managed connection hands out a new working handle.
        BISConnection again = (BISConnection) managed.getConnection(subject(StandIn.USER, StandIn.PASSWORD), null);
        readCodes(again);
        assertEquals("BIS stand-in server", managed.getMetaData().getEISProductName());
        assertEquals(StandIn.USER, managed.getMetaData().getUserName());

        managed.destroy();
        // After destroy, the handle taken earlier refuses work with the message for code 1400.
        assertEquals(StandIn.text("1400"), assertThrows(BISException.class, () -> again.getDataset("codes.rpt")).getMessage());
    }

    /**
     * Only site and user are set and no department; the factory must still be found in a set, so
     * hashCode and equals must work without one.
     */
    @Test
    void aFactoryWithoutADepartmentCanBeHashed() {
        factory = new BISManagedConnectionFactoryImpl();
        factory.setSite(StandIn.SITE);
        factory.setUserName(StandIn.USER);
        assertTrue(new HashSet<>(Collections.singleton(factory)).contains(factory));
    }

    /**
     * Reads the first record of codes.rpt and expects its first field, trimmed, to be A1.
     */
    private static void readCodes(BISConnection connection) throws BISException {
        BISDataset dataset = connection.getDataset("codes.rpt");
        assertTrue(dataset.nextRecord());
        assertEquals("A1", dataset.getString(1).trim());
        dataset.close();
    }
}

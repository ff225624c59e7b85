/*
 * Checks the connection lifecycle against the shared plain StandIn server: the lines the server
 * prints for one connect and close, credentials passed to getConnection replacing the configured
 * ones, refused logons, use after close, and settings that createConnectionFactory rejects.
 * Expected messages come from StandIn.text, so each assertion compares with the library's own
 * wording for a code.
 */
package com.fenrenix.bis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConnectionTest {

    @Test
    void connectionOpensLogsOnAndLogsOffAndClosesOnClose() throws Exception {
        StandIn server = StandIn.plain();
        // The server is shared by all tests, so only lines printed after this count belong to this
        // test.
        int before = server.output(0).size();
        BISConnection connection = server.factory().getConnection();
        connection.close();
        // output waits until at least four new lines have arrived, and the four are then checked
        // in order.
        List<String> lines = server.output(before + 4).subList(before, before + 4);
        // Each line starts with a session prefix before the colon, and all four must carry the
        // same one, so they come from one connection.
        String session = lines.get(0).substring(0, lines.get(0).indexOf(':'));
        assertEquals(session + ": task 2", lines.get(0));
        assertEquals(session + ": task 4", lines.get(1));
        assertEquals(session + ": task 5", lines.get(2));
        assertEquals(session + ": task 3", lines.get(3));
    }

    @Test
    void getConnectionWithCredentialsOverridesTheConfiguredOnes() throws Exception {
        StandIn server = StandIn.plain();
        Map<Integer, Object> settings = server.settings();
        settings.put(BISResourceAdapter.BIS_USER_NAME, "nobody");
        BISConnectionFactory factory = BISResourceAdapter.createConnectionFactory(settings);
        // With the configured user replaced, the no-argument getConnection must fail, while the
        // three-argument form signs on with the right user and password.
        assertThrows(BISException.class, factory::getConnection);
        BISConnection connection = factory.getConnection(StandIn.USER, "sales", StandIn.PASSWORD);
        assertNotNull(connection);
        connection.close();
    }

    @Test
    void logonIsRefusedForAWrongOrTooLongPassword() throws Exception {
        BISConnectionFactory factory = StandIn.plain().factory();
        BISException wrong = assertThrows(BISException.class,
            () -> factory.getConnection(StandIn.USER, null, "wrong"));
        assertTrue(wrong.getMessage().contains("logon refused for user " + StandIn.USER), wrong.getMessage());
        // The wrong password gets a message naming the user, while the 19-character one gets the
        // fixed message for code 2001.
        BISException tooLong = assertThrows(BISException.class,
            () -> factory.getConnection(StandIn.USER, null, "1234567890123456789"));
        assertEquals(StandIn.text("2001"), tooLong.getMessage());
    }

    @Test
    void closedConnectionRefusesUse() throws Exception {
        BISConnection connection = StandIn.plain().factory().getConnection();
        connection.close();
        BISException refused = assertThrows(BISException.class, () -> connection.getDataset("any"));
        assertEquals(StandIn.text("1400"), refused.getMessage());
        // A second close throws the same message as using the closed connection.
        assertEquals(StandIn.text("1400"), assertThrows(BISException.class, connection::close).getMessage());
    }

    @Test
    void createConnectionFactoryRefusesBadSettings() throws Exception {
        Map<Integer, Object> settings = StandIn.plain().settings();
        // A block size of 4095 is refused, while DatasetTest uses 4096.
        settings.put(BISResourceAdapter.BIS_BLOCK_SIZE, 4095);
        assertEquals(StandIn.text("1201"), assertThrows(BISException.class,
            () -> BISResourceAdapter.createConnectionFactory(settings)).getMessage());
        // The bad block size is removed first so that the connection type alone causes the second
        // failure.
        settings.remove(BISResourceAdapter.BIS_BLOCK_SIZE);
        settings.put(BISResourceAdapter.BIS_CONNECTION_TYPE, "PIGEONS");
        assertEquals(StandIn.text("1100"), assertThrows(BISException.class,
            () -> BISResourceAdapter.createConnectionFactory(settings)).getMessage());
    }
}

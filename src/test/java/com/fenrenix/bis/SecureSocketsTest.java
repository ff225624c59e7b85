/*
 * Checks the secure-sockets connection type: a TLS server started from a keystore serves a
 * dataset, a server whose certificate is issued for another host is refused, and a TLS client
 * against the plain server fails within ten seconds instead of waiting. Each TLS test starts its
 * own StandIn with a keystore file and its password.
 */
package com.fenrenix.bis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SecureSocketsTest {

    @Test
    void secureConnectionReadsADatasetFromTheTlsStandIn() throws Exception {
        StandIn server = new StandIn("stubs/bis-standin.p12", "standin");
        server.write("codes.rpt", "CODE\nA1\n".getBytes("ISO-8859-1"));
        Map<Integer, Object> settings = server.settings();
        // The type is given in lower case here and in upper case in the other tests, and both
        // spellings are accepted.
        settings.put(BISResourceAdapter.BIS_CONNECTION_TYPE, "secure-sockets");
        BISConnection connection = BISResourceAdapter.createConnectionFactory(settings).getConnection();
        BISDataset dataset = connection.getDataset("codes.rpt");
        assertTrue(dataset.nextRecord());
        assertEquals("A1", dataset.getString("CODE").trim());
        dataset.close();
        connection.close();
    }

    @Test
    void secureConnectionRefusesATrustedCertificateForAnotherHost() throws Exception {
        StandIn server = new StandIn("src/test/resources/other-host.p12", "standin");
        Map<Integer, Object> settings = server.settings();
        settings.put(BISResourceAdapter.BIS_CONNECTION_TYPE, "SECURE-SOCKETS");
        BISConnectionFactory factory = BISResourceAdapter.createConnectionFactory(settings);
        // The certificate is trusted but names another host, and the refusal carries the message
        // for code 2308.
        assertEquals(StandIn.text("2308"), assertThrows(BISException.class, factory::getConnection).getMessage());
    }

    @Test
    void secureConnectionToThePlainStandInFailsPromptly() throws Exception {
        Map<Integer, Object> settings = StandIn.plain().settings();
        settings.put(BISResourceAdapter.BIS_CONNECTION_TYPE, "SECURE-SOCKETS");
        BISConnectionFactory factory = BISResourceAdapter.createConnectionFactory(settings);
        // assertTimeoutPreemptively aborts the call after ten seconds, so a handshake that hangs
        // against a plain server fails the test instead of blocking it.
        BISException refused = assertTimeoutPreemptively(Duration.ofSeconds(10),
            () -> assertThrows(BISException.class, factory::getConnection));
        // The host mismatch and the plain server both end in code 2308.
        assertEquals(StandIn.text("2308"), refused.getMessage());
    }
}

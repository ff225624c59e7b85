/*
 * Exercises BISScript against the shared server: setting and reading parameters, index rules,
 * passing an input dataset by name or as an open dataset, uploading a stream that comes back
 * wrapped as a CLOB, and what close releases. Each test gets its own connection, opened before it
 * and closed after it, while input.rpt is written once for all tests.
 */
package com.fenrenix.bis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ScriptTest {

    /**
     * Twenty copies of a five-byte word make a 100-byte line, longer than the 80 bytes at which
     * lines are wrapped, followed by a short line.
     */
    static final String WORDS = repeat("aaaa ", 20) + "\nend\n";

    BISConnection connection;

    static String repeat(String text, int times) {
        StringBuilder repeated = new StringBuilder();
        for (int i = 0; i < times; i++) {
            repeated.append(text);
        }
        return repeated.toString();
    }

    @BeforeAll
    static void writeInput() throws Exception {
        StandIn.plain().write("input.rpt", "CODE  NAME\nA1    first\nB2    second\n".getBytes("ISO-8859-1"));
    }

    @BeforeEach
    void connect() throws Exception {
        connection = StandIn.plain().factory().getConnection();
    }

    @AfterEach
    void close() throws Exception {
        connection.close();
    }

    @Test
    void executeGivesTheReplyValuesAndTheFunctionAsReturnValue() throws Exception {
        BISScript script = connection.getScript("summarize", "sales.scr");
        assertEquals("sales.scr", script.getScriptName());
        assertEquals("summarize", script.getFunctionName());
        script.setString(1, "north");
        script.setString(2, "widgets");
        script.registerOutputParameter(3);
        // Parameter 3 is registered for output but never set, so it comes back empty, while 1 and
        // 2 come back in upper case.
        script.execute();
        assertEquals("NORTH", script.getString(1));
        assertEquals("WIDGETS", script.getString(2));
        assertEquals("", script.getString(3));
        // The return value equals the function name given to getScript.
        assertEquals("summarize", script.getReturnValue());
        script.clear();
        // clear drops the parameter values, so reading one afterwards fails with code 2503.
        assertEquals(StandIn.text("2503"), assertThrows(BISException.class, () -> script.getString(1)).getMessage());
        script.close();
    }

    @Test
    void parameterIndexesRunFromOneTo80InOrder() throws Exception {
        BISScript script = connection.getScript("any.scr");
        // Index 0 is below the range, which starts at 1.
        assertEquals(StandIn.text("2502"), assertThrows(BISException.class, () -> script.setString(0, "x")).getMessage());
        script.setString(1, "a");
        // After index 1, setting index 3 skips 2 and is refused.
        assertEquals(StandIn.text("2505"), assertThrows(BISException.class, () -> script.setString(3, "c")).getMessage());
        // Index 2 was never set, so reading it fails as well.
        assertEquals(StandIn.text("2503"), assertThrows(BISException.class, () -> script.getString(2)).getMessage());
        script.close();
    }

    @Test
    void inputDatasetByNameOrOpenDatasetComesBackAsTheResult() throws Exception {
        BISScript script = connection.getScript("pass.scr");
        // Before execute there is no result, so getDataset and getCLOB both fail, with different
        // codes.
        assertEquals(StandIn.text("2501"), assertThrows(BISException.class, script::getDataset).getMessage());
        assertEquals(StandIn.text("2500"), assertThrows(BISException.class, script::getCLOB).getMessage());

        script.setInputDataset("input.rpt");
        script.execute();
        assertCodes(script.getDataset());

        BISDataset input = connection.getDataset("input.rpt");
        script.clear();
        script.setInputDataset(input);
        script.execute();
        assertCodes(script.getDataset());
        input.close();
        script.close();
    }

    private static void assertCodes(BISDataset dataset) throws Exception {
        assertTrue(dataset.nextRecord());
        assertEquals("A1", dataset.getString("CODE").trim());
        assertTrue(dataset.nextRecord());
        assertEquals("second", dataset.getString(2).trim());
        assertFalse(dataset.nextRecord());
        dataset.close();
    }

    private String upload(char direction, String text) throws Exception {
        BISScript script = connection.getScript("pass.scr");
        // The upload is read from an in-memory stream of ISO-8859-1 bytes, and direction selects
        // the wrap rule.
        script.setInputStream("pass.scr", "text", " ", direction, new ByteArrayInputStream(text.getBytes("ISO-8859-1")));
        script.execute();
        BISClob clob = script.getCLOB();
        // The CLOB returns the uploaded text as wrapped.
        String formatted = new String(LargeObjectTest.readAll(clob.getInputStream()), "ISO-8859-1");
        clob.close();
        script.close();
        return formatted;
    }

    /**
     * In the backward case the last space within the first 80 bytes ends word 16, so the break
     * comes after 80 bytes and the other four words keep the input's own LF; inserted breaks are
     * CRLF.
     */
    @Test
    void inputStreamIsWrappedIntoTheClobResult() throws Exception {
        // backward: at the last space within 80 bytes; forward: at the first space
        assertEquals(repeat("aaaa ", 16) + "\r\n" + repeat("aaaa ", 4) + "\nend\n", upload('B', WORDS));
        // Forward breaks at each space: the 100-byte line becomes 19 words each ended by CRLF, and
        // the last word keeps its LF.
        assertEquals(repeat("aaaa \r\n", 19) + "aaaa \nend\n", upload('F', WORDS));
        // a line with no space is ended at 80 bytes
        assertEquals(repeat("x", 80) + "\r\n" + repeat("x", 20) + "\n", upload('B', repeat("x", 100) + "\n"));
        // The direction X is refused with code 2601.
        assertEquals(StandIn.text("2601"), assertThrows(BISException.class, () -> upload('X', WORDS)).getMessage());
    }

    @Test
    void closeReleasesAnUntakenResultAndTheInputClob() throws Exception {
        StandIn server = StandIn.plain();
        BISScript script = connection.getScript("pass.scr");
        script.setInputStream("pass.scr", "text", " ", 'B', new ByteArrayInputStream("one line\n".getBytes("ISO-8859-1")));
        script.execute();
        // Lines printed from here on come from close.
        int before = server.output(0).size();
        script.close();
        // After close the result is gone, so getCLOB fails just as it does before execute.
        assertEquals(StandIn.text("2500"), assertThrows(BISException.class, script::getCLOB).getMessage());
        // Two lines ending in task 8 must follow, one for each object the test name says close
        // releases.
        List<String> lines = server.output(before + 2);
        assertTrue(lines.get(before).endsWith(": task 8"), lines.get(before));
        assertTrue(lines.get(before + 1).endsWith(": task 8"), lines.get(before + 1));
    }
}

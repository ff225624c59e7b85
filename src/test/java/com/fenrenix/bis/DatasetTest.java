/*
 * Reads datasets from two reports written once into the shared server's data folder: big.rpt, with
 * a header and 300 rows, and empty.rpt, with a header only. Each test opens its own connection
 * with a block size of 4096 and closes it afterwards. At roughly 28 bytes per row the big report
 * comes to about 8 KB, so it must arrive across several blocks.
 */
package com.fenrenix.bis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DatasetTest {

    static final int ROWS = 300;

    BISConnection connection;

    @BeforeAll
    static void writeReports() throws Exception {
        StringBuilder report = new StringBuilder("NAME      NUMBER    NOTE\n");
        for (int row = 1; row <= ROWS; row++) {
            // Each row holds a name left-aligned in 10 characters, a number left-aligned in 10 and
            // a free note, so row 3 gives row3 and six spaces, 21 and eight spaces, then note 3;
            // %n writes the platform line separator.
            report.append(String.format("%-10s%-10d%s%n", "row" + row, row * 7, "note " + row));
        }
        StandIn.plain().write("big.rpt", report.toString().getBytes("ISO-8859-1"));
        StandIn.plain().write("empty.rpt", "NAME      NUMBER\n".getBytes("ISO-8859-1"));
    }

    @BeforeEach
    void connect() throws Exception {
        Map<Integer, Object> settings = StandIn.plain().settings();
        settings.put(BISResourceAdapter.BIS_BLOCK_SIZE, 4096);
        connection = BISResourceAdapter.createConnectionFactory(settings).getConnection();
    }

    @AfterEach
    void close() throws Exception {
        connection.close();
    }

    @Test
    void reportLargerThanABlockArrivesWholeAndInOrder() throws Exception {
        BISDataset dataset = connection.getDataset("big.rpt");
        BISDatasetMetaData metaData = dataset.getMetaData();
        assertEquals(3, metaData.getColumnCount());
        assertEquals("NAME", metaData.getColumnName(1));
        assertEquals("NUMBER", metaData.getColumnName(2));
        assertEquals("NOTE", metaData.getColumnName(3));
        assertEquals(10, metaData.getColumnSize(1));
        // 8 matches the length of the longest note, note 300.
        assertEquals(8, metaData.getColumnSize(3));
        int row = 0;
        while (dataset.nextRecord()) {
            row++;
            // getString keeps the padding: row 1 expects row1 followed by six spaces, and row 100
            // expects row100 followed by four, both 10 characters.
            assertEquals("row" + row + "      ".substring(Integer.toString(row).length() - 1), dataset.getString(1));
            // Fields can be fetched by column name as well as by index.
            assertEquals(Integer.toString(row * 7), dataset.getString("NUMBER").trim());
            assertEquals("note " + row, dataset.getString(3).trim());
        }
        assertEquals(ROWS, row);
        dataset.close();
    }

    @Test
    void cursorMovesFirstPreviousLastAndToAPosition() throws Exception {
        BISDataset dataset = connection.getDataset("big.rpt");
        assertTrue(dataset.firstRecord());
        // Positions start at 1, and previousRecord at the first record returns false.
        assertEquals(1, dataset.getCurrentRecordPosition());
        assertFalse(dataset.previousRecord());
        assertTrue(dataset.nextRecord());
        // nextRecord followed by previousRecord lands back on row 1.
        assertTrue(dataset.previousRecord());
        assertEquals("row1", dataset.getString("NAME").trim());
        assertTrue(dataset.lastRecord());
        assertEquals(ROWS, dataset.getCurrentRecordPosition());
        assertEquals("row" + ROWS, dataset.getString(1).trim());
        // The cursor can be set to a row by its number.
        dataset.setCurrentRecordPosition(150);
        assertEquals(150, dataset.getCurrentRecordPosition());
        assertEquals("row150", dataset.getString(1).trim());
        dataset.close();

        BISDataset empty = connection.getDataset("empty.rpt");
        // A report with only a header has no records, so every move returns false.
        assertFalse(empty.firstRecord());
        assertFalse(empty.nextRecord());
        assertFalse(empty.lastRecord());
        empty.close();
    }

    @Test
    void datasetErrorsAreRefused() throws Exception {
        BISDataset dataset = connection.getDataset("big.rpt");
        // Reading a field before any move fails with code 2200.
        assertEquals(StandIn.text("2200"), assertThrows(BISException.class, () -> dataset.getString(1)).getMessage());
        assertTrue(dataset.nextRecord());
        assertEquals(StandIn.text("2100"), assertThrows(BISException.class, () -> dataset.getString("MISSING")).getMessage());
        assertEquals(StandIn.text("2201"), assertThrows(BISException.class, () -> dataset.getString(4)).getMessage());
        // Position 302 lies beyond the 300 records and is refused with code 2202.
        assertEquals(StandIn.text("2202"), assertThrows(BISException.class,
            () -> dataset.setCurrentRecordPosition(ROWS + 2)).getMessage());
        dataset.close();
        // Once closed, the dataset refuses further moves.
        assertEquals(StandIn.text("2220"), assertThrows(BISException.class, dataset::nextRecord).getMessage());

        BISException unknown = assertThrows(BISException.class, () -> connection.getDataset("missing.rpt"));
        // An unknown file name fails at getDataset with a message that names the file.
        assertTrue(unknown.getMessage().contains("no such file missing.rpt"), unknown.getMessage());
    }
}

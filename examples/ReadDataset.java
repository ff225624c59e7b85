/*
 * Connects to the BIS server named on the command line, opens the named dataset and prints a
 * tab-separated header of its column names, then one tab-separated line per record with each field
 * trimmed. The connection is built from a settings map keyed by BISResourceAdapter constants and
 * is closed in a finally block, so a failure while reading still releases it.
 */
import com.fenrenix.bis.BISConnection;
import com.fenrenix.bis.BISDataset;
import com.fenrenix.bis.BISDatasetMetaData;
import com.fenrenix.bis.BISException;
import com.fenrenix.bis.BISResourceAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Prints a dataset's column names and then its rows, field by field, as the demo user of the
 * stand-in server's data (stubs/data).
 *
 * java -cp "target/classes:target/dependency/*" examples/ReadDataset.java HOST PORT DATASET
 */
public class ReadDataset {

    public static void main(String[] args) throws BISException {
        // Exactly three arguments are needed, and wrong usage exits with status 2.
        if (args.length != 3) {
            System.err.println("usage: ReadDataset HOST PORT DATASET");
            System.exit(2);
        }
        Map<Integer, Object> settings = new HashMap<>();
        settings.put(BISResourceAdapter.BIS_SERVER_NAME, args[0]);
        // The port is passed on as the string given on the command line.
        settings.put(BISResourceAdapter.BIS_PORT_NUMBER, args[1]);
        settings.put(BISResourceAdapter.BIS_SITE, "demo");
        settings.put(BISResourceAdapter.BIS_USER_NAME, "demo");
        settings.put(BISResourceAdapter.BIS_PASSWORD, "demo123");
        BISConnection connection = BISResourceAdapter.createConnectionFactory(settings).getConnection();
        try {
            BISDataset dataset = connection.getDataset(args[2]);
            BISDatasetMetaData metaData = dataset.getMetaData();
            StringBuilder line = new StringBuilder();
            // columns are numbered from 1
            for (int column = 1; column <= metaData.getColumnCount(); column++) {
                // A tab goes before every name except the first, so three columns print as a, tab,
                // b, tab, c with no trailing tab.
                line.append(column > 1 ? "\t" : "").append(metaData.getColumnName(column));
            }
            System.out.println(line);
            while (dataset.nextRecord()) {
                // The builder is shared by the header and every row, so it is emptied before each
                // record.
                line.setLength(0);
                for (int column = 1; column <= metaData.getColumnCount(); column++) {
                    // getString can return a field with its padding spaces, as DatasetTest shows,
                    // so each value is trimmed before printing.
                    line.append(column > 1 ? "\t" : "").append(dataset.getString(column).trim());
                }
                System.out.println(line);
            }
            // If reading throws, this close is skipped and only the finally block's connection
            // close runs.
            dataset.close();
        } finally {
            connection.close();
        }
    }
}

/*
 * Writes a 20000-byte random file and a short text file into the shared server's data folder,
 * reads them back through getBLOB and getCLOB, and compares their MIME types and every byte.
 */
package com.fenrenix.bis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.junit.jupiter.api.Test;

class LargeObjectTest {

    /**
     * Reads the stream to its end in 1 KB chunks; only the count read each time is copied, so a
     * short final read adds no stale bytes.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        for (int read; (read = in.read(chunk)) != -1; ) {
            out.write(chunk, 0, read);
        }
        return out.toByteArray();
    }

    @Test
    void blobLargerThanABlockAndClobReadBackWhole() throws Exception {
        byte[] picture = new byte[20000];
        // The fixed seed 7 yields the same bytes on every run, so a failure can be repeated.
        new Random(7).nextBytes(picture);
        StandIn.plain().write("picture.png", picture);
        String text = "First line\nSecond line, a little longer\n";
        StandIn.plain().write("text.txt", text.getBytes("ISO-8859-1"));

        BISConnection connection = StandIn.plain().factory().getConnection();
        BISBlob blob = connection.getBLOB("picture.png");
        assertEquals("image/png", blob.getMIMEType());
        assertArrayEquals(picture, readAll(blob.getInputStream()));
        blob.close();
        BISClob clob = connection.getCLOB("text.txt");
        assertEquals("text/plain", clob.getMIMEType());
        // The text is decoded with ISO-8859-1, the charset it was written in, so each byte maps
        // back to one character.
        assertEquals(text, new String(readAll(clob.getInputStream()), "ISO-8859-1"));
        clob.close();
        connection.close();
    }
}

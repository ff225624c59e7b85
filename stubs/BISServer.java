// Stand-in BIS server, for development and tests only: no BIS server can be had here. It serves the
// BIS wire protocol for real from files in a data folder (users.properties, one folder per site),
// with its own DataInputStream/DataOutputStream code, so the client's message classes are checked
// from the other side. Start: java stubs/BISServer.java PORT DATA_FOLDER [KEYSTORE PASSWORD]
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BISServer {

    static final int REQUEST_PACKET_ID = 58;
    static final int RESPONSE_PACKET_ID = 59;
    static final AtomicLong connectionHandles = new AtomicLong(System.currentTimeMillis() % 100000);
    static final AtomicLong sessions = new AtomicLong();
    static File dataFolder;
    static Properties users = new Properties();

    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 4) {
            System.err.println("usage: java stubs/BISServer.java PORT DATA_FOLDER [KEYSTORE PASSWORD]");
            System.exit(2);
        }
        dataFolder = new File(args[1]);
        try (InputStream in = new FileInputStream(new File(dataFolder, "users.properties"))) {
            users.load(in);
        }
        int port = Integer.parseInt(args[0]);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ServerSocket server;
        if (args.length == 4) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(args[2])) {
                keyStore.load(in, args[3].toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, args[3].toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            server = context.getServerSocketFactory().createServerSocket(port, 50, loopback);
        } else {
            server = new ServerSocket(port, 50, loopback);
        }
        System.out.println("listening on " + server.getLocalPort());
        while (true) {
            Socket socket = server.accept();
            new Thread(new Session(socket, sessions.incrementAndGet())).start();
        }
    }

    /** An error reply: its number and text go back to the client instead of the reply args. */
    static class Refused extends Exception {
        final int number;
        Refused(int number, String text) { super(text); this.number = number; }
    }

    /** A dataset read from a text report: the first line names the columns, the others are rows. */
    static class Dataset {
        int width;
        List<Integer> starts = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<byte[]> rows = new ArrayList<>();

        Dataset(byte[] report) {
            String[] lines = new String(report, StandardCharsets.ISO_8859_1).split("\n");
            for (int i = 0; i < lines.length; i++) {
                lines[i] = lines[i].endsWith("\r") ? lines[i].substring(0, lines[i].length() - 1) : lines[i];
                width = Math.max(width, lines[i].length());
            }
            String header = lines[0];
            for (int i = 0; i < header.length(); i++) {
                if (header.charAt(i) != ' ' && (i == 0 || header.charAt(i - 1) == ' ')) {
                    starts.add(i);
                }
            }
            for (int column = 0; column < starts.size(); column++) {
                names.add(header.substring(starts.get(column), Math.min(end(column), header.length())).trim());
            }
            for (int i = 1; i < lines.length; i++) {
                StringBuilder row = new StringBuilder(lines[i]);
                while (row.length() < width) {
                    row.append(' ');
                }
                rows.add(row.toString().getBytes(StandardCharsets.ISO_8859_1));
            }
        }

        int end(int column) {
            return column + 1 < starts.size() ? starts.get(column + 1) : width;
        }
    }

    /** A BLOB (type 2) or CLOB (type 1): its bytes and MIME type. */
    static class LargeObject {
        final int type;
        final String mimeType;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        LargeObject(int type, String mimeType) { this.type = type; this.mimeType = mimeType; }
    }

    /** One client connection, served on its own thread. */
    static class Session implements Runnable {
        final Socket socket;
        final long id;
        long connectionHandle;
        int blockSize;
        File site;
        boolean loggedOn;
        final Map<Integer, Object> handles = new HashMap<>();
        int lastHandle;

        Session(Socket socket, long id) { this.socket = socket; this.id = id; }

        public void run() {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                while (true) {
                    int size = in.readInt();
                    int packetId = in.readInt();
                    in.readInt();
                    if (packetId != REQUEST_PACKET_ID || size < 20) {
                        System.out.println("connection " + id + ": not a request header, closing");
                        return;
                    }
                    byte[] body = new byte[size - 12];
                    in.readFully(body);
                    DataInputStream request = new DataInputStream(new ByteArrayInputStream(body));
                    request.readInt();
                    int task = request.readInt();
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    int errorNumber = 0;
                    try {
                        serve(task, request, new DataOutputStream(reply));
                        System.out.println("connection " + id + ": task " + task);
                    } catch (Refused refused) {
                        errorNumber = refused.number;
                        reply.reset();
                        writeString(new DataOutputStream(reply), refused.getMessage());
                        System.out.println("connection " + id + ": task " + task + ", error " + errorNumber + ": " + refused.getMessage());
                    }
                    out.writeInt(24 + reply.size());
                    out.writeInt(RESPONSE_PACKET_ID);
                    out.writeInt(0);
                    out.writeInt(1);
                    out.writeInt(task);
                    out.writeInt(errorNumber);
                    reply.writeTo(out);
                    out.flush();
                    if (task == 3 && errorNumber == 0) {
                        return;
                    }
                }
            } catch (EOFException e) {
                // the client went away
            } catch (Exception e) {
                System.out.println("connection " + id + ": " + e);
            }
        }

        void serve(int task, DataInputStream in, DataOutputStream out) throws Exception {
            if (!loggedOn && task != 2 && task != 3 && task != 4) {
                throw new Refused(3, "not logged on");
            }
            Dataset dataset;
            LargeObject largeObject;
            String mimeType;
            int handle;
            switch (task) {
            case 2: // open connection
                String siteName = readString(in);
                blockSize = readInt(in);
                if (siteName == null || !new File(dataFolder, siteName).isDirectory()) {
                    throw new Refused(1, "unknown site " + siteName);
                }
                site = new File(dataFolder, siteName);
                connectionHandle = connectionHandles.incrementAndGet();
                writeLong(out, connectionHandle);
                writeString(out, "BIS stand-in server");
                writeString(out, "1.0");
                writeInt(out, 16);
                break;
            case 3: // close connection
                break;
            case 4: // log on
                if (connectionHandle == 0) {
                    throw new Refused(2, "no open connection");
                }
                String user = readString(in);
                readString(in); // department
                String password = decryptPassword(readBytes(in), connectionHandle);
                if (user == null || !password.equals(users.getProperty(user))) {
                    throw new Refused(4, "logon refused for user " + user);
                }
                loggedOn = true;
                break;
            case 5: // log off
                loggedOn = false;
                break;
            case 6: // open dataset
                dataset = new Dataset(readFile(readString(in)));
                readInt(in); // mode
                writeDatasetMetadata(out, newHandle(dataset), dataset);
                break;
            case 7: // read dataset
                dataset = lookUp(readInt(in), Dataset.class);
                int first = readInt(in) - 1;
                int rows = Math.max(0, Math.min(Math.max(1, blockSize / Math.max(1, dataset.width)), dataset.rows.size() - first));
                writeInt(out, rows);
                writeInt(out, first + rows < dataset.rows.size() ? first + rows + 1 : 0);
                writeInt(out, rows * dataset.width);
                for (int row = first; row < first + rows; row++) {
                    out.write(dataset.rows.get(row));
                }
                break;
            case 8: // close a handle
                handle = readInt(in);
                lookUp(handle, Object.class);
                handles.remove(handle);
                break;
            case 9: // execute script: the result is a new handle on the input
                readString(in); // script name
                String function = readString(in);
                in.readInt();
                int kind = in.readByte();
                int result = kind == 2 ? newHandle(new Dataset(readFile(readString(in))))
                           : kind == 1 ? newHandle(lookUp(readInt(in), Object.class)) : 0;
                int parameters = readInt(in);
                writeInt(out, result);
                writeString(out, function);
                writeInt(out, parameters);
                for (int i = 0; i < parameters; i++) {
                    String value = readString(in);
                    writeString(out, value == null ? null : value.toUpperCase());
                }
                break;
            case 10: // dataset metadata of a result handle
                handle = readInt(in);
                writeDatasetMetadata(out, handle, lookUp(handle, Dataset.class));
                break;
            case 11: // open BLOB
            case 13: // open CLOB
                String name = readString(in);
                readInt(in); // mode
                int type = task == 13 ? 1 : 2;
                mimeType = URLConnection.guessContentTypeFromName(name);
                largeObject = new LargeObject(type,
                    mimeType != null ? mimeType : type == 1 ? "text/plain" : "application/octet-stream");
                largeObject.bytes.write(readFile(name));
                writeLargeObjectMetadata(out, newHandle(largeObject), largeObject);
                break;
            case 12: // read large object
                largeObject = lookUp(readInt(in), LargeObject.class);
                int from = readInt(in) - 1;
                int size = largeObject.bytes.size();
                int count = Math.max(0, Math.min(Math.min(blockSize, readInt(in)), size - from));
                writeInt(out, from + count < size ? from + count + 1 : 0);
                writeInt(out, count);
                out.write(largeObject.bytes.toByteArray(), from, count);
                break;
            case 14: // large object metadata of a result handle
                handle = readInt(in);
                writeLargeObjectMetadata(out, handle, lookUp(handle, LargeObject.class));
                break;
            case 15: // create CLOB
                readString(in); // container name
                mimeType = readString(in);
                writeInt(out, newHandle(new LargeObject(1, mimeType != null ? mimeType : "text/plain")));
                writeInt(out, 80);
                break;
            case 16: // write large object
                largeObject = lookUp(readInt(in), LargeObject.class);
                byte[] bytes = new byte[readInt(in)];
                in.readFully(bytes);
                largeObject.bytes.write(bytes);
                break;
            case 17: // close update access
                handle = readInt(in);
                lookUp(handle, LargeObject.class);
                writeInt(out, handle);
                break;
            default:
                throw new Refused(9, "unknown task " + task);
            }
        }

        byte[] readFile(String name) throws Exception {
            File file = new File(site, String.valueOf(name));
            if (name == null || !file.isFile()) {
                throw new Refused(5, "no such file " + name + " in site " + site.getName());
            }
            return Files.readAllBytes(file.toPath());
        }

        int newHandle(Object value) {
            handles.put(++lastHandle, value);
            return lastHandle;
        }

        <T> T lookUp(int handle, Class<T> kind) throws Refused {
            Object value = handles.get(handle);
            if (!kind.isInstance(value)) {
                throw new Refused(6, "no " + (value == null ? "" : kind.getSimpleName() + " ") + "handle " + handle);
            }
            return kind.cast(value);
        }
    }

    static void writeDatasetMetadata(DataOutputStream out, int handle, Dataset dataset) throws IOException {
        writeInt(out, handle);
        writeInt(out, dataset.width);
        writeInt(out, dataset.names.size());
        for (int column = 0; column < dataset.names.size(); column++) {
            writeInt(out, dataset.starts.get(column));
            writeInt(out, dataset.end(column) - dataset.starts.get(column));
            writeString(out, dataset.names.get(column));
        }
    }

    static void writeLargeObjectMetadata(DataOutputStream out, int handle, LargeObject largeObject) throws IOException {
        writeInt(out, handle);
        writeInt(out, largeObject.bytes.size());
        writeInt(out, largeObject.type);
        writeString(out, largeObject.mimeType);
    }

    /** Decrypts the logon password under the key derived from the connection handle. */
    static String decryptPassword(byte[] encrypted, long connectionHandle) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        StringBuilder hex = new StringBuilder();
        for (byte b : md5.digest(String.valueOf(connectionHandle).getBytes(StandardCharsets.US_ASCII))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        byte[] key = md5.digest(hex.toString().getBytes(StandardCharsets.US_ASCII));
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"));
        String padded = new String(cipher.doFinal(encrypted), StandardCharsets.ISO_8859_1);
        int end = padded.length();
        while (end > 0 && padded.charAt(end - 1) == ' ') {
            end--;
        }
        return padded.substring(0, end);
    }

    // Arguments: an int length, then the value. Text is moved as ISO-8859-1, byte for byte.

    static int readInt(DataInputStream in) throws IOException {
        in.readInt();
        return in.readInt();
    }

    static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] value = new byte[length];
        in.readFully(value);
        return value;
    }

    static String readString(DataInputStream in) throws IOException {
        byte[] value = readBytes(in);
        return value == null ? null : new String(value, StandardCharsets.ISO_8859_1);
    }

    static void writeInt(DataOutputStream out, int value) throws IOException {
        out.writeInt(4);
        out.writeInt(value);
    }

    static void writeLong(DataOutputStream out, long value) throws IOException {
        out.writeInt(8);
        out.writeLong(value);
    }

    static void writeString(DataOutputStream out, String value) throws IOException {
        if (value == null) {
            out.writeInt(-1);
        } else {
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }
}

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The game's own resource store: a JAR resource holding a big-endian int32 record count R, R
 * big-endian int32 record lengths, then the R records back to back. One store is open at a time;
 * pages are mapped to record numbers through the ids table given to openStore.
 */
final class RecordStore {
    private static byte[] data; // all records of the open store
    private static int[] starts; // starts[r] = offset of record r in data, starts[R] = data.length
    private static int[] pages; // page -> record number
    private static int pos; // reading position in data

    static void openStore(String name, int[] ids) {
        DataInputStream in = Input.openResource(name);
        try {
            int n = in.readInt();
            starts = new int[n + 1];
            for (int i = 0; i < n; i++) starts[i + 1] = starts[i] + in.readInt();
            data = new byte[starts[n]];
            in.readFully(data);
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
        pages = ids;
        pos = 0;
    }

    static void closeStore() {
        data = null;
        starts = null;
        pages = null;
    }

    /** Moves the reading position to the start of the page's record. */
    static void seek(int page) {
        pos = starts[pages[page]];
    }

    /** Returns a copy of the page's record. */
    static byte[] readBytes(int page) {
        int r = pages[page];
        byte[] b = new byte[starts[r + 1] - starts[r]];
        System.arraycopy(data, starts[r], b, 0, b.length);
        return b;
    }

    static byte readByte() {
        return data[pos++];
    }

    /** Two bytes, little-endian. */
    static short readShort() {
        return (short) ((data[pos++] & 0xFF) | data[pos++] << 8);
    }

    /** Four bytes, little-endian. */
    static int readInt() {
        return (readShort() & 0xFFFF) | readShort() << 16;
    }

    /** One signed byte; the marker -128 means a short follows and is the value. */
    static short readVarInt() {
        byte b = readByte();
        return b == -128 ? readShort() : b;
    }
}

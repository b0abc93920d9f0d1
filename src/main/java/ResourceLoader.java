/*
 * Reads a pack's entries as classpath resources under a folder named after the pack file. The
 * constructor fixes that folder once, and open() joins it with an entry name. indexOf only probes
 * and closes the stream, while loadBytes reads the whole stream. loadImage and loadString decode
 * those bytes, and each of them gives null when the entry is absent or unreadable.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * A pack is a folder on the classpath named after the pack file: "/ma.pak" reads its entries
 * from "/ma/", so entry "/mo.i" is the resource "/ma/mo.i". A missing entry gives null, or -1
 * from indexOf.
 */
public class ResourceLoader {
    private String base;

    public ResourceLoader(String packName) {
        String name = packName.trim();
        // A dot cuts the extension only when it comes after the first character, so "/ma.pak"
        // gives "/ma".
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        // Pack names without a leading slash get one, so "ma.pak" and "/ma.pak" both read from
        // "/ma".
        if (!name.startsWith("/")) {
            name = "/" + name;
        }
        base = name;
    }

    private InputStream open(String name) {
        if (name == null) {
            return null;
        }
        // An entry name without a leading slash gets one, so "mo.i" and "/mo.i" both open
        // "/ma/mo.i".
        String path = name.startsWith("/") ? base + name : base + "/" + name;
        return getClass().getResourceAsStream(path);
    }

    public int indexOf(String name) {
        InputStream in = open(name);
        if (in == null) {
            return -1;
        }
        try {
            in.close();
        } catch (IOException e) {
        }
        // A found entry gives 0, not a position; the callers shown here only test the sign.
        return 0;
    }

    public byte[] loadBytes(String name) {
        InputStream in = open(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Reads in 1 KB chunks until read() reports nothing more, and the finally block closes
            // the stream on every path.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public Image loadImage(String name) {
        byte[] data = loadBytes(name);
        if (data == null) {
            return null;
        }
        try {
            return Image.createImage(data, 0, data.length);
        } catch (IllegalArgumentException e) {
            // Bytes that don't decode as an image give null, the same as a missing entry.
            return null;
        }
    }

    // Text entries are UTF-8.
    public String loadString(String name) {
        byte[] data = loadBytes(name);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            // UnsupportedEncodingException is an IOException, so a platform without UTF-8 falls
            // back to its default charset.
            return new String(data);
        }
    }
}

/*
 * Loads a model node from an M3G file and splits a resource file into byte records; both return
 * null on failure.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

public final class ResourceLoader {

    /**
     * Returns the first child of the first World among the loaded root objects; null if loading
     * throws or no World is found.
     */
    public static Node loadModel(String filename) {
        Object3D[] objects = null;
        try {
            objects = Loader.load(filename);
        } catch (Exception ex) {
            System.out.println(" Loading  M3G  problem   " + filename + "  " + ex);
            return null;
        }
        int count = objects.length;
        for (int i = 0; i < count; i++) {
            if (objects[i] instanceof World) {
                return ((World) objects[i]).getChild(0);

            }
        }

        return null;
    }

    public final byte[][] loadByteArrays(String file) {
        byte[][] outputBytes = null;
        DataInputStream dataStream = null;

        try {
            InputStream stream = this.getClass().getResourceAsStream(file);
            dataStream = new DataInputStream(stream);

            // Each record must fit in 215 bytes, or the write throws and the method returns null.
            byte[] buffer = new byte[215];
            byte[] temp;

            int read;
            byte b;
            // Layout: a record-count byte, then each record's bytes ended by a -1 byte, so records
            // cannot contain that value.
            int count = dataStream.readByte();

            outputBytes = new byte[count][];
            for (int i = 0; i < count; i++) {
                read = 0;

                while ((b = dataStream.readByte()) != -1) { // EOM
                    buffer[read++] = b;
                }

                // Copied to an exact-length array so callers see only the record's bytes.
                temp = new byte[read];
                System.arraycopy(buffer, 0, temp, 0, read);
                outputBytes[i] = temp;
            }

            dataStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                dataStream.close();
            } catch (Exception closing) {
            }
            return null;
        }

        return outputBytes;
    }
}

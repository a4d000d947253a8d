// Stand-in for JSR-184 (M3G) Loader: reads M3G files (JSR-184 file format) holding the object
// types the game's models use: Header, Appearance, Group, Image2D, Mesh, Texture2D,
// TriangleStripArray, VertexArray, VertexBuffer and World. Other types throw IOException.
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.Adler32;
import java.util.zip.Inflater;

public class Loader {
    private static final byte[] ID = {(byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};
    private byte[] d;
    private int p;
    private Vector<Object3D> objects = new Vector<Object3D>();   // by object index: 0 is null, 1 the header (null too)
    private boolean[] referenced = new boolean[16];
    private int fileSize = -1, objectUserID;

    private Loader() { }

    /** Loads the named resource and returns its root-level objects (those no other object references). */
    public static Object3D[] load(String name) throws IOException {
        if (name == null) throw new NullPointerException();
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) throw new IOException("no such resource: " + name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } finally {
            in.close();
        }
        try {
            return new Loader().parse(out.toByteArray());
        } catch (RuntimeException e) {
            throw new IOException(name + ": malformed M3G data (" + e + ")");
        }
    }

    private static IOException bad(String why) { return new IOException("M3G: " + why); }

    private Object3D[] parse(byte[] f) throws IOException {
        // Only the M3G file identifier is accepted, so PNG data, which the M3G Loader turns into
        // an Image2D, throws IOException here.
        for (int i = 0; i < 12; i++)
            if (f.length < 12 || f[i] != ID[i]) throw bad("not an M3G file");
        objects.addElement(null);
        for (int pos = 12, section = 0; pos < f.length; section++) {
            if (f.length - pos < 13) throw bad("truncated section");
            d = f;
            p = pos;
            int scheme = u8(), total = u32(), length = u32();
            if (total < 13 || total > f.length - pos || length < 0) throw bad("bad section length");
            Adler32 sum = new Adler32();
            sum.update(f, pos, total - 4);
            p = pos + total - 4;
            if (u32() != (int) sum.getValue()) throw bad("bad section checksum");
            if (scheme == 0) {
                if (length != total - 13) throw bad("bad uncompressed length");
                p = pos + 9;
            } else if (scheme == 1) {
                Inflater inf = new Inflater();
                inf.setInput(f, pos + 9, total - 13);
                d = new byte[length];
                try {
                    if (inf.inflate(d) != length || !inf.finished()) throw bad("bad compressed section");
                } catch (java.util.zip.DataFormatException e) {
                    throw bad("bad compressed section");
                } finally {
                    inf.end();
                }
                p = 0;
            } else {
                throw bad("unknown compression scheme " + scheme);
            }
            for (int end = p + length; p < end; ) {
                int type = u8(), size = u32();
                if (size < 0 || size > end - p) throw bad("bad object length");
                if ((objects.size() == 1) != (type == 0)) throw bad("the header must be the first object and come once");
                int objectEnd = p + size;
                objects.addElement(object(type));
                if (p != objectEnd) throw bad("object of type " + type + " has the wrong length");
            }
            if (section == 0 && objects.size() != 2) throw bad("the first section must hold only the header");
            pos += total;
        }
        if (objects.size() < 2) throw bad("no header");
        if (fileSize != f.length) throw bad("totalFileSize does not match the file");
        Vector<Object3D> roots = new Vector<Object3D>();
        for (int i = 2; i < objects.size(); i++)
            if (i >= referenced.length || !referenced[i]) roots.addElement(objects.elementAt(i));
        Object3D[] r = new Object3D[roots.size()];
        roots.copyInto(r);
        return r;
    }

    private Object3D object(int type) throws IOException {
        switch (type) {
        case 0: {
            if (u8() != 1 | u8() != 0) throw bad("version is not 1.0");
            // The M3G Loader follows external references and loads the files they name; this stub
            // throws instead.
            if (bool()) throw bad("external references are not supported");
            fileSize = u32();
            u32();
            while (u8() != 0) { }
            return null;
        }
        case 3: {
            Appearance a = new Appearance(null);
            obj3d(a);
            u8();
            // ref(null) throws on any non-zero index, so an Appearance naming a compositing mode,
            // fog, polygon mode or material fails here, while M3G loads them; the layer byte is
            // dropped.
            for (int i = 0; i < 4; i++) ref(null); // compositing mode, fog, polygon mode, material
            a.textures = new Texture2D[count()];
            for (int i = 0; i < a.textures.length; i++) a.textures[i] = (Texture2D) ref(Texture2D.class);
            return a;
        }
        case 9: case 22: {
            Group g = type == 9 ? new Group() : new World();
            node(g);
            for (int i = count(); i > 0; i--) g.addChild((Node) ref(Node.class));
            // A World naming an active camera or a background throws here for the same reason,
            // unlike M3G.
            if (type == 22) { ref(null); ref(null); } // active camera, background
            return g;
        }
        case 10: {
            Image2D im = new Image2D(0, 0, 0);
            obj3d(im);
            int format = im.format = u8();
            if (format < 96 || format > 100) throw bad("bad image format");
            boolean mutable = bool();
            im.width = u32();
            im.height = u32();
            if (im.width <= 0 || im.height <= 0) throw bad("bad image size");
            if (!mutable) {
                int bpp = new int[] {1, 1, 2, 3, 4}[format - 96], palette = count(), pixels;
                // Palette and pixel bytes are only skipped, so the Image2D keeps its size and
                // format but no pixels, unlike M3G.
                skip(palette);
                pixels = count();
                skip(pixels);
                if (palette == 0 ? pixels != im.width * im.height * bpp
                        : pixels != im.width * im.height || palette % bpp != 0 || palette > 256 * bpp)
                    throw bad("bad image data length");
            }
            return im;
        }
        case 11: {
            TriangleStripArray t = new TriangleStripArray(null, null);
            obj3d(t);
            int enc = u8(), start = 0;
            int[] ix = null;
            if (enc == 0) start = u32();
            else if (enc == 1) start = u8();
            else if (enc == 2) start = u16();
            else if (enc >= 128 && enc <= 130) {
                ix = new int[count()];
                for (int i = 0; i < ix.length; i++) ix[i] = enc == 128 ? u32() : enc == 129 ? u8() : u16();
            } else throw bad("bad index encoding");
            int[] strips = new int[count()];
            int n = 0;
            for (int i = 0; i < strips.length; i++) {
                strips[i] = u32();
                if (strips[i] < 3) throw bad("strip shorter than 3");
                n += strips[i];
            }
            if (ix == null) {
                ix = new int[n];
                for (int i = 0; i < n; i++) ix[i] = start + i;
            }
            if (strips.length == 0 || ix.length != n || start < 0) throw bad("bad triangle strips");
            t.indices = ix;
            t.stripLengths = strips;
            return t;
        }
        case 14: {
            Mesh m = new Mesh(null, null, null);
            node(m);
            m.vertices = (VertexBuffer) ref(VertexBuffer.class);
            int n = count();
            if (m.vertices == null || n < 1) throw bad("mesh without vertices or submeshes");
            m.triangles = new IndexBuffer[n];
            m.appearances = new Appearance[n];
            for (int i = 0; i < n; i++) {
                m.triangles[i] = (IndexBuffer) ref(IndexBuffer.class);
                m.appearances[i] = (Appearance) ref(Appearance.class);
                if (m.triangles[i] == null) throw bad("submesh without triangles");
            }
            return m;
        }
        case 17: {
            Texture2D t = new Texture2D(null);
            transformable(t);
            t.image = (Image2D) ref(Image2D.class);
            if (t.image == null || (t.image.width & (t.image.width - 1)) != 0
                    || (t.image.height & (t.image.height - 1)) != 0) throw bad("texture image missing or not a power of two");
            // The blend colour is skipped, and the five mode bytes below are checked but not kept,
            // whereas M3G keeps both.
            skip(3);
            int blending = u8(), ws = u8(), wt = u8(), lf = u8(), imf = u8();
            if (blending < 224 || blending > 228 || ws < 240 || ws > 241 || wt < 240 || wt > 241
                    || lf < 208 || lf > 210 || imf < 209 || imf > 210) throw bad("bad texture mode");
            return t;
        }
        case 20: {
            VertexArray v = new VertexArray(0, 0, 0);
            obj3d(v);
            int size = u8(), cc = u8(), enc = u8(), n = u16();
            if (size < 1 || size > 2 || cc < 2 || cc > 4 || enc > 1 || n < 1) throw bad("bad vertex array");
            v = new VertexArray(n, cc, size);
            v.userID = objectUserID;
            for (int i = 0; i < n * cc; i++) {
                int x = size == 1 ? (byte) u8() : (short) u16();
                if (enc == 1 && i >= cc) x += v.values[i - cc];  // deltas from the previous vertex
                v.values[i] = size == 1 ? (byte) x : (short) x;
            }
            return v;
        }
        case 21: {
            VertexBuffer b = new VertexBuffer();
            obj3d(b);
            skip(4);                                    // default color
            b.positions = (VertexArray) ref(VertexArray.class);
            for (int i = 0; i < 3; i++) b.bias[i] = f32();
            b.scale = f32();
            b.normals = (VertexArray) ref(VertexArray.class);
            b.colors = (VertexArray) ref(VertexArray.class);
            b.texCoords = new VertexArray[count()];
            for (int i = 0; i < b.texCoords.length; i++) {
                b.texCoords[i] = (VertexArray) ref(VertexArray.class);
                // Texture coordinate bias and scale are read and dropped, whereas M3G keeps them
                // for each texture unit.
                for (int j = 0; j < 4; j++) f32();      // bias and scale
            }
            check(b.positions, 3, 3, 0);
            check(b.normals, 3, 3, 0);
            check(b.colors, 3, 4, 1);
            for (int i = 0; i < b.texCoords.length; i++) check(b.texCoords[i], 2, 3, 0);
            Object3D[] r = b.refs();
            for (int i = 0; i < r.length; i++)
                if (r[i] != null && ((VertexArray) r[i]).vertexCount != b.positions.vertexCount) throw bad("vertex counts differ");
            return b;
        }
        case 255:
            throw bad("external references are not supported");
        default:
            throw bad("object type " + type + " is not supported");
        }
    }

    private void check(VertexArray a, int min, int max, int size) throws IOException {
        if (a != null && (a.componentCount < min || a.componentCount > max || size != 0 && a.componentSize != size))
            throw bad("vertex array of the wrong kind");
    }

    private void obj3d(Object3D o) throws IOException {
        o.userID = objectUserID = u32();
        // Any animation track throws here, where M3G loads it; the user parameters below are
        // skipped rather than kept as M3G keeps them.
        if (count() != 0) throw bad("animation tracks are not supported");
        for (int i = count(); i > 0; i--) {
            u32();
            skip(count());
        }
    }

    private void transformable(Transformable t) throws IOException {
        obj3d(t);
        if (bool()) {
            t.setTranslation(f32(), f32(), f32());
            t.s[0] = f32(); t.s[1] = f32(); t.s[2] = f32();
            t.setOrientation(f32(), f32(), f32(), f32());
        }
        if (bool()) {
            float[] m = new float[16];
            for (int i = 0; i < 16; i++) m[i] = f32();
            if (t instanceof Node && (m[12] != 0 || m[13] != 0 || m[14] != 0 || m[15] != 1))
                throw bad("node transform with a projective bottom row");
            t.m.set(m);
        }
    }

    private void node(Node n) throws IOException {
        transformable(n);
        n.rendering = bool();
        // Picking, alpha factor and scope are read and dropped, whereas M3G sets them on the node.
        bool();                                         // picking
        u8();                                           // alpha factor
        u32();                                          // scope
        if (bool()) {                                   // alignment
            int z = u8(), y = u8();
            if (z < 144 || z > 148 || y < 144 || y > 148) throw bad("bad alignment target");
            ref(Node.class);
            ref(Node.class);
        }
    }

    /** An ObjectIndex: 0 is null, else an object read before, of the given class (none if c is null). */
    private Object3D ref(Class<?> c) throws IOException {
        int i = u32();
        if (i == 0) return null;
        if (i < 0 || i >= objects.size() || objects.elementAt(i) == null) throw bad("bad object index " + i);
        Object3D o = objects.elementAt(i);
        if (c == null || !c.isInstance(o)) throw bad("object " + i + " is of the wrong type");
        if (i >= referenced.length) {
            boolean[] r = new boolean[i * 2];
            System.arraycopy(referenced, 0, r, 0, referenced.length);
            referenced = r;
        }
        referenced[i] = true;
        return o;
    }

    private int u8() { return d[p++] & 0xFF; }

    private int u16() { return u8() | u8() << 8; }

    private int u32() { return u16() | u16() << 16; }

    private int count() throws IOException {
        int n = u32();
        if (n < 0 || n > d.length - p) throw bad("bad count");
        return n;
    }

    private void skip(int n) throws IOException {
        if (n > d.length - p) throw bad("truncated");
        p += n;
    }

    private boolean bool() throws IOException {
        int b = u8();
        if (b > 1) throw bad("bad boolean");
        return b == 1;
    }

    private float f32() throws IOException {
        float f = Float.intBitsToFloat(u32());
        if (Float.isNaN(f) || Float.isInfinite(f)) throw bad("bad float");
        return f;
    }
}

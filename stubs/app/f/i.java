package f;

import java.util.Arrays;

import okio.ByteString;

/**
 * Stand-in for the library's plain byte string (a shrunk build's name, served by no registry):
 * an immutable string over one array, with only the members f.v uses. The text forms hand on to
 * the okio that Picasso brings.
 */
public class i {
    final byte[] data;
    /** Hash cache: 0 until hashCode() has run. */
    transient int c;

    public i(byte[] data) {
        this.data = data;
    }

    /** The bytes as Base64. */
    public String a() {
        return ByteString.of(data).base64();
    }

    /** The bytes as lower-case hex. */
    public String h() {
        return ByteString.of(data).hex();
    }

    /** The bytes read as UTF-8 text. */
    public String p() {
        return ByteString.of(data).utf8();
    }

    /** A copy with ASCII upper-case letters turned to lower case. */
    public i n() {
        return new i(ByteString.of(data).toAsciiLowercase().toByteArray());
    }

    /** The byte at pos. */
    public byte g(int pos) {
        return data[pos];
    }

    /** The number of bytes. */
    public int l() {
        return data.length;
    }

    /** A copy of the bytes. */
    public byte[] o() {
        return data.clone();
    }

    /** The bytes from beginIndex to endIndex, exclusive. */
    public i m(int beginIndex, int endIndex) {
        z.b(data.length, beginIndex, endIndex - beginIndex);
        return new i(Arrays.copyOfRange(data, beginIndex, endIndex));
    }

    /** True when len bytes at pos equal len bytes of other at otherPos. */
    public boolean j(int pos, i other, int otherPos, int len) {
        return other.k(otherPos, data, pos, len);
    }

    /** True when len bytes at pos equal len bytes of other at otherPos. */
    public boolean k(int pos, byte[] other, int otherPos, int len) {
        return pos >= 0 && pos <= data.length - len
                && otherPos >= 0 && otherPos <= other.length - len
                && z.a(data, pos, other, otherPos, len);
    }

    /** Appends the bytes to buffer as one shared segment. */
    public void q(f_2 buffer) {
        t seg = new t(data, 0, data.length, true, false);
        if (buffer.b_4 == null) {
            buffer.b_4 = seg.g = seg.f = seg;
        } else {
            buffer.b_4.g.b(seg);
        }
        buffer.c += data.length;
    }

    @Override public boolean equals(Object o) {
        return o == this || o instanceof i && ((i) o).l() == data.length && ((i) o).k(0, data, 0, data.length);
    }

    @Override public int hashCode() {
        return c != 0 ? c : (c = Arrays.hashCode(data));
    }

    @Override public String toString() {
        return "[size=" + data.length + " hex=" + h() + "]";
    }
}

package f;

/**
 * Stand-in for a segment of the library's buffer (a shrunk build's name, served by no registry),
 * with only the members f.v uses: bytes a[b..c) of a ring of segments.
 */
public final class t {
    public final byte[] a;
    /** The first readable byte. */
    public int b;
    /** The first byte past the readable ones. */
    public int c;
    /** True when another segment or byte string shares a. */
    public boolean d;
    /** True when this segment owns a and may write to it. */
    public boolean e;
    /** The next and previous segments of the ring. */
    public t f, g;

    public t(byte[] data, int pos, int limit, boolean shared, boolean owner) {
        a = data;
        b = pos;
        c = limit;
        d = shared;
        e = owner;
    }

    /** Links segment into the ring just after this one and returns it. */
    public t b(t segment) {
        segment.g = this;
        segment.f = f;
        f.g = segment;
        f = segment;
        return segment;
    }
}

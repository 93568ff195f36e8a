package f;

/**
 * Stand-in for the library's range helper (a shrunk build's name, served by no registry), with
 * only the members f.v uses.
 */
public final class z {
    private z() {}

    /** Throws when count bytes at offset do not lie within size. */
    public static void b(long size, long offset, long count) {
        if ((offset | count) < 0 || offset > size || size - offset < count) {
            throw new ArrayIndexOutOfBoundsException(
                    "size=" + size + " offset=" + offset + " byteCount=" + count);
        }
    }

    /** True when count bytes of a at aOffset equal count bytes of b at bOffset. */
    public static boolean a(byte[] a, int aOffset, byte[] b, int bOffset, int count) {
        for (int n = 0; n < count; n++) {
            if (a[n + aOffset] != b[n + bOffset]) return false;
        }
        return true;
    }
}

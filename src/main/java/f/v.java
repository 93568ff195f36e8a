/*
 * Immutable byte string that shares the byte arrays of a buffer's segments instead of copying
 * them. The constructor records each segment's array, its cumulative end offset and its start
 * position within the array. Reads find the segment holding a position by binary search over the
 * end offsets. Byte access, range comparison, hashing, copying out to a byte array and writing
 * into a buffer all work segment by segment. Text conversions and the other overrides first copy
 * everything into a flat i through s().
 */
package f;

import java.util.Arrays;

/**
 * An immutable byte string composed of the segments of a buffer.
 *
 * {@code h} holds each segment's cumulative end offset, followed by each segment's start
 * position within its byte array.
 */
public final class v extends i {
    /**
     * One entry per segment, referring to the buffer segment's own array; never reassigned after
     * construction.
     */
    public final transient byte[][] g;
    public final transient int[] h;

    public v(f_2 buffer, int byteCount) {
        super(null);
        z.b(buffer.c, 0, byteCount);

        // Walk through the buffer to count how many segments we'll need.
        int offset = 0;
        int segmentsCount = 0;
        for (t s = buffer.b_4; offset < byteCount; s = s.f) {
            if (s.c == s.b) {
                throw new AssertionError("s.limit == s.pos"); // Empty segment.
            }
            // A segment counts even if only part of it is needed: with two 8-byte segments and
            // byteCount 10, both are counted.
            offset += s.c - s.b;
            segmentsCount++;
        }

        // Walk through the buffer again to assign segments and build the directory.
        g = new byte[segmentsCount][];
        h = new int[segmentsCount * 2];
        offset = 0;
        segmentsCount = 0;
        for (t s = buffer.b_4; offset < byteCount; s = s.f) {
            g[segmentsCount] = s.a;
            offset += s.c - s.b;
            if (offset > byteCount) {
                // Limit the slice at byteCount bytes, discarding extra data.
                offset = byteCount;
            }
            // Example: an 8-byte segment starting at 0, then a 5-byte segment starting at 3, with
            // byteCount 10, give h = [8, 10, 0, 3].
            h[segmentsCount] = offset;
            h[g.length + segmentsCount] = s.b;
            s.d = true;
            segmentsCount++;
        }
    }

    @Override public String a() {
        return s().a();
    }

    @Override public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof i) {
            i that = (i) o;
            return that.l() == l() && j(0, that, 0, l());
        } else {
            return false;
        }
    }

    @Override public byte g(int pos) {
        z.b(h[g.length - 1], pos, 1);
        int s = r(pos);
        // With h = [8, 10, 0, 3], pos 9 falls in segment 1 with offset 8 and start 3, so the byte
        // read is g[1][9 - 8 + 3] = g[1][4].
        int segmentOffset = (s == 0) ? 0 : h[s - 1];
        int segmentPos = h[g.length + s];
        return g[s][pos - segmentOffset + segmentPos];
    }

    @Override public String h() {
        return s().h();
    }

    @Override public int hashCode() {
        // A nonzero c is returned as the cached hash; a newly computed hash is stored in c before
        // returning.
        int result = c;
        if (result != 0) return result;

        result = 1;
        int segStart = 0;
        int segCount = g.length;
        for (int s = 0; s < segCount; s++) {
            byte[] segment = g[s];
            int segmentPos = h[segCount + s];
            int segmentEnd = h[s];

            // Equivalent to Arrays.hashCode(byte[]) but with an external position and end.
            for (int bytePos = segmentPos, byteEnd = segmentEnd - segStart + segmentPos;
                 bytePos < byteEnd; bytePos++) {
                result = 31 * result + segment[bytePos];
            }

            segStart = segmentEnd;
        }
        return c = result;
    }

    @Override public boolean j(int pos, i other, int otherPos, int len) {
        // Rejects a start before 0 or a range running past this string's end; the bounds of other
        // are left to other.k.
        if (pos < 0 || pos > l() - len) return false;
        for (int totalByteCount = len, s = r(pos); totalByteCount > 0; s++) {
            int segmentOffset = (s == 0) ? 0 : h[s - 1];
            // h[s] - pos is the bytes left in segment s from pos, so each step stops at a segment
            // end.
            int byteCount = Math.min(totalByteCount, h[s] - pos);
            int segmentPos = h[g.length + s];
            if (!other.k(otherPos, g[s], pos - segmentOffset + segmentPos,
                    byteCount)) {
                return false;
            }
            pos += byteCount;
            otherPos += byteCount;
            totalByteCount -= byteCount;
        }

        return true;
    }

    @Override public boolean k(
            int pos, byte[] other, int otherPos, int len) {
        // Both ranges are checked before the loop, so the loop stays within the len bytes asked
        // for on both sides.
        if (pos < 0 || pos > l() - len
                || otherPos < 0 || otherPos > other.length - len) {
            return false;
        }
        for (int totalByteCount = len, s = r(pos); totalByteCount > 0; s++) {
            int segmentOffset = (s == 0) ? 0 : h[s - 1];
            int byteCount = Math.min(totalByteCount, h[s] - pos);
            int segmentPos = h[g.length + s];
            if (!z.a(g[s], pos - segmentOffset + segmentPos,
                    other, otherPos, byteCount)) {
                return false;
            }
            pos += byteCount;
            otherPos += byteCount;
            totalByteCount -= byteCount;
        }
        return true;
    }

    @Override public int l() {
        // The last cumulative end offset equals the total length.
        return h[g.length - 1];
    }

    @Override public i m(int beginIndex, int endIndex) {
        return s().m(beginIndex, endIndex);
    }

    @Override public i n() {
        return s().n();
    }

    @Override public byte[] o() {
        // With h = [8, 10, 0, 3] this copies 8 bytes from g[0] at 0, then 2 bytes from g[1] at 3,
        // into a new 10-byte array.
        byte[] result = new byte[h[g.length - 1]];
        int segStart = 0;
        int segCount = g.length;
        for (int s = 0; s < segCount; s++) {
            int segmentPos = h[segCount + s];
            int segmentEnd = h[s];
            System.arraycopy(g[s], segmentPos, result, segStart, segmentEnd - segStart);
            segStart = segmentEnd;
        }
        return result;
    }

    @Override public String p() {
        return s().p();
    }

    @Override public void q(f_2 buffer) {
        int segCount = g.length;
        int segStart = 0;
        for (int s = 0; s < segCount; s++) {
            int segmentPos = h[segCount + s];
            int segmentEnd = h[s];
            int byteCount = segmentEnd - segStart;

            t seg = new t(g[s], segmentPos, segmentPos + byteCount, true, false);
            // With no head in the buffer, the first new segment becomes the head, with its f and g
            // set to itself; later segments are passed to b on the head's g.
            if (buffer.b_4 == null) {
                buffer.b_4 = seg.g = seg.f = seg;
            } else {
                buffer.b_4.g.b(seg);
            }

            segStart = segmentEnd;
        }
        // After the loop, segStart equals the total byte count, which is added to the buffer's c.
        buffer.c += segStart;
    }

    /**
     * Returns the index of the segment that expose {@code pos}.
     */
    public final int r(int pos) {
        // Searches the end offsets for pos + 1. A hit means pos is the last byte of that segment,
        // and a miss's insertion point is the first segment ending after pos. With h = [8, 10,
        // ...], pos 7 finds 8 at index 0 and pos 8 gives insertion point 1.
        int index = Arrays.binarySearch(h, 0, g.length, pos + 1);
        return index >= 0 ? index : ~index;
    }

    /**
     * Copies all bytes into a new flat i on every call; nothing is cached.
     */
    public final i s() {
        return new i(o());
    }

    @Override public String toString() {
        return s().toString();
    }
}

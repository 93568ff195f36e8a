/*
 * Tests that v, built over a three-segment f_2 buffer, reads, compares, hashes, copies and
 * converts just as an i holding the same plain bytes does, and that access outside its range
 * fails.
 */
package f;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ByteStringTest {

    /** A buffer of segments holding "Hello, " (at position 2 of its array), "World" and "!!!". */
    private static f_2 buffer() {
        f_2 buffer = new f_2();
        // Offset 2 and limit 9 leave the two leading dots outside, so this segment contributes 7
        // bytes.
        t head = new t("..Hello, ".getBytes(StandardCharsets.UTF_8), 2, 9, false, true);
        buffer.b_4 = head.f = head.g = head;
        head.g.b(new t("World".getBytes(StandardCharsets.UTF_8), 0, 5, false, true));
        head.g.b(new t("!!!".getBytes(StandardCharsets.UTF_8), 0, 3, false, true));
        // c is set by hand to 15, the 7 + 5 + 3 bytes the segments hold.
        buffer.c = 15;
        return buffer;
    }

    @Test public void segmentedBytesActAsOnePlainByteString() {
        // 13 asks for fewer bytes than the 15 buffered, so the last two bytes of the final segment
        // are left out.
        v hello = new v(buffer(), 13);
        i plain = new i("Hello, World!".getBytes(StandardCharsets.UTF_8));
        assertEquals(13, hello.l());
        assertEquals('W', hello.g(7));
        assertEquals(plain, hello);
        assertEquals(hello, plain);
        assertEquals(plain.hashCode(), hello.hashCode());
        assertArrayEquals(plain.o(), hello.o());
        // Both ranges cover the same 4 bytes, from offset 5 here and from offset 2 in the
        // argument; the byte-array check below differs only in its last byte.
        assertTrue(hello.j(5, new i("xx, Wo".getBytes(StandardCharsets.UTF_8)), 2, 4));
        assertFalse(hello.k(5, "xx, Wx".getBytes(StandardCharsets.UTF_8), 2, 4));

        f_2 copy = new f_2();
        hello.q(copy);
        assertEquals(13, copy.c);
        assertEquals(plain, new v(copy, 13));
        assertEquals("SGVsbG8sIFdvcmxkIQ==", hello.a());
        assertEquals("48656c6c6f2c20576f726c6421", hello.h());
        assertEquals("Hello, World!", hello.p());
        assertEquals(new i("hello, world!".getBytes(StandardCharsets.UTF_8)), hello.n());
        assertEquals(new i("World".getBytes(StandardCharsets.UTF_8)), hello.m(7, 12));
    }

    @Test public void rangesOutsideTheBytesAreRefused() {
        v hello = new v(buffer(), 13);
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> hello.g(13));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new v(buffer(), 16));
        // 10 + 4 runs past 13, and j answers that with false instead of throwing.
        assertFalse(hello.j(10, new i(new byte[4]), 0, 4));
        assertFalse(hello.k(0, new byte[2], 0, 3));

        f_2 withEmpty = buffer();
        // Making c equal to b leaves that segment holding no bytes, and the v constructor is
        // expected to reject this with an AssertionError.
        withEmpty.b_4.f.c = withEmpty.b_4.f.b;
        assertThrows(AssertionError.class, () -> new v(withEmpty, 10));
    }
}

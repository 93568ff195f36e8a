package f;

/**
 * Stand-in for the library's segmented buffer (a shrunk build's name, served by no registry),
 * with only the members f.v uses: a ring of segments and its byte count.
 */
public class f_2 {
    /** The head segment, or null when the buffer is empty. */
    public t b_4;
    /** The number of bytes in the buffer. */
    public long c;
}

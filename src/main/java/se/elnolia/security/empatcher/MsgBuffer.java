/*
 * Builds one text message in a growing buffer. Every method returns the same instance so calls can
 * chain, and the indent set last is written after each plain line break.
 */
package se.elnolia.security.empatcher;

/** Class used for constructing a message and keeping track
 * of the indentation and line-breaks
 *
 */

public class MsgBuffer {
    private final StringBuffer buf = new StringBuffer();
    private String indent = "";

    public MsgBuffer setIndent(String newIndent) {
        indent = newIndent;
        return this;
    }

    public MsgBuffer nl() {
        buf.append('\n').append(indent);
        return this;
    }

    /**
     * Writes the given indent after this break only; the stored indent is left as it was.
     */
    public MsgBuffer nl(String tmpIndent) {
        buf.append('\n').append(tmpIndent);
        return this;
    }

    public MsgBuffer print(String msg) {
        buf.append(msg);
        return this;
    }

    public MsgBuffer append(MsgBuffer otherBuffer) {
        buf.append(otherBuffer.buf);
        return this;
    }

    public String toString() {
        return buf.toString();
    }
}

package org.mule.modules.edi;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes everything to an output and a copy of it to a tap, so written content can be recorded.
 */
public class TapOutputStream extends OutputStream {

    private final OutputStream out;
    private final OutputStream tap;

    public TapOutputStream(OutputStream out, OutputStream tap) {
        this.out = out;
        this.tap = tap;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        tap.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        tap.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
        tap.flush();
    }
}

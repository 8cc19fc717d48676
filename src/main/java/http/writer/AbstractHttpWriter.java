package http.writer;

import app.serial.ObjectWriter;
import app.serial.OutputSink;
import org.apache.hc.core5.util.Args;
import org.apache.hc.core5.util.CharArrayBuffer;

import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.FormattedHeader;
import org.apache.hc.core5.http.HttpMessage;

import org.apache.hc.core5.http.message.BasicLineFormatter;
import org.apache.hc.core5.http.message.LineFormatter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * Abstract base implementation of {@link ObjectWriter} for HTTP messages.
 * This class serves as the foundation for implementing specific message writers
 * that generate an HTTP message in a given output stream.
 *
 * @param <T> the type of {@link HttpMessage}
 */
public abstract class AbstractHttpWriter<T extends HttpMessage> implements ObjectWriter<T> {

    private final LineFormatter lineFormatter;
    /**
     * A single buffer is reused across calls, so one writer instance must not write two messages
     * at the same time.
     */
    private final CharArrayBuffer buffer;

    /**
     * Creates new instance of {@code AbstractHttpWriter}.
     *
     * @param lineFormatter the line formatter, may be {@code null} if the default one should be used.
     */
    public AbstractHttpWriter(final LineFormatter lineFormatter) {
        // A null formatter falls back to the shared default instance.
        this.lineFormatter = lineFormatter != null ? lineFormatter : BasicLineFormatter.INSTANCE;
        this.buffer = new CharArrayBuffer(128);
    }

    @Override
    public void write(final T message, final OutputSink outputSink, final OutputStream outputStream) throws IOException {
        Args.notNull(message, "HTTP message");
        Args.notNull(outputSink, "Session output buffer");
        Args.notNull(outputStream, "Output stream");

        // The buffer is empty on entry because every write ends by clearing it.
        writeHeaders(message, this.buffer);
        outputSink.writeTo(this.buffer, outputStream);

        for (final Iterator<Header> it = message.headerIterator(); it.hasNext(); ) {
            final Header header = it.next();
            // Headers that already carry their text are written as they are, bypassing the line
            // formatter.
            if (header instanceof FormattedHeader) {
                final CharArrayBuffer hbuf = ((FormattedHeader) header).getBuffer();
                outputSink.writeTo(hbuf, outputStream);
            } else {
                this.buffer.clear();
                lineFormatter.formatHeader(this.buffer, header);
                outputSink.writeTo(this.buffer, outputStream);
            }
        }

        // The empty buffer is written last because an HTTP header section ends with an empty line;
        // this also leaves the buffer empty for the next call.
        this.buffer.clear();
        outputSink.writeTo(this.buffer, outputStream);
    }

    /**
     * Fills the buffer with the part of the message that is written before the header lines.
     */
    protected abstract void writeHeaders(T message, CharArrayBuffer buffer);

    LineFormatter getLineFormatter() {
        return this.lineFormatter;
    }

}

/*
 * Holds fixed HTTP request-reading limits, built through the nested Builder. Builder starts most
 * fields at -1, meaning unset. build() then swaps in defaults for buffer size, window size and the
 * continue timeout, while the other -1 values pass through unchanged. DEFAULT is the instance a
 * fresh builder yields.
 */
package http.config;

import app.time.SimpleDuration;

/**
 * HTTP request configuration.
 */
public class RequestConfig {

    /**
     * Comes out as bufferSize 8192, chunkSizeHint -1, a 3-second timeout, maxLineLength -1,
     * maxHeaderCount -1, maxEmptyLineCount 10 and initialWindowSize 65535.
     */
    public static final RequestConfig DEFAULT = builder().build();

    private final int bufferSize;
    private final int chunkSizeHint;
    private final SimpleDuration waitForContinueTimeout;
    private final int maxLineLength;
    private final int maxHeaderCount;
    private final int maxEmptyLineCount;
    private final int initialWindowSize;

    /**
     * Package-private, so outside code gets instances only through Builder.build(); the values are
     * stored as given, with no checks.
     */
    RequestConfig(int bufferSize,
                         int chunkSizeHint,
                         SimpleDuration waitForContinueTimeout,
                         int maxLineLength,
                         int maxHeaderCount,
                         int maxEmptyLineCount,
                         int initialWindowSize) {
        super();
        this.bufferSize = bufferSize;
        this.chunkSizeHint = chunkSizeHint;
        this.waitForContinueTimeout = waitForContinueTimeout;
        this.maxLineLength = maxLineLength;
        this.maxHeaderCount = maxHeaderCount;
        this.maxEmptyLineCount = maxEmptyLineCount;
        this.initialWindowSize = initialWindowSize;
    }

    @Override
    public String toString() {
        // Lists all seven fields, including the two that have no getter here.
        final StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("bufferSize=").append(this.bufferSize);
        builder.append(", chunkSizeHint=").append(this.chunkSizeHint);
        builder.append(", waitForContinueTimeout=").append(this.waitForContinueTimeout);
        builder.append(", maxLineLength=").append(this.maxLineLength);
        builder.append(", maxHeaderCount=").append(this.maxHeaderCount);
        builder.append(", maxEmptyLineCount=").append(this.maxEmptyLineCount);
        builder.append(", initialWindowSize=").append(this.initialWindowSize);
        builder.append("]");
        return builder.toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getChunkSizeHint() {
        return chunkSizeHint;
    }

    public int getMaxEmptyLineCount() {
        return maxEmptyLineCount;
    }

    public int getMaxHeaderCount() {
        return maxHeaderCount;
    }

    public int getMaxLineLength() {
        return maxLineLength;
    }

    public static class Builder  {

        private int bufferSize;
        private int chunkSizeHint;
        private SimpleDuration waitForContinueTimeout;
        private int maxLineLength;
        private int maxHeaderCount;
        private int maxEmptyLineCount;
        private int initialWindowSize;

        /**
         * Package-private constructor, reached from outside through builder(); maxEmptyLineCount
         * starts at 10, and build() does not remap it.
         */
        Builder() {
            this.bufferSize = -1;
            this.chunkSizeHint = -1;
            this.waitForContinueTimeout = SimpleDuration.ofSeconds(3);
            this.maxLineLength = -1;
            this.maxHeaderCount = -1;
            this.maxEmptyLineCount = 10;
            this.initialWindowSize = -1;
        }

        /**
         * A buffer size of 0 or -1 becomes 8192, while 4096 stays 4096. A window size of 0 or less
         * becomes 65535, and a null timeout becomes 3 seconds. Every other field is copied as is,
         * so -1 reaches the getters.
         */
        public RequestConfig build() {
            return new RequestConfig(
                    this.bufferSize <= 0 ? 8192 : this.bufferSize,
                    this.chunkSizeHint,
                    this.waitForContinueTimeout != null ? this.waitForContinueTimeout : SimpleDuration.ofSeconds(3),
                    this.maxLineLength,
                    this.maxHeaderCount,
                    this.maxEmptyLineCount,
                    this.initialWindowSize <= 0 ? 65535 : this.initialWindowSize);
        }
    }
}

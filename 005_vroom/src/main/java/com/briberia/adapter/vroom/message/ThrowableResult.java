package com.briberia.adapter.vroom.message;

/**
 * Extended POJO {@link Result} wrapping a {@link Throwable}
 */
public class ThrowableResult extends Result {

    private Throwable cause;

    private class WrappingThrowable extends Throwable {

        public WrappingThrowable(int sourceId, String frameName) {
            super("Exception occured in head " + sourceId + " on frame " + frameName);
        }

        public WrappingThrowable(int sourceId, String frameName, Throwable cause) {
            super("Exception occured in head " + sourceId + " on frame " + frameName, cause);
        }
    }

    public ThrowableResult(Throwable t) {
        super();
        this.cause = t;
    }

    /**
     * Returns the {@link Throwable} represented by this result.
     *
     * @return the stored Throwable
     */
    public Throwable getCause() {
        return cause;
    }

    /**
     * Returns an extended wrapping exception of this result's {@link Throwable} stating previous exception's source.
     *
     * @return a new WrappingThrowable
     */
    public Throwable getWrappingException() {
        return new WrappingThrowable(this.getSourceHeadId(), this.getSourceFrameName(), cause);
    }
}

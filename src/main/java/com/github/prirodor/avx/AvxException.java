/*
 * A checked exception that carries an integer result code next to its message. create turns the
 * codes used by the worker threads into fixed messages, and getMessage returns that stored text. A
 * code with no case still gets an exception, with a generic message.
 */
package com.github.prirodor.avx;

public class AvxException extends Exception {
    /**
     * The constructor, the only way to build one, always overwrites this default.
     */
    private int exceptionCode = -114514;
    private String exceptionMsg = null;

    public AvxException(int code, String msg) {
        super(msg);
        exceptionCode = code;
        exceptionMsg = msg;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }

    public String getExceptionMsg() {
        return exceptionMsg;
    }

    /**
     * Returns the text given to the constructor, which is the same text passed to super.
     */
    @Override
    public String getMessage() {
        return getExceptionMsg();
    }

    /**
     * Example: create(-103) gives "No audio stream found.", and create(-999) falls through the
     * switch to "Unknown error.". Zero and positive codes are success or progress codes, but they
     * are still wrapped.
     */
    public static AvxException create(int code) {
        if (code >= 0) {
            return new AvxException(code, "That's not an exception, dude.");
        }
        switch (code) {
            case -114514:
                return new AvxException(code, "Unknown error.");
            case -110:
                return new AvxException(code, "Interrupted by user.");
            case -2039:
                return new AvxException(code, "Current Avx core is not compatible.");
            case -1:
                return new AvxException(code, "Avx initialization failed.");
            case -2:
                return new AvxException(code, "Illegal state.");
            case -109:
                return new AvxException(code, "Cannot attach to worker thread.");
            case -101:
                return new AvxException(code, "Cannot open file.");
            case -102:
                return new AvxException(code, "Cannot find stream info.");
            case -103:
                return new AvxException(code, "No audio stream found.");
            case -104:
                return new AvxException(code, "Cannot allocate AVFormatContext.");
            case -105:
                return new AvxException(code, "Failed to write header.");
            case -106:
                return new AvxException(code, "Failed to write body.");
            case -107:
                return new AvxException(code, "Failed to write trailer.");
            case -108:
                return new AvxException(code, "Failed to write frames.");
            case -111:
                return new AvxException(code, "No suitable encoder found.");
            case -2001:
                return new AvxException(code, "Input file is not correct.");

        }
        return new AvxException(code, "Unknown error.");
    }
}

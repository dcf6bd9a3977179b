/*
 * Integer codes shared across the package: general return values, demuxer states, extraction
 * results and D4AException IDs. D4AWorkerThread throws NO_FILE when the source is missing and
 * SRC_DIRECTORY when it is a directory. Values repeat across groups; -1 is a failed init, an
 * uninitialized state and a missing file. A code means something only within its own group.
 */
package com.github.prirodor.dmx4a;

public class D4AConstant {
    /**
     * this is not exception but just return value.
     */
    public static final int DMX_RET_SUCCESS = 0;
    public static final int DMX_RET_FAILED_TO_INITIALIZE = -1;
    public static final int DMX_RET_ILLEGAL_STATE = -2;
    public static final int DMX_RET_UNKNOWN_EXCEPTION = -9;

    /**
     * dmx states
     */
    public static final int DMX_STATE_UNINITIALIZED = -1;
    /**
     * FINISHED is the only state that is not negative, so any state below zero means the task has
     * not completed.
     */
    public static final int DMX_STATE_GOOD2GO = -2;
    public static final int DMX_STATE_PROCESSING = -3;
    public static final int DMX_STATE_GIVEN_UP = -4;
    public static final int DMX_STATE_ERROR = -5;
    public static final int DMX_STATE_FINISHED = 0;

    /**
     * return values of the extraction method
     */
    public static final int DMX_RET_EXTRACT_FINISHED = 100;
    /**
     * Progress codes are positive (100 finished, 101 still running), and every failure from -101
     * to -110 is negative, so the sign alone separates progress from errors.
     */
    public static final int DMX_RET_EXTRACT_PROCESSING = 101;
    public static final int DMX_RET_EXTRACT_CANNOT_OPEN_FILE = -101;
    public static final int DMX_RET_EXTRACT_CANNOT_FIND_STREAM_INFO = -102;
    public static final int DMX_RET_EXTRACT_NO_AUDIO_STREAM = -103;
    public static final int DMX_RET_EXTRACT_CANNOT_ALLOCATE_OPT_FMT_CTX = -104;
    public static final int DMX_RET_EXTRACT_FAILED_TO_WRITE_HEADER = -105;
    public static final int DMX_RET_EXTRACT_FAILED_TO_WRITE_BODY = -106;
    public static final int DMX_RET_EXTRACT_FAILED_TO_WRITE_TRAILER = -107;
    public static final int DMX_RET_EXTRACT_FAILED_TO_WRITE_FRAME = -108;
    public static final int DMX_RET_EXTRACT_CANNOT_ATTACH_TO_THREAD = -109;

    public static final int DMX_RET_EXTRACT_GIVEN_UP = -110;



    /**
     * if the task refused to start
     */
    public static final int DMX_EXCEPTION_ID_TASK_BLOCKED = -100;

    /**
     * stop demux task before anything.
     */
    public static final int DMX_EXCEPTION_ID_NO_FILE = -1;

    /**
     * only file!
     */
    public static final int DMX_EXCEPTION_ID_SRC_DIRECTORY = -2;


    /**
     * cannot find compatible demuxing core,
     */
    public static final int DMX_EXCEPTION_ID_NOT_COMPATIBLE = -2039;

    /**
     * an strange problem occur!
     */
    public static final int DMX_EXCEPTION_ID_UNKNOWN = -314159;






    /**
     * Built only from string literals, so it is a compile-time constant. Being protected, it is
     * visible only to this package and subclasses.
     */
    protected static final String D4A_VERSION
            = "V0.0.13"
            + "/C13"
            + "/D20160224"
            + "/F2.8.5/Nr9d"
    ;
}

/*
 * Defines the int result codes of media tasks and maps the few that have user-facing text to
 * string resources through getMessageResId. The failure codes run consecutively upward from
 * 0x1000, while success and the unknown case use values of their own.
 */
package com.zendaren.media;

import com.zendaren.mediaextract.R;

public class MediaErrors {

    public static final int ERR_NO_INPUT_FILE = 0x1000;

    public static final int ERR_NO_OUTPUT_FILE = 0x1001;

    public static final int ERR_UNABLE_TO_OPEN = 0x1002;

    public static final int ERR_FAILED_OPEN_FILE_WRITE = 0x1003;

    public static final int ERR_INTERRUPTED = 0x1004;
    
    public static final int ERR_INTERNAL_ENOMEM = 0x1005;
    
    public static final int ERR_INTERNAL_UNABLE_OPEN_CODEC = 0x1006;

    public static final int RESULT_OK = 6;

    /**
     * ERR_UNKNOWN equals the -1 that getMessageResId returns for codes without a message, yet
     * ERR_UNKNOWN itself does map to a resource.
     */
    public static final int ERR_UNKNOWN = -1;
    
    /**
     * Only RESULT_OK, ERR_INTERRUPTED and ERR_UNKNOWN have messages. Any other code returns -1,
     * which is not a resource id, so check for it before use.
     */
    public static int getMessageResId(int errorCode) {
        int id = -1;
        switch (errorCode) {
            case RESULT_OK:
                id = R.string.msg_task_result_ok;
                break;
            case ERR_INTERRUPTED:
                id = R.string.msg_task_result_interrupted;
                break;
            case ERR_UNKNOWN:
                id = R.string.msg_task_result_unknown_error;
                break;
            default:
                break;
        }
        return id;
    }

}

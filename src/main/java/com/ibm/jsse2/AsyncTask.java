package com.ibm.jsse2;

import java.io.IOException;

/**
 * A delegated handshake task: its state is 0 while pending, 1 when done and 2 when it failed.
 */
abstract class AsyncTask implements Runnable {
    volatile int taskState;
    IOException taskError;

    int getState() {
        return taskState;
    }
}

package com.sytatec.au.sdk.prefetch;

import com.sytatec.au.foundation.tool.FileLogger;

/**
 * When run, this task only rotates the log files.
 */
class StorageManager$1 implements Runnable {
    final StorageManager this$0;

    StorageManager$1( StorageManager this$0 ) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        FileLogger.rotateLogs();
    }
}

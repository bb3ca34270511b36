// Stand-in for the HeyTap Health data SDK (com.heytap.databaseengine), which no registry serves:
// a task run off the caller's thread; subclasses do their work in realRun.
package com.heytap.databaseengine.apiv2.common;

public abstract class HRunnable implements Runnable {
    public abstract void realRun();

    @Override
    public void run() {
        realRun();
    }
}

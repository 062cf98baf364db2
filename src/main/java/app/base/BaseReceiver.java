/*
 * Abstract BroadcastReceiver base; subclasses supply onReceive.
 */
package app.base;

import android.content.BroadcastReceiver;

public abstract class BaseReceiver extends BroadcastReceiver {

    public BaseReceiver() {
        String instanceId = Long.toString(System.currentTimeMillis()) + Long.toString(System.nanoTime());
    }

}

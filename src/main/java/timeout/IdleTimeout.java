/*
 * Calls the subclass's onTimeout once the object has gone too long without a touch call. A
 * background timer checks from construction onward. touch resets the idle clock, and
 * setActive(false) makes an expired check restart the clock instead of firing. After firing, the
 * timer is cancelled, so onTimeout runs at most once.
 */
package timeout;

import java.util.Timer;
import java.util.TimerTask;

public abstract class IdleTimeout {

    /**
     * This value is both the check period and the idle limit. Because checks run only at 0, 5, 10
     * minutes and so on, a timeout fires 5 to 10 minutes after the last touch: a touch at minute 1
     * is caught at minute 10.
     */
    private int timeoutMs = 1000 * 60 * 5;
    private IdleTask idleTask = new IdleTask();
    /**
     * A daemon timer does not keep the JVM running.
     */
    private Timer timer = new Timer(true);

    protected IdleTimeout() {
        timer.scheduleAtFixedRate(idleTask, 0, timeoutMs);
    }

    protected abstract void onTimeout();

    protected void setActive(boolean active) {
        if (idleTask != null) {
            idleTask.setActiveFlag(active);
        }
    }

    protected void touch() {
        if (idleTask != null) {
            idleTask.updateTimestamp();
        }
    }

    private class IdleTask extends TimerTask {
        private long lastTouch = 0;
        private boolean active = true;

        IdleTask() {
            updateTimestamp();
        }

        protected void setActiveFlag(boolean flag) {
            active = flag;
        }

        public void updateTimestamp() {
            lastTouch = System.currentTimeMillis();
        }

        // 空闲超时：启用时回调并停止计时器，否则重新计时
        @Override
        public void run() {
            if (System.currentTimeMillis() - lastTouch > timeoutMs) {
                if (active) {
                    onTimeout();
                    timer.cancel();
                } else {
                    updateTimestamp();
                }
            }
        }
    }
}

package tools.app.monitor;

import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Reports the package of the app in front to its listener every interval, on the main thread.
 * The package is read from the usage events since the last report (usage access is needed), and
 * is null when no app came to the front in that time. The reports go on until stop is called;
 * starting again first stops the earlier reports.
 */
public class TalkScheduler implements Runnable {

    public interface TalkListener {
        void onTalk(String packageName);
    }

    private Service service = null;
    private TalkListener listener = null;
    private int intervalMillis = 1000;
    private UsageStatsManager usageStats = null;
    private Handler handler = null;
    private long lastQueryTime = 0;

    public void attach(Service service) {
        this.service = service;
    }

    public void setListener(TalkListener listener) {
        this.listener = listener;
    }

    public void setIntervalMillis(int intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public void start(Context context) {
        if (Build.VERSION.SDK_INT >= 22) {
            usageStats = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        }
        stop();
        handler = new Handler(Looper.getMainLooper());
        lastQueryTime = System.currentTimeMillis() - intervalMillis;
        handler.postDelayed(this, intervalMillis);
    }

    public void stop() {
        if (handler != null) handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (listener != null) listener.onTalk(getForegroundPackage());
        handler.postDelayed(this, intervalMillis);
    }

    private String getForegroundPackage() {
        if (usageStats == null) return null;
        long now = System.currentTimeMillis();
        String packageName = null;
        UsageEvents events = usageStats.queryEvents(lastQueryTime, now);
        lastQueryTime = now;
        if (events == null) return null;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) packageName = event.getPackageName();
        }
        return packageName;
    }
}

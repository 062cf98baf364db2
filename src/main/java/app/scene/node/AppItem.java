/*
 * Mutable record for one app entry, with display text, an icon given as a Drawable or a URL,
 * selection flags and timing fields, all public and set directly by callers.
 */
package app.scene.node;

import android.graphics.drawable.Drawable;

public class AppItem {
    public String title = null;
    public String subtitle = null;
    public String packageName;
    public Drawable icon = null;
    public String iconUrl = null;
    public String summary = null;

    public boolean isSelected = false;
    public boolean isChecked = false;

    public byte sort = -1;

    public long startTime = -1;
    /**
     * 10 * 1000 is 10000 milliseconds, a ten-second default; startTime and sort start at -1
     * instead.
     */
    public long timeoutMs = 10 * 1000;

    public AppItem() {
        isSelected = false;
    }
}

/*
 * Fragment base that installs a Toolbar as the host activity's support action bar. When a height
 * resource is stored, it resizes the toolbar after configuration changes.
 */
package app.base;

import android.content.res.Configuration;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

public class ToolbarScreen extends UriFragment {
    private int heightResId = -1;
    private Toolbar toolbar;
    private ViewGroup container2;

    protected androidx.appcompat.app.ActionBar attachToolbar(ViewGroup container, Toolbar toolbar) {
        // The container is kept so that onConfigurationChanged can re-lay out the toolbar inside
        // it.
        this.container2 = container;
        return bindToolbar(toolbar);
    }

    protected androidx.appcompat.app.ActionBar bindToolbar(Toolbar toolbar) {
        if (null != getBaseActivity()) {
            this.toolbar = toolbar;
            getBaseActivity().setSupportActionBar(this.toolbar);
            return getActionBar();
        } else {
            return null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Re-reads the dimension because it may vary by configuration. Any exception, such as a
        // toolbar that was never attached, is swallowed and the size is left as is.
        if (-1 != this.heightResId)
            try {
                ViewGroup.LayoutParams params = this.toolbar.getLayoutParams();
                params.height = (int) this.getResources().getDimension(this.heightResId);
                this.container2.updateViewLayout(this.toolbar, params);
            } catch (Exception e) {
            }
    }
}

package app.base;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Fragment that holds an optional content Uri and the container it was last inflated into, with
 * helpers that return null or 0 instead of throwing.
 */
public class UriFragment extends Fragment {

    private Uri contentUri = null;
    private ViewGroup container = null;

    protected androidx.appcompat.app.a_2 getActionBar() {
        // Null when the host is not an AppCompat activity.
        return this.getBaseActivity() != null ? this.getBaseActivity().z() : null;
    }

    public androidx.appcompat.app.e_2 getBaseActivity() { return (this.h() instanceof androidx.appcompat.app.e_2 ? (androidx.appcompat.app.e_2)this.h() : null); }

    protected Application getAppInstance() {
        try {
            return this.getBaseActivity().getApplication();
        }
        catch(Exception ex) {
            return null;
        }
    }

    protected Context getAppContext() {
        try {
            return this.e1().getApplicationContext();
        }
        catch(Exception ex) {
            return null;
        }
    }

    public int getColorCompat(int color) {
        try {
            return androidx.core.content.a_2.c(this.e1(), color);
        }
        catch(Exception ex) {
            // 0 when the lookup fails, which is indistinguishable from a fully transparent color.
            return 0;
        }
    }

    public ViewGroup getContainer() { return this.container; }

    public Drawable getDrawableCompat(int resId) {
        try {
            return androidx.core.content.a_2.e(this.e1(), resId);
        }
        catch(Exception ex) {
            return null;
        }
    }

    protected Object getSystemServiceByName(String serviceName) {
        try {
            return this.e1().getSystemService(serviceName);
        }
        catch(Exception ex) {
            return null;
        }
    }

    public Uri getContentUri() { return contentUri; }

    /**
     * Always true here; subclasses may override it.
     */
    public boolean isActive() { return true; }

    public void setContentUri(Uri contentUri) { this.contentUri = contentUri; }

    @Override
    public View j0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores the container before the view is created so getContainer works inside subclass
        // overrides that call super.
        this.container = container;
        return super.j0(inflater, container, savedInstanceState);
    }

    protected View findViewByIdSafe(int id) {
        // Looks the view up twice; returns null when there is no root view or no match.
        return (this.L() != null && this.L().findViewById(id) != null) ? this.L().findViewById(id) : null;
    }

    protected void finishActivity() {
        // Fails silently when the fragment is not attached.
        try {
            this.d1().finish();
        }
        catch(Exception ex) {

        }
    }
}

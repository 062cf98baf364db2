/*
 * Fragment base that carries an optional content Uri and the container passed to onCreateView. It
 * adds helpers that reach the host activity, context and resources. Each helper catches the
 * failure thrown when the fragment is not attached and returns null or 0, or does nothing.
 */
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

public class UriFragment extends Fragment {

    private Uri contentUri = null;
    private ViewGroup container = null;

    protected androidx.appcompat.app.ActionBar getActionBar() {
        return this.getBaseActivity() != null ? this.getBaseActivity().getSupportActionBar() : null;
    }

    /**
     * Null when the host is missing or is not an AppCompatActivity, which also makes getActionBar
     * return null.
     */
    public androidx.appcompat.app.AppCompatActivity getBaseActivity() { return (this.getActivity() instanceof androidx.appcompat.app.AppCompatActivity ? (androidx.appcompat.app.AppCompatActivity)this.getActivity() : null); }

    protected Application getAppInstance() {
        try {
            // A null base activity throws here and is reported as null.
            return this.getBaseActivity().getApplication();
        }
        catch(Exception ex) {
            return null;
        }
    }

    protected Context getAppContext() {
        try {
            return this.requireContext().getApplicationContext();
        }
        catch(Exception ex) {
            return null;
        }
    }

    public int getColorCompat(int color) {
        try {
            // Returns 0 when detached or when the id is unknown, which callers cannot tell apart
            // from a fully transparent color.
            return androidx.core.content.ContextCompat.getColor(this.requireContext(), color);
        }
        catch(Exception ex) {
            return 0;
        }
    }

    public ViewGroup getContainer() { return this.container; }

    public Drawable getDrawableCompat(int resId) {
        try {
            return androidx.core.content.ContextCompat.getDrawable(this.requireContext(), resId);
        }
        catch(Exception ex) {
            return null;
        }
    }

    protected Object getSystemServiceByName(String serviceName) {
        try {
            return this.requireContext().getSystemService(serviceName);
        }
        catch(Exception ex) {
            return null;
        }
    }

    public Uri getContentUri() { return contentUri; }

    public boolean isActive() { return true; }

    public void setContentUri(Uri contentUri) { this.contentUri = contentUri; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only recorded when a subclass override calls through to this method.
        this.container = container;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    protected View findViewByIdSafe(int id) {
        // Returns null both when the view is not created yet and when the id is absent.
        return (this.getView() != null && this.getView().findViewById(id) != null) ? this.getView().findViewById(id) : null;
    }

    protected void finishActivity() {
        try {
            // Does nothing when the fragment is no longer attached to an activity.
            this.requireActivity().finish();
        }
        catch(Exception ex) {

        }
    }
}

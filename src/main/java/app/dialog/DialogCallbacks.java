/*
 * No-op implementation of six dialog and adapter listener interfaces. One object can therefore
 * fill every listener slot of a dialog, and subclasses override only the callbacks they need.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

public class DialogCallbacks
    implements DialogInterface.OnClickListener,
        DialogInterface.OnShowListener,
        DialogInterface.OnDismissListener,
        DialogInterface.OnCancelListener,
        DialogInterface.OnKeyListener,
        AdapterView.OnItemSelectedListener { //  공통 리스너 ::

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    @Override
    public void onShow(DialogInterface dialog) {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning false leaves the key unconsumed, so the dialog's default key handling still
        // runs.
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}

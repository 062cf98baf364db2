/*
 * Restarts the pet service after boot or after the app package is replaced. On one of these
 * actions, a background thread checks the auto-start preference. It starts MainService through App
 * only if auto-start is enabled and no service was registered when the broadcast arrived.
 */
package kr.co.talravo.buddypet.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.data.AppPreferences;

import kr.co.talravo.buddypet.application.App;
import kr.co.talravo.buddypet.service.MainService;

public class ManifestReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        if(intent==null || intent.getAction()==null) return;

        final App app = (App)context.getApplicationContext();
        // Looked up once, when the broadcast arrives; the thread below uses this snapshot and does
        // not look again.
        final MainService service = (MainService)app.getService("MainService");

        switch (intent.getAction()) {
            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_PACKAGE_REPLACED:
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                // The preference read and the service start run off the receiver's main-thread
                // call.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        if (AppPreferences.isAutoStart(context) && service == null) {
                            app.startMainService();
                        }
                    }
                }.start();
                break;
        } //end switch
    }
}

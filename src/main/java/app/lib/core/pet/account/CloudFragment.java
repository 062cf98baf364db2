/*
 * Shows the backup screen: the contents_cloud layout inside the shared app-bar frame, with a back
 * arrow and the backup title. The screen has no logic beyond laying this out.
 */
package app.lib.core.pet.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import app.base.AdFragment;
import kr.co.talravo.buddypet.R;

/**
 * The backup screen opened from the drawer. Nothing in the app says what it backs up or where,
 * and the cloud sign-in service is not part of this build, so the screen says that backup is
 * not available.
 */
public class CloudFragment extends AdFragment {

    public CloudFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frame_appbar, container, false);
        ((ViewGroup) view.findViewById(R.id.container_contents)).addView(inflater.inflate(R.layout.contents_cloud, container, false));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar is attached first, so the action bar calls below change this screen's bar.
        attachToolbar((ViewGroup) view.findViewById(R.id.layoutToolbar), (Toolbar) view.findViewById(R.id.toolbar));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.main_backup);
    }
}

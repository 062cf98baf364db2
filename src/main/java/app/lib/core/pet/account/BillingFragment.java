/*
 * Shows the subscription screen: an app-bar frame with a PurchasePanel's view placed in its
 * content container, a back arrow and a title. Once the view exists, it starts loading the
 * subscriptions.
 */
package app.lib.core.pet.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import app.base.AdFragment;
import app.store.ui.PurchasePanel;
import kr.co.talravo.buddypet.R;

/**
 * The subscription screen: PurchasePanel's subscriptions under the app bar, loaded from the
 * store through BillingManager.
 */
public class BillingFragment extends AdFragment {
    private PurchasePanel purchasePanel = null;

    public BillingFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frame_appbar, container, false);
        // The panel is built from the host activity here and used again in onViewCreated, which
        // relies on onCreateView having run first so the panel is not null.
        purchasePanel = new PurchasePanel(requireActivity());
        ((ViewGroup) view.findViewById(R.id.container_contents)).addView(purchasePanel.getView());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar is attached before getActionBar is used, so the calls below act on this
        // screen's toolbar.
        attachToolbar((ViewGroup) view.findViewById(R.id.layoutToolbar), (Toolbar) view.findViewById(R.id.toolbar));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.billing_title);
        // This runs on every view creation, so a recreated view loads the subscriptions again.
        purchasePanel.loadSubscriptions();
    }
}

/*
 * Shows the FAQ as a bundled HTML page in a WebView that fills the fragment. onCreateView creates
 * the WebView and keeps it in a field so that onViewCreated, which runs after it, can set the
 * scrollbar style and load the dark or light page according to the current theme.
 */
package us.zalmenix.tubeplayer.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import us.music.utils.ThemeManager;
import us.zalmenix.tubeplayer.R;

public final class FaqFragment extends Fragment {
    private WebView webView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        this.webView = new WebView(inflater.getContext());
        getActivity().setTitle(R.string.faq);
        return this.webView;
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        this.webView.setScrollbarFadingEnabled(false);
        // The theme is read each time the view is created, so the page matches whichever theme is
        // active when the view is built.
        if (ThemeManager.getInstance().dark) {
            this.webView.loadUrl("file:///android_asset/Faq_dark.html");
        } else {
            this.webView.loadUrl("file:///android_asset/Faq.html");
        }
    }
}

/*
 * Shows the page named by the "url" argument in a WebView built in code and lets the host activity
 * drive its back history. After each page finishes loading, the fragment registers itself with the
 * activity, which must be a StateListener; isActive and deactivate then report and step back
 * through the history. The loaded flag marks the span from onCreateView to onDestroyView, guarding
 * view access in saveState and the history checks. The WebView itself is destroyed only in
 * onDestroy.
 */
package telvetor.mobicar2.library.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import telvetor.mobicar2.library.g.StateCallback;
import telvetor.mobicar2.library.g.StateListener;

public class BaseWebViewFragment extends TitledFragment implements StateCallback {

    // Filled from the fragment arguments
    private String url;
    private WebView webView;
    private boolean loaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            url = bundle.getString("url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new WebView is made each time the view is created; its history comes back only through
        // restoreState.
        webView = new WebView(getActivity());
        // Marks that the WebView exists. onDestroyView() clears the flag, so saving state and the history
        // checks skip the view afterwards.
        loaded = true;
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                ((StateListener) getActivity()).addListener(BaseWebViewFragment.this);
            }
        });
        // Fully transparent background, so the layout behind the page shows through.
        webView.setBackgroundColor(0x00000000);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setAppCacheEnabled(false);
        return webView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On recreation the saved history is restored instead of loading url again.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (loaded) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onResume() {
        // The WebView resumes before super here, while in onPause() it pauses after super.
        webView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        loaded = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The null check covers a fragment whose view was never created or which was already
        // destroyed.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean isActive() {
        // True only while the page has history to go back to, which tells the host whether
        // deactivate would do anything.
        return loaded && webView.canGoBack();
    }

    @Override
    public void deactivate() {
        if (loaded && webView.canGoBack()) {
            webView.goBack();
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Failing at attach time lets onPageFinished cast the activity without checking.
        if (!(activity instanceof StateListener)) {
            throw new RuntimeException(activity.toString() + " must implement BackStateProvider");
        }
    }

}

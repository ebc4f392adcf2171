/*
 * Creates a BaseWebViewFragment subclass whose arguments carry the page url, title and elevation
 * under the keys "url", "title" and "elevation"; it adds no behaviour of its own.
 */
package telvetor.mobicar2.fragments;

import android.os.Bundle;

import telvetor.mobicar2.library.fragment.BaseWebViewFragment;

public class WebViewFragment extends BaseWebViewFragment  {
    public static WebViewFragment newInstance(String url, String title, int elevation) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        args.putInt("elevation", elevation);
        fragment.setArguments(args);
        return fragment;
    }
}

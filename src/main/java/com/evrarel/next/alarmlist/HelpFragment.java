/*
 * Shows a help page in an embedded WebView under a toolbar, with a progress bar that tracks
 * loading and disappears once the page reaches 100. onCreateView inflates the layout and passes it
 * to initViews, which sets up the toolbar, the WebView settings and the two clients. handleKey is
 * called from outside; it steps back through the WebView history before finishing the host
 * activity.
 */
package com.evrarel.next.alarmlist;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.evrarel.next.R;
import com.evrarel.next.base.BaseFragment;

/**
 * 帮助页
 */
public class HelpFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Assigned only in initViews, so handleKey must not be called before onCreateView has run.
     */
    private WebView webView;
    private ProgressBar progressBar;

    private void initViews(View v) {
        webView = v.findViewById(R.id.fragment_help_webview);
        progressBar = v.findViewById(R.id.fragment_help_pb_loading);
        final Toolbar toolbar = v.findViewById(R.id.toolbar_root);
        toolbar.setTitle(getString(R.string.help));
        toolbar.setNavigationOnClickListener(this);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Wide viewport together with overview mode makes a page laid out for a wide screen scale
        // down to fit the screen width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        webView.loadUrl("https://help.example/photos/guide");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Progress runs from 0 to 100. The bar is hidden only at exactly 100 and is never
                // shown again, so later page loads show no progress.
                if(newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads each link in this WebView rather than another app and returns true because
                // the load is handled here, which keeps the pages in the history that handleKey
                // walks back through.
                view.loadUrl(url);
                return true;
            }
        });
    }

    /**
     * Back goes one page back while the WebView has history, otherwise it finishes the activity;
     * other keys do nothing. It returns true for every key, so the caller treats all of them as
     * consumed.
     */
    public boolean handleKey(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(webView.canGoBack()) {
                webView.goBack();
            } else {
                getActivity().finish();
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // The toolbar's navigation button closes the whole host activity, not just this fragment.
        getActivity().finish();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_help, container, false);
        initViews(v);
        return v;
    }
}

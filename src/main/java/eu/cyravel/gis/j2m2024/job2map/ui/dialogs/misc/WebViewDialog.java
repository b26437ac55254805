/*
 * Shows either a remote page or a given HTML string in a WebView, depending on which static
 * factory built the dialog. The factory stores a flag with either the URL and field or the content
 * and map layer. createModel passes these to the view model once and then clears the arguments.
 * After the workspace loads, the loadingFinished signal triggers loadContent, which installs the
 * client, the download listener and the action menu before loading. HTTP auth challenges and
 * downloads both use hasCredentialsFor, which sends the model's username and password only to the
 * host of the model's URL, or of the map layer's URL when there is none.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.models.misc.WebViewModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;

public class WebViewDialog extends JDialogFragment {

    private WebViewModel model;

    private WebView webView;

    /**
     * Sets l_url to true, which makes createModel call the JField overload of init.
     */
    public static WebViewDialog getDialog(String url, JField field){
        WebViewDialog dialog = new WebViewDialog();
        Bundle args = new Bundle();
        args.putBoolean("l_url",true);
        args.putString("URL",url);
        args.putSerializable("JFIELD",field);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Sets l_url to false, which routes createModel to the JMapLayer overload; loadContent renders
     * this content when the model has no URL.
     */
    public static WebViewDialog getDialog(String content, JMapLayer layer){
        WebViewDialog dialog = new WebViewDialog();
        Bundle args = new Bundle();
        args.putBoolean("l_url",false);
        args.putString("CONTENT",content);
        args.putSerializable("JMAPLAYER",layer);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_web, container, false);
    }

    @Override
    protected void clearViews() {
        webView = null;
    }

    @Override
    protected void initViews(View view) {
        webView = view.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // Wide viewport with overview mode fits wide pages to the screen; pinch zoom stays on
        // while the on-screen zoom buttons are hidden.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        initToolbar(getString(R.string.Webview),null);
        // The menu is set up here with false, and loadContent later calls showHideActionMenu(true)
        // once there is something to show.
        initActionMenu(R.menu.dialog_webview,false);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // Used as a one-shot flag: it is reset to false after loading content so a redelivered
        // true does not load the page again.
        model.loadingFinished.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if(aBoolean){
                    showLoading(false);
                    loadContent();
                    model.loadingFinished.setValue(false);
                }

            }
        });
        model.loadData();
    }

    private void loadContent() {
        // The client is installed before any load call, so the auth handler is already in place
        // for the first request.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Only a challenge from the page's own host gets the stored credentials; any other
                // host cancels the request, shows a toast and closes the dialog.
                if(hasCredentialsFor(host)){
                    handler.proceed(model.getUsername(),model.getPassword());
                } else {
                    handler.cancel();
                    JToast.showToast(R.string.t_link_requests_authentication,false);
                    dismiss();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view,request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                return super.shouldInterceptRequest(view, request);
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

        });
        setDownloader();
        showHideActionMenu(true);
        // A URL in the model takes precedence; otherwise the content is rendered as UTF-8 HTML
        // with a null base URL, so relative links in it have no base to resolve against.
        if(model.getUrl() != null){
            webView.loadUrl(model.getUrl());
        } else {
            webView.loadDataWithBaseURL(null, model.getContent(), "text/html", "utf-8", null);
        }
    }

    @Override
    protected void createModel() {
        // setArguments below throws once the fragment's state is saved, so setup is skipped then.
        if(!isStateSaved()){
            model = new ViewModelProvider(this).get(WebViewModel.class);
            // After the first pass the arguments are null, so later calls do not run init again
            // and overwrite the model's state.
            if(getArguments() != null){
            if(!getArguments().getBoolean("l_url",false)){
                model.init((JMapLayer) getArguments().getSerializable("JMAPLAYER"),getArguments().getString("CONTENT"));
            } else {
                model.init((JField) getArguments().getSerializable("JFIELD"),getArguments().getString("URL"));
            }
            // arguments are consumed once they have been handed to the model
            setArguments(null);
            }
        }
    }

    private void setDownloader() {
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // The system DownloadManager fetches the file on its own, so when the host matches, a
            // Basic Authorization header is built, e.g. user u and password p give "Basic dTpw";
            // NO_WRAP keeps the value on one line.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            if(hasCredentialsFor(Uri.parse(url).getHost())) {
                String cred = model.getUsername() + ":" + model.getPassword();
                String auth = "Basic " + Base64.encodeToString(cred.getBytes(), Base64.NO_WRAP);
                request.addRequestHeader("Authorization", auth);
            }
            // The same guessed file name is used as the notification title and as the file name in
            // the public Downloads folder.
            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
            request.allowScanningByMediaScanner();
            // The notification stays visible while the download runs and after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
            DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
            JToast.showToast(R.string.t_download_started,false);
            // The dialog closes right after queuing, and the download continues in the system
            // service.
            dismiss();
        });
    }

    /**
     * Returns false when no username is stored or the own URL has no host; otherwise hosts are
     * compared ignoring case, so a stored host in capitals still matches the same host in lower
     * case.
     */
    private boolean hasCredentialsFor(String host) {
        if(model.getUsername() == null){
            return false;
        }
        String ownHost = Uri.parse(model.getUrl() != null ? model.getUrl() : model.getMapLayer().getUrl()).getHost();
        return ownHost != null && ownHost.equalsIgnoreCase(host);
    }
}

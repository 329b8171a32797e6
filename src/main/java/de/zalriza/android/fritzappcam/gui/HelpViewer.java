package de.zalriza.android.fritzappcam.gui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.zalriza.fundamentals.logger.Logger;

/**
 * Helper class to handle html help page viewing;
 */
public class HelpViewer
{
    private static String tag = "HelpViewer";
    private Activity activity = null;
    private WebView webView = null;

    private static String baseFolder = "Help";
    private PageListener listener = null;

    public interface PageListener
    {
        void onPageLoaded(View view, String url, String title);
    }

    public HelpViewer()
    {
    }

    /**
     * Must run before loadPage, goBack, getView or destroy. They use webView without a null check.
     */
    public View createView(Activity activity)
    {
        this.activity = activity;
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setUserAgentString("");
        webView.getSettings().setDefaultTextEncodingName("utf-8");

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                String title = view.getTitle();
                if (listener != null)
                {
                    listener.onPageLoaded(view, url, title);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, final String description, String failingUrl)
            {
                // Reported by a toast posted to the UI thread.
                HelpViewer.this.activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(HelpViewer.this.activity,
                                "An internal HTML Viewer problem occurred: " + description, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Urls without a scheme and the help's own file urls load in this view. All others
                // go to an external activity through ACTION_VIEW, and returning true keeps the
                // WebView from loading them itself.
                boolean result = true;
                Uri uri = Uri.parse(url);
                if (uri.getScheme() == null || "file".equals(uri.getScheme()))
                {
                    view.loadUrl(url);
                    result = false;
                }
                else
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try
                    {
                        HelpViewer.this.activity.startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        // With no matching activity the link is only logged and nothing loads.
                        Logger.error(tag, "could not find an activity for given action: " + uri);
                    }
                }
                return result;
            }
        });

        return webView;
    }

    /**
     * Releases the WebView. createView must be called again before further use.
     */
    public void destroy()
    {
        webView.destroy();
        webView = null;
        activity = null;
    }

    public View getView()
    {
        return webView;
    }

    /**
     * @param url      the url of the page to load; urls starting with 'http' are loaded directly,
     *                 all others are taken relative to the help folder in the assets;
     * @param listener if not null, will be returned if the page has been load completely;
     */
    public void loadPage(String url, PageListener listener)
    {
        this.listener = listener;

        // The "http" prefix also matches "https". Everything else is treated as a path under the
        // help asset folder.
        if (url.startsWith("http"))
        {
            webView.loadUrl(url);
        }
        else
        {
            webView.loadUrl(
                    "file:///android_asset/" + baseFolder + url);
        }
    }

    /**
     * This will push the browser back to the last viewed url; if there is no back action possible,
     * will do nothing;
     *
     * @return if a back action has been produced;
     */
    public boolean goBack()
    {
        boolean result = false;
        if (webView.canGoBack())
        {
            result = true;
            webView.goBack();
        }
        return result;
    }
}

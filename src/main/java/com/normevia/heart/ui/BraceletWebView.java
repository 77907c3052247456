/*
 * A WebView that shows one of several bundled HTML chart pages and feeds it data through a
 * JavaScript start call. setData stores the data and labels. If the chart type changed or no page
 * is loaded yet, it loads the page for that type, and PageClient injects the stored data once the
 * page finishes loading. Otherwise it calls start directly on the current page. The line colour
 * depends on the chart type, and several setData calls made before a page finishes loading leave
 * only the last data to be injected.
 */
package com.normevia.heart.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BraceletWebView extends WebView {

    private WebViewDataType dataType;

    private boolean loaded = false;
    private String dataValue = "";
    private String[] dataValues = null;
    private String title = "";

    /**
     * default value
     */
    private String sportColor = "#1893B4";
    private String sleepColor = "#8511b2";
    private String heartColor = "#E247A3";

    private String firstLabel;
    private String secondLabel;
    public BraceletWebView(Context context) {
        super(context);

        setupWebView();
    }

    private String timeSuffix=":00";
    public BraceletWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupWebView();
    }

    /**
     * Sport and the non-daily sleep type share the area page; the daily sleep and heart types each
     * have their own page, and any other value gives an empty string.
     */
    private String pageUrlFor(WebViewDataType dataType) {

        String urlString = "";
        if (dataType
                == WebViewDataType.WEBVIEW_SPORT
                || dataType
                == WebViewDataType.WEBVIEW_SLEEP_OTHER) {
            urlString = "file:///android_asset/html/area_sport.html";
        } else if (dataType
                == WebViewDataType.WEBVIEW_SLEEP_DAY) {
            urlString = "file:///android_asset/html/column_sleep_day.html";
        } else if (dataType == WebViewDataType.WEBVIEW_HEART) {
            urlString = "file:///android_asset/html/line_heart.html";
        }
        return urlString;
    }

    private void setupWebView() {

        // JavaScript must be on, because data reaches the page only through javascript: URLs.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAppCacheEnabled(true);
        PageClient pageClient = new PageClient();
        setWebViewClient(pageClient);

        setBackgroundColor(Color.TRANSPARENT);
        if (getBackground() != null) {
            getBackground().setAlpha(0);
        }
    }

    private void injectData(WebViewDataType dataType, String arg0, String[] args1,
                            String labelString0, String labelString1,String timeSuffix) {
        // arg0 and args1[0] are pasted unquoted into the call, so they must already be valid
        // JavaScript values such as array literals; labels and the colour go in single quotes.
        // Only the first element of args1 is used, so it must not be empty.
        String js = "";

        String color = heartColor;
        if (dataType == WebViewDataType.WEBVIEW_SLEEP_OTHER
                || dataType == WebViewDataType.WEBVIEW_SLEEP_DAY) {
            color = sleepColor;
        } else if (dataType == WebViewDataType.WEBVIEW_SPORT) {
            color = sportColor;
        }
        // The daily sleep page gets a shorter argument list: data, first value, time suffix and
        // the second label, with no first label or colour.
        if (dataType == WebViewDataType.WEBVIEW_SLEEP_DAY) {
            js = "javascript:start(" + arg0 + "," + args1[0] + "," + "'"
                    + timeSuffix + "','" + labelString1 + "')";
        }else {
            js = "javascript:start(" + arg0 + "," + args1[0] + "," + "'"
                    + labelString0 + "','" + labelString1 + "','" + color + "','" +timeSuffix+ "')";
        }

        loadUrl(js);
    }

    public void setData(WebViewDataType dataType, String arg0, String[] args1,
                        String labelString0, String labelString1,String timeSuffix) {

        // A new chart type forces a page reload, because each type may need a different HTML file.
        if (dataType != this.dataType) {
            loaded = false;
        }
        this.dataType = dataType;

        this.dataValue = arg0;
        this.dataValues = args1;

        this.firstLabel = labelString0;
        this.secondLabel = labelString1;
        this.timeSuffix=timeSuffix;
        if (!loaded) {
            loaded = true;
            loadUrl(pageUrlFor(dataType));
        } else {
            injectData(this.dataType, arg0, args1, labelString0, labelString1,timeSuffix);
        }
    }

    public enum WebViewDataType {
        WEBVIEW_SPORT,
        WEBVIEW_SLEEP_DAY,
        WEBVIEW_SLEEP_OTHER,
        WEBVIEW_HEART
    }

    public class PageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            injectData(BraceletWebView.this.dataType, dataValue, dataValues,
                    firstLabel, secondLabel,timeSuffix);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}

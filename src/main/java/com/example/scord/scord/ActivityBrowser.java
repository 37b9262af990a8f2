/*
 * Shows one bundled HTML page from the app's assets in a landscape WebView with JavaScript
 * enabled. The page gets the device's IP, AquaName and Name from the launching Intent as URL query
 * parameters. MWebViewClient records the last local page opened by a link, and the Back key uses
 * that record to leave remote pages.
 */
package com.example.scord.scord;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class ActivityBrowser extends AppCompatActivity{
    WebView webView = null;
    MWebViewClient WebViewClient0 = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        AndroidBug5497Workaround.assistActivity(this);
        // ActivityLEsp's child-click handler puts all four extras, with Html being one of the
        // asset page names.
        String IP = getIntent().getStringExtra("IP");
        String AquaName = getIntent().getStringExtra("AquaName");
        String Name = getIntent().getStringExtra("Name");
        String Html = getIntent().getStringExtra("Html");
        Log.v("TAGW","++ IP="+IP +" @" + Here.At());
        Log.v("TAGW","++ AquaName="+AquaName +" @" + Here.At());
        Log.v("TAGW","++ Name="+Name +" @" + Here.At());
        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // Installing a WebChromeClient lets JavaScript alert() dialogs appear, and the override
        // keeps the default behaviour.
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }



        WebViewClient0 = new MWebViewClient();
        webView.setWebViewClient(WebViewClient0);// присваиваем WebView
        WebViewClient0.LastPage="file:///android_asset/"+Html+"?&AquaName="+Uri.encode(AquaName)+"&Name="+Uri.encode(Name)+"&IP=" + Uri.encode(IP);

        webView.loadUrl(WebViewClient0.LastPage); // загружаем
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        webView = null;
    }
    @Override
    public void onBackPressed() {
        String Addr = webView.getUrl();
        if(Addr.startsWith("http://xendil.")){
            webView.loadUrl(WebViewClient0.LastPage);
            return;
        } else if(Addr.startsWith("file:///")){
            super.onBackPressed();
            return;
        } else if(webView.canGoBack()){
            webView.goBack();
            return;
        } else{
            super.onBackPressed();
            return;
        }
    }
}

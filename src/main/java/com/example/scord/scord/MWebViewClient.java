package com.example.scord.scord;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class MWebViewClient extends WebViewClient{
    // последняя открытая локальная страница
    public String LastPage = "";

    // переопределяем метод WebViewClient-а
    @Override
    public boolean shouldOverrideUrlLoading (WebView view, String url) {
        if(url.startsWith("file:///")){
            LastPage = url;
        }
        return false;
    }
}

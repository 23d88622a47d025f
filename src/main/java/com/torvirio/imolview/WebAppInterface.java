/*
 * Bridge methods that JavaScript in a WebView can call: they hide the view stored as the WebView's
 * tag, hand a molfile to the activity for 3D conversion, or report the display size in pixels.
 */
package com.torvirio.imolview;

import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class WebAppInterface {
  WebView mWebView;
  
  WebAppInterface(WebView wv) {
      mWebView=wv;
  }
   
  @JavascriptInterface
  public void closeWindow(){
    // Bridge calls arrive off the UI thread, so view changes are posted to the main handler.
    iMolviewActivity.mHandler.post(new Runnable(){
      public void run(){
        ((View)mWebView.getTag()).setVisibility(View.INVISIBLE);
      }
    });
  }
  
  @JavascriptInterface
  public void convertTo3D(final String molfile){
    iMolviewActivity.mHandler.post(new Runnable(){
      public void run(){
        ((View)mWebView.getTag()).setVisibility(View.INVISIBLE);
        iMolviewActivity.instance.convertTo3d(molfile);
      }
    });
  }
  
  @JavascriptInterface
  public int screenWidth(){
    return iMolviewActivity.instance.getWindowManager().getDefaultDisplay().getWidth();
  }
  
  @JavascriptInterface
  public int screenHeight(){
    return iMolviewActivity.instance.getWindowManager().getDefaultDisplay().getHeight();
  }
}

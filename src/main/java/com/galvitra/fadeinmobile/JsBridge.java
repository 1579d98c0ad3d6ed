/*
 * Connects a WebView page with Java under the name JSInterface. Page script calls log, send and
 * setValue, and send posts its two strings as a message to the handler. getEval runs an expression
 * in the page and blocks until setValue returns the answer or ten seconds pass. eval runs script
 * without waiting.
 */
package com.galvitra.fadeinmobile;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class JsBridge
{
    private WebView webView;
    private Handler handler;
    private CountDownLatch responseLatch;
    private String response;

    public JsBridge(WebView webView, Handler handler)
    {
        this.webView = webView;
        this.handler = handler;
    }

    @JavascriptInterface
    public void log(String message)
    {
        Log.i("FILog()", message);
    }

    @JavascriptInterface
    public void send(String msg, String json)
    {
        if (handler != null)
        {
            Bundle b = new Bundle();
            b.putString("msg", msg);
            b.putString("json", json);
            Message m = new Message();
            m.setData(b);
            m.setTarget(handler);
            m.sendToTarget();
        }
    }

    @JavascriptInterface
    public void setValue(String value)
    {
        if (value != null)
        {
            Log.d("JSInterface", "setValue(): " + value);
        }
        response = value;
        // Releases the getEval call that is waiting; getEval creates the latch before sending its
        // script.
        responseLatch.countDown();
    }

    private void runJavascript(String javascript)
    {
        // evaluateJavascript exists from KITKAT; older versions run the script as a javascript:
        // URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            webView.evaluateJavascript(javascript, null);
        }
        else
        {
            webView.loadUrl("javascript:" + javascript);
        }
    }

    public String getEval(String eval)
    {
        Log.d("JSInterface", "getEval(): " + eval);

        response = null;
        responseLatch = new CountDownLatch(1);

        // The wrapper turns the result into a string and returns '' if the expression throws, so a
        // failure and an empty result look the same.
        runJavascript("JSInterface.setValue(function(){try{return " + eval + "+\"\";}catch(js_eval_err){return '';}}());");

        try
        {
            responseLatch.await(10, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            Log.e("JSInterface", "InterruptedException");
        }

        // A timeout or interrupt leaves response null, and the caller gets an empty string.
        if (response == null)
        {
            Log.i("JSInterface", "getEval(): Timed out waiting for response");
            response = "";
        }

        Log.d("JSInterface", "getEval() = " + response);
        return response;
    }

    public void eval(String eval)
    {
        Log.d("JSInterface", "eval(): " + eval);
        runJavascript(eval);
    }

    String getInterfaceName()
    {
        return "JSInterface";
    }
}

// Test stand-in: a Robolectric shadow of WebView that hands the page to HtmlUnit, so the page's script runs in tests.
package com.galvitra.fadeinmobile.stubs;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.htmlunit.BrowserVersion;
import org.htmlunit.Page;
import org.htmlunit.WebClient;
import org.htmlunit.corejs.javascript.BaseFunction;
import org.htmlunit.corejs.javascript.Context;
import org.htmlunit.corejs.javascript.NativeObject;
import org.htmlunit.corejs.javascript.Scriptable;
import org.htmlunit.corejs.javascript.ScriptableObject;
import org.htmlunit.corejs.javascript.Undefined;
import org.htmlunit.corejs.javascript.WrappedException;
import org.htmlunit.html.HtmlPage;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class HtmlUnitWebView extends ShadowWebView {

    private static final String ASSET_URL = "file:///android_asset/";

    @RealObject
    private WebView realView;
    private WebClient client;
    private HtmlPage page;
    private final Map<String, Object> interfaces = new LinkedHashMap<>();

    /**
     * Loads the page into HtmlUnit (file:///android_asset/ from the test's merged assets folder),
     * exposes the interfaces and then, like a WebView, tells the client that the page finished.
     */
    @Implementation
    protected void loadUrl(final String url) {
        super.loadUrl(url);
        if (url.startsWith("javascript:")) {
            run(url.substring("javascript:".length()));
            return;
        }
        // A WebView loads the page after loadUrl returns; here the page is fetched and parsed, and
        // its scripts run, before loadUrl returns. Only onPageFinished is posted, so it still
        // arrives later on the main looper.
        try {
            if (client == null) {
                client = new WebClient(BrowserVersion.CHROME);
                client.getOptions().setThrowExceptionOnScriptError(false);
            }
            Page loaded = client.getPage(url.startsWith(ASSET_URL) ? assetUrl(url.substring(ASSET_URL.length())) : url);
            page = loaded instanceof HtmlPage ? (HtmlPage) loaded : null;
            for (Map.Entry<String, Object> entry : interfaces.entrySet()) {
                expose(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            Log.e("HtmlUnitWebView", "loadUrl: " + url + ": " + e);
            page = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                WebViewClient viewClient = getWebViewClient();
                if (viewClient != null) {
                    viewClient.onPageFinished(realView, url);
                }
            }
        });
    }

    /**
     * Runs the script on the page at once; the callback gets the result as JSON, as a WebView
     * gives it.
     */
    @Implementation
    protected void evaluateJavascript(String script, final ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        Object result = run(script);
        if (callback != null) {
            final String json;
            if (result == null || result instanceof Undefined) {
                json = "null";
            } else if (result instanceof CharSequence) {
                json = JSONObject.quote(result.toString());
            } else {
                // Other results go through Rhino's string conversion, so an object or an array
                // reaches the callback as "[object Object]" or as comma-joined items, where a
                // WebView gives JSON.
                json = Context.toString(result);
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    callback.onReceiveValue(json);
                }
            });
        }
    }

    /**
     * The object's @JavascriptInterface methods become functions of a page object of that name,
     * on the page now (if any) and on each page loaded later.
     */
    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        interfaces.put(name, object);
        // A WebView shows a new interface to the page only after the next load; here it appears on
        // the current page at once.
        if (page != null) {
            expose(name, object);
        }
    }

    /**
     * The engine's find bar: an action mode whose view is a row holding the search field
     * (android.R.id.edit), as the WebView shows it.
     */
    @Implementation
    protected boolean showFindDialog(final String text, boolean showIme) {
        return realView.startActionMode(new android.view.ActionMode.Callback() {
            public boolean onCreateActionMode(android.view.ActionMode mode, android.view.Menu menu) {
                android.widget.LinearLayout row = new android.widget.LinearLayout(realView.getContext());
                android.widget.EditText field = new android.widget.EditText(realView.getContext());
                field.setId(android.R.id.edit);
                field.setText(text);
                row.addView(field);
                mode.setCustomView(row);
                return true;
            }
            public boolean onPrepareActionMode(android.view.ActionMode mode, android.view.Menu menu) {
                return false;
            }
            public boolean onActionItemClicked(android.view.ActionMode mode, android.view.MenuItem item) {
                return false;
            }
            public void onDestroyActionMode(android.view.ActionMode mode) {
            }
        }) != null;
    }

    private Object run(String script) {
        if (page == null) {
            return null;
        }
        return page.executeJavaScript(script).getJavaScriptResult();
    }

    private void expose(String name, Object object) {
        Scriptable window = page.getEnclosingWindow().getScriptableObject();
        NativeObject jsObject = new NativeObject();
        jsObject.setPrototype(ScriptableObject.getObjectPrototype(window));
        jsObject.setParentScope(window);
        Map<String, List<Method>> methods = new LinkedHashMap<>();
        for (Method method : object.getClass().getMethods()) {
            if (method.isAnnotationPresent(JavascriptInterface.class)) {
                if (!methods.containsKey(method.getName())) {
                    methods.put(method.getName(), new ArrayList<Method>());
                }
                methods.get(method.getName()).add(method);
            }
        }
        for (Map.Entry<String, List<Method>> entry : methods.entrySet()) {
            jsObject.put(entry.getKey(), jsObject, new JavaMethod(object, entry.getValue()));
        }
        ScriptableObject.putProperty(window, name, jsObject);
    }

    private static String assetUrl(String path) throws Exception {
        Properties config = new Properties();
        try (InputStream in = HtmlUnitWebView.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        return new File(config.getProperty("android_merged_assets"), path).toURI().toString();
    }

    /** A page function that calls the Java method taking as many arguments as it is given. */
    private static class JavaMethod extends BaseFunction {
        private final Object target;
        private final List<Method> methods;

        JavaMethod(Object target, List<Method> methods) {
            this.target = target;
            this.methods = methods;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            for (Method method : methods) {
                Class<?>[] types = method.getParameterTypes();
                if (types.length != args.length) {
                    continue;
                }
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = toJava(args[i], types[i]);
                }
                try {
                    // The Java method runs on the thread that ran the script, whereas a WebView
                    // calls interface methods on a background thread of its own.
                    Object result = method.invoke(target, values);
                    return result == null ? Undefined.instance : result;
                } catch (InvocationTargetException e) {
                    throw new WrappedException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new WrappedException(e);
                }
            }
            throw Context.reportRuntimeError("Method not found");
        }

        private static Object toJava(Object value, Class<?> type) {
            if (type == String.class) {
                return value == null || value instanceof Undefined ? null : Context.toString(value);
            } else if (type == int.class || type == Integer.class) {
                return (int) Context.toNumber(value);
            } else if (type == long.class || type == Long.class) {
                return (long) Context.toNumber(value);
            } else if (type == double.class || type == Double.class) {
                return Context.toNumber(value);
            } else if (type == boolean.class || type == Boolean.class) {
                return Context.toBoolean(value);
            }
            return Context.jsToJava(value, type);
        }
    }
}

/*
 * Groups thin static wrappers around Android platform calls, each forwarding its arguments
 * unchanged to one framework method, constructor or public field and returning the result as is.
 * There is no shared state between the methods and no required call order among them. Several come
 * in getter and setter pairs over the same WebSettings or EditorInfo object.
 */
package androidx.tracing;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Region;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.webkit.TracingConfig;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewRenderProcess;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Static wrappers around platform API calls.
 */
public final class ApiModelHelper {
    public static ComponentName startForegroundService(
            Context context, Intent intent) {
        // Returns whatever the context reports for the started service component.
        return context.startForegroundService(intent);
    }

    public static Uri getSafeBrowsingPrivacyPolicyUrl() {
        return WebView.getSafeBrowsingPrivacyPolicyUrl();
    }

    /**
     * The callback is untyped here and is handed to WebView as given.
     */
    public static void startSafeBrowsing(Context context, ValueCallback callback) {
        WebView.startSafeBrowsing(context, callback);
    }

    public static void setSafeBrowsingEnabled(WebSettings webSettings, boolean enabled) {
        webSettings.setSafeBrowsingEnabled(enabled);
    }

    public static Context createDeviceProtectedStorageContext(
            Context context) {
        return context.createDeviceProtectedStorageContext();
    }

    public static File getDataDir(Context context) {
        return context.getDataDir();
    }

    public static PackageInfo getCurrentWebViewPackage() {
        return WebView.getCurrentWebViewPackage();
    }

    public static void setContentMimeTypes(EditorInfo editorInfo ,String[] contentMimeTypes) {
        // Stores the caller's array reference in the public field rather than a copy, so later
        // edits to that array show through editorInfo.
        editorInfo.contentMimeTypes = contentMimeTypes;
    }

    public static ClassLoader getWebViewClassLoader() {
        return WebView.getWebViewClassLoader();
    }

    public static void registerActivityLifecycleCallbacks(
            Activity activity, Application.ActivityLifecycleCallbacks callbacks) {
        activity.registerActivityLifecycleCallbacks(callbacks);
    }

    public static WebViewRenderProcess getWebViewRenderProcess(WebView webView) {
        return webView.getWebViewRenderProcess();
    }

    public static String[] getContentMimeTypes(EditorInfo editorInfo) {
        // Returns the field's own array, so after setContentMimeTypes(info, a) this returns the
        // same object a.
        return editorInfo.contentMimeTypes;
    }

    public static void setSafeBrowsingWhitelist(
            List<String> hosts, ValueCallback<Boolean> callback) {
        // Both the host list and the callback go straight to WebView, which reports the outcome
        // through the callback.
        WebView.setSafeBrowsingWhitelist(hosts, callback);
    }

    public static void setDataDirectorySuffix(String suffix) {
        // WebView expects the suffix to be set before any WebView is created in the process.
        WebView.setDataDirectorySuffix(suffix);
    }

    public static boolean getSafeBrowsingEnabled(WebSettings webSettings) {
        return webSettings.getSafeBrowsingEnabled();
    }

    public static Handler createAsyncHandler(Looper looper) {
        // Messages posted to the returned handler are asynchronous, so synchronization barriers on
        // the looper do not hold them back.
        return Handler.createAsync(looper);
    }

    public static Looper getWebViewLooper(WebView webView) {
        return webView.getWebViewLooper();
    }

    public static MediaSessionManager.RemoteUserInfo newRemoteUserInfo(
            String packageName, int pid, int uid) {
        // Arguments go to the constructor in this order; pid and uid are both int, so swapping
        // them compiles but mixes process and user ids.
        return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    public static TracingConfig.Builder newTracingConfigBuilder() {
        // Each call yields a fresh builder for the caller to configure and build.
        return new TracingConfig.Builder();
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo newTouchDelegateInfo(
            Map<Region, View> targetMap) {
        // The region-to-view map is passed to the constructor unchanged.
        return new AccessibilityNodeInfo.TouchDelegateInfo(targetMap);
    }

    public static WebViewClient getWebViewClient(WebView webView) {
        return webView.getWebViewClient();
    }

    public static int getDisabledActionModeMenuItems(WebSettings webSettings) {
        // The value is a bitmask of WebSettings menu-item flags, the same form that
        // setDisabledActionModeMenuItems takes.
        return webSettings.getDisabledActionModeMenuItems();
    }

    public static void setDisabledActionModeMenuItems(WebSettings webSettings, int menuItems) {
        webSettings.setDisabledActionModeMenuItems(menuItems);
    }

    public static WebChromeClient getWebChromeClient(WebView webView) {
        return webView.getWebChromeClient();
    }

    public static Notification.DecoratedMediaCustomViewStyle newDecoratedMediaCustomViewStyle() {
        // Each call builds a new, separate style instance.
        return new Notification.DecoratedMediaCustomViewStyle();
    }
}

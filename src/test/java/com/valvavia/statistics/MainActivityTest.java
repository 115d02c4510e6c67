/*
 * Robolectric tests that start MainActivity, find its views by child position in the content root,
 * and call the WebView's client, chrome client and download listener directly through their
 * shadows. launch() runs before each test and caches the views and clients. The helpers build
 * requests with the WebRequest stub and read response streams to the end. Dialogs, toasts and
 * started intents are read from Robolectric's most recent records, so each test's assertions
 * depend on the order of its calls.
 */
package com.valvavia.statistics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerController;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSslErrorHandler;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every in-origin URL is built from this value. Requests that change its scheme, port or user
     * part count as foreign in the interception and origin-lock tests.
     */
    private static final String ORIGIN = "https://stats.example";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ViewGroup root;
    private WebView web;
    /**
     * The shadow records loaded URLs, reload and go-back counts, the registered clients, the
     * download listener and the last JavaScript evaluation callback; most assertions read these
     * records.
     */
    private ShadowWebView page;
    private WebViewClient client;
    private WebChromeClient chrome;

    /**
     * Also called directly by the renderer test, so a second, fresh activity can be driven by the
     * same fields.
     */
    @Before
    public void launch() {
        // setup() runs create, start, resume and visible, so the start page has already been
        // requested when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The first child of the content frame is the activity's own root layout; its children are
        // the navigation row (0), the status text (1), the progress bar (2) and the WebView (3).
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(3);
        page = shadowOf(web);
        client = page.getWebViewClient();
        chrome = page.getWebChromeClient();
    }

    private TextView status() {
        return (TextView) root.getChildAt(1);
    }

    /**
     * Clicks every navigation child whose text equals the label exactly; a label that is not there
     * clicks nothing and raises no error.
     */
    private void click(String label) {
        ViewGroup nav = (ViewGroup) root.getChildAt(0);
        for (int i = 0; i < nav.getChildCount(); i++) {
            if (label.contentEquals(((TextView) nav.getChildAt(i)).getText())) nav.getChildAt(i).performClick();
        }
    }

    /**
     * Clicks a button on the most recently shown dialog, then drains the main looper so that
     * posted work, such as finishing or recreating, runs before the test asserts.
     */
    private static void clickDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a main-frame request without a user gesture; tests that need a gesture call the
     * WebRequest constructor themselves.
     */
    private static WebRequest request(String method, String url, Map<String, String> headers) {
        return new WebRequest(method, url, headers, true, false);
    }

    /**
     * A null result means the client leaves the request to the network.
     */
    private WebResourceResponse local(String url) {
        return client.shouldInterceptRequest(web, request("GET", url, Map.of()));
    }

    private WebResourceResponse video(String range) {
        return client.shouldInterceptRequest(web, request("GET", ORIGIN + "/media/jsp.mp4", Map.of("Range", range)));
    }

    /**
     * try-with-resources on an existing variable closes the stream once all bytes are read.
     */
    private static byte[] read(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }

    /**
     * Expected bytes come from the app's own assets under web/, so the comparisons hold whatever
     * the files contain.
     */
    private byte[] asset(String path) throws IOException {
        return read(activity.getAssets().open("web/" + path));
    }

    /**
     * Records every value the chooser callback gets; a null entry means the page was told the
     * choice was cancelled. values.get(0) throws if no answer ever came.
     */
    private static final class Answers implements ValueCallback<Uri[]> {
        final List<Uri[]> values = new ArrayList<>();

        @Override
        public void onReceiveValue(Uri[] value) {
            values.add(value);
        }
    }

    /**
     * Counts how often the chrome client releases a custom view.
     */
    private static final class Hidden implements WebChromeClient.CustomViewCallback {
        int calls;

        @Override
        public void onCustomViewHidden() {
            calls++;
        }
    }

    @Test
    public void launchShowsButtonsStatusProgressAndStartPage() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(activity.getPackageName());
        // The launcher intent for this package resolves first to MainActivity.
        assertEquals(MainActivity.class.getName(), activity.getPackageManager().queryIntentActivities(home, 0).get(0).activityInfo.name);
        assertEquals("app_icon", activity.getResources().getResourceEntryName(activity.getApplicationInfo().icon));
        ViewGroup nav = (ViewGroup) root.getChildAt(0);
        String labels = "";
        // Joining the labels in child order makes the next assertion check both the texts and
        // their order.
        for (int i = 0; i < nav.getChildCount(); i++) labels += ((TextView) nav.getChildAt(i)).getText();
        assertEquals("返回首页刷新账号", labels);
        assertEquals("本地引擎 · 账号验证与数据同步需要联网", status().getText().toString());
        // The progress bar is visible right after launch, since no load has reported 100 yet.
        assertEquals(View.VISIBLE, root.getChildAt(2).getVisibility());
        assertEquals(ORIGIN + "/user/", page.getLastLoadedUrl());
    }

    @Test
    public void buttonsLoadAccountAndHomeAndReload() {
        click("账号");
        assertEquals(ORIGIN + "/account/", page.getLastLoadedUrl());
        click("首页");
        assertEquals(ORIGIN + "/user/", page.getLastLoadedUrl());
        click("刷新");
        assertEquals(1, page.getReloadInvocations());
    }

    @Test
    public void backGoesBackInHistoryElseAsksBeforeExit() {
        // Two history entries make canGoBack true, so the back key steps back instead of opening
        // the exit dialog. Both halves of the key press are sent, so the test holds whichever half
        // the activity acts on.
        page.pushEntryToHistory(ORIGIN + "/account/");
        page.pushEntryToHistory(ORIGIN + "/user/");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, page.getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With no history, the back button in the navigation row asks before exiting: negative
        // keeps the activity, positive finishes it.
        page.setCanGoBack(false);
        click("返回");
        assertEquals("退出客户端？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        click("返回");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void localAssetsServeMappedPathsForPageAndWorker() throws IOException {
        // Each row holds the request path, the asset path under web/ and the expected MIME type.
        // The paths differ from the asset names; for example /user/ serves client/boot.html.
        String[][] mappings = {{"/user/", "client/boot.html", "text/html"}, {"/client/app-template.html", "user/app.html", "text/html"}, {"/sw.js", "sw.js", "text/javascript"}};
        for (String[] mapping : mappings) {
            WebResourceResponse response = local(ORIGIN + mapping[0]);
            assertEquals(200, response.getStatusCode());
            assertEquals(mapping[2], response.getMimeType());
            assertEquals("UTF-8", response.getEncoding());
            assertEquals("no-cache", response.getResponseHeaders().get("Cache-Control"));
            assertEquals("nosniff", response.getResponseHeaders().get("X-Content-Type-Options"));
            assertArrayEquals(asset(mapping[1]), read(response.getData()));
        }
        // getInstance() is answered by the stub shadow, which keeps the service-worker client the
        // activity registered. A worker fetch of /sw.js must give the same bytes as the page's
        // fetch.
        ShadowServiceWorkerController.Controller worker = (ShadowServiceWorkerController.Controller) ServiceWorkerController.getInstance();
        assertArrayEquals(asset("sw.js"), read(worker.client.shouldInterceptRequest(request("GET", ORIGIN + "/sw.js", Map.of())).getData()));
    }

    @Test
    public void localAssetsLeaveEverythingElseToTheNetwork() {
        // The method matters: a POST to a mapped path is not served locally.
        assertNull(client.shouldInterceptRequest(web, request("POST", ORIGIN + "/user/", Map.of())));
        // Each of these must go to the network: another host, an explicit port, a user part, plain
        // http, a query string, an unmapped path, dot segments, a backslash and an asset that does
        // not exist.
        String[] urls = {"https://other.example/user/", ORIGIN + ":8443/user/", "https://me@stats.example/user/", "http://stats.example/user/", ORIGIN + "/user/?action=login", ORIGIN + "/user/app.html", ORIGIN + "/js/../client/boot.html", ORIGIN + "/js/a\\b.js", ORIGIN + "/js/missing.js"};
        for (String url : urls) assertNull(url, local(url));
    }

    @Test
    public void videoRangeGivesPartialContent() throws IOException {
        byte[] file = asset("media/jsp.mp4");
        int size = file.length;
        // Each row holds the Range header and the expected first and last byte. An open-ended
        // range runs to size - 1; for a 1000-byte file, bytes=100- gives Content-Range "bytes
        // 100-999/1000" and Content-Length 900.
        String[][] ranges = {{"bytes=100-", "100", Integer.toString(size - 1)}, {"bytes=10-19", "10", "19"}};
        for (String[] range : ranges) {
            WebResourceResponse response = video(range[0]);
            int start = Integer.parseInt(range[1]), end = Integer.parseInt(range[2]);
            assertEquals(206, response.getStatusCode());
            assertEquals("video/mp4", response.getMimeType());
            assertEquals("bytes " + start + "-" + end + "/" + size, response.getResponseHeaders().get("Content-Range"));
            assertEquals(Integer.toString(end - start + 1), response.getResponseHeaders().get("Content-Length"));
            // copyOfRange excludes its upper bound, hence end + 1 for the inclusive last byte.
            assertArrayEquals(java.util.Arrays.copyOfRange(file, start, end + 1), read(response.getData()));
        }
    }

    @Test
    public void videoRangeOutsideTheFileGives416AndOtherFormsTheWholeFile() throws IOException {
        byte[] file = asset("media/jsp.mp4");
        for (String range : new String[] {"bytes=" + file.length + "-", "bytes=20-19"}) {
            WebResourceResponse response = video(range);
            assertEquals(416, response.getStatusCode());
            assertEquals("bytes */" + file.length, response.getResponseHeaders().get("Content-Range"));
        }
        // A suffix range (bytes=-500) and a request without a Range header both get the whole file
        // with status 200.
        WebResourceResponse[] whole = {video("bytes=-500"), local(ORIGIN + "/media/jsp.mp4")};
        for (WebResourceResponse response : whole) {
            assertEquals(200, response.getStatusCode());
            assertArrayEquals(file, read(response.getData()));
        }
    }

    @Test
    public void originLockKeepsTrustedUrlsAndOpensGestureLinksOutside() {
        ShadowActivity shadow = shadowOf(activity);
        // An own-origin URL returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request("GET", ORIGIN + "/account/", Map.of())));
        // An https link with a gesture is handed to another app through ACTION_VIEW and kept out
        // of the WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, new WebRequest("GET", "https://other.example/", Map.of(), true, true)));
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/", view.getDataString());
        // Without a gesture, or over plain http, the load is blocked and no activity is started.
        // The null check below confirms that only the first intent was sent.
        assertTrue(client.shouldOverrideUrlLoading(web, request("GET", "https://other.example/", Map.of())));
        assertTrue(client.shouldOverrideUrlLoading(web, new WebRequest("GET", "http://other.example/", Map.of(), true, true)));
        assertNull(shadow.getNextStartedActivity());

        // checkActivities(true) makes startActivity throw when nothing resolves the intent, which
        // drives the toast path.
        shadowOf(activity.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(web, new WebRequest("GET", "https://other.example/", Map.of(), true, true));
        assertEquals("未找到可用浏览器", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusLineFollowsLoadsAndErrors() {
        client.onPageFinished(web, ORIGIN + "/user/");
        assertEquals("本地引擎 · 联网验证与同步", status().getText().toString());
        // An error for a resource that is not the main frame leaves the status text unchanged.
        client.onReceivedError(web, new WebRequest("GET", ORIGIN + "/css/a.css", Map.of(), false, false), null);
        assertEquals("本地引擎 · 联网验证与同步", status().getText().toString());
        // A main-frame error shows the failure text at the next finished load. The load after
        // that, with no new error, brings back the normal text, so each error is shown only once.
        client.onReceivedError(web, request("GET", ORIGIN + "/user/", Map.of()), null);
        client.onPageFinished(web, ORIGIN + "/user/");
        assertEquals("连接失败，请检查网络后点击刷新；未同步数据保留", status().getText().toString());
        client.onPageFinished(web, ORIGIN + "/user/");
        assertEquals("本地引擎 · 联网验证与同步", status().getText().toString());
        // An SSL error is cancelled rather than allowed to proceed, and the next finished load
        // shows the certificate message.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        client.onReceivedSslError(web, handler, null);
        assertTrue(((ShadowSslErrorHandler) Shadow.extract(handler)).wasCancelCalled());
        client.onPageFinished(web, ORIGIN + "/user/");
        assertEquals("网站证书验证失败，请联系管理员", status().getText().toString());
    }

    @Test
    public void progressBarFollowsProgressAndHidesAt100() {
        // Progress below 100 is copied into the bar and keeps it visible; 100 sets it to GONE.
        chrome.onProgressChanged(web, 40);
        assertEquals(40, ((android.widget.ProgressBar) root.getChildAt(2)).getProgress());
        assertEquals(View.VISIBLE, root.getChildAt(2).getVisibility());
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, root.getChildAt(2).getVisibility());
    }

    @Test
    public void permissionRequestsAreDenied() {
        boolean[] denied = {false};
        // grant() throws, so any grant fails the test. Even a camera request from the app's own
        // origin must be denied.
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(ORIGIN); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { throw new AssertionError("granted"); }
            @Override public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
    }

    @Test
    public void imagePickerHandsTheChosenImageToThePage() {
        Answers answers = new Answers();
        assertTrue(chrome.onShowFileChooser(web, answers, null));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        assertEquals(10, picker.requestCode);
        Uri image = Uri.parse("content://images/1");
        // The returned data URI reaches the page as a one-element array.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[] {image}, answers.values.get(0));
    }

    @Test
    public void imagePickerAnswersNullOnCancelReplacementAndMissingApp() {
        Answers first = new Answers(), second = new Answers(), third = new Answers();
        // Opening a second chooser while the first is pending answers the first with null. A
        // cancelled result then answers the second with null, each exactly once.
        chrome.onShowFileChooser(web, first, null);
        chrome.onShowFileChooser(web, second, null);
        assertEquals(1, first.values.size());
        assertNull(first.values.get(0));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(1, second.values.size());
        assertNull(second.values.get(0));

        // With no picker app installed, the callback is answered null at once, a toast is shown,
        // and the method still returns true.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(chrome.onShowFileChooser(web, third, null));
        assertNull(third.values.get(0));
        assertEquals("未找到图片选择器", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullscreenHidesRowsRefusesASecondAndRestoresOnBack() {
        View video = new View(activity);
        Hidden shown = new Hidden(), refused = new Hidden();
        // Showing a custom view hides the root and attaches the video. A second request while one
        // is shown is refused by calling its callback once.
        chrome.onShowCustomView(video, shown);
        assertEquals(View.GONE, root.getVisibility());
        assertTrue(video.isAttachedToWindow());
        chrome.onShowCustomView(new View(activity), refused);
        assertEquals(1, refused.calls);
        // Back while in fullscreen only leaves fullscreen: the root shows again, the video is
        // detached, and neither the exit dialog nor go-back happens.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, root.getVisibility());
        assertNull(video.getParent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // After back and onHideCustomView together, the first view's callback has been called
        // exactly once.
        chrome.onHideCustomView();
        assertEquals(1, shown.calls);
        assertEquals(0, page.getGoBackInvocations());
    }

    /** Plays the page: answers the export script, then the poll with the given JSON value. */
    private void export(String mime, String polled) {
        // An own-origin blob download makes the activity evaluate JavaScript. The first callback
        // takes the export script's result ("null"); the latest callback, now the poll, takes the
        // given JSON string.
        page.getDownloadListener().onDownloadStart("blob:" + ORIGIN + "/1", "agent", "", mime, 10);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(polled);
    }

    @Test
    public void exportSavesTheBlobToTheChosenDocument() {
        web.loadUrl(ORIGIN + "/user/");
        // The poll returns a data URL, and its base64 body is decoded and written to the chosen
        // document, as the assertion below checks.
        export("application/json", "\"data:application/json;base64,eyJhIjoxfQ==\"");
        ShadowActivity.IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        assertEquals(11, save.requestCode);
        // The suggested name is 统计导出- followed by digits and an extension taken from the MIME
        // type.
        assertTrue(save.intent.getStringExtra(Intent.EXTRA_TITLE).matches("统计导出-[0-9]+\\.json"));
        Uri document = Uri.parse("content://documents/1");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(document, saved);
        shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals("{\"a\":1}", saved.toString());
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportNamesTheFileByType() {
        // Both Excel types give .xls, and text/csv gives .txt.
        String[][] types = {{"application/vnd.ms-excel", "xls"}, {"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xls"}, {"text/html", "html"}, {"text/csv", "txt"}};
        for (String[] type : types) {
            export(type[0], "\"data:" + type[0] + ";base64,YQ==\"");
            assertTrue(shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE).endsWith("." + type[1]));
        }
    }

    @Test
    public void exportPollsUntilReadyAndRefusesFailuresCancelsAndOtherUrls() {
        // An empty poll result means not ready yet; after 100 ms a new poll is evaluated with a
        // new callback. "ERROR" ends the export with a toast and no save dialog.
        export("text/plain", "\"\"");
        ValueCallback<String> empty = page.getLastEvaluatedJavascriptCallback();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotSame(empty, page.getLastEvaluatedJavascriptCallback());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"ERROR\"");
        assertEquals("导出失败或文件超过10MB，请在网页端下载", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        export("text/plain", "\"data:text/plain;base64,YQ==\"");
        Intent save = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled save drops the pending data, so a later OK result for the same intent writes
        // nothing.
        shadowOf(activity).receiveResult(save, Activity.RESULT_CANCELED, null);
        Uri document = Uri.parse("content://documents/2");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(document, saved);
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals(0, saved.size());

        // A non-blob URL is opened in another app. A blob from another origin is refused with a
        // toast.
        page.getDownloadListener().onDownloadStart(ORIGIN + "/report.xls", "agent", "", "application/vnd.ms-excel", 10);
        assertEquals(ORIGIN + "/report.xls", shadowOf(activity).getNextStartedActivity().getDataString());
        page.getDownloadListener().onDownloadStart("blob:https://other.example/1", "agent", "", "text/plain", 10);
        assertEquals("不支持此下载地址", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rendererLossOffersReopenOrExit() {
        // Losing the renderer counts as handled: the WebView is detached and destroyed, and a
        // dialog that cannot be dismissed offers to reopen, which recreates the activity.
        assertTrue(client.onRenderProcessGone(web, null));
        assertNull(web.getParent());
        assertTrue(page.wasDestroyCalled());
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertNotSame(activity, controller.get());

        // Builds and binds a new activity, whose negative button finishes it.
        launch();
        client.onRenderProcessGone(web, null);
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecyclePausesResumesAndReleasesOnDestroy() {
        // Pause and resume are passed on to the WebView. Destroy answers a pending chooser with
        // null, then detaches and destroys the WebView.
        controller.pause();
        assertTrue(page.wasOnPauseCalled());
        controller.resume();
        assertTrue(page.wasOnResumeCalled());
        Answers picker = new Answers();
        chrome.onShowFileChooser(web, picker, null);
        controller.pause().stop().destroy();
        assertNull(picker.values.get(0));
        assertNull(web.getParent());
        assertTrue(page.wasDestroyCalled());
    }
}

/*
 * Hosts one WebView locked to a single HTTPS origin, with a native row of buttons, a status line
 * and a progress bar above it. Page and service-worker requests to that origin go through local(),
 * which answers chosen paths from bundled assets and leaves the rest to the network. Navigations
 * that leave the origin are cancelled, and user-initiated HTTPS ones go to an external app.
 * fileCallback links the page's file picker to request code 10, and exportBytes carries a blob
 * export from download and pollExport to the save dialog on request code 11. web becomes null
 * after the render process dies, so later callers check it first.
 */
package com.valvavia.statistics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public final class MainActivity extends Activity {
    /**
     * ORIGIN is derived from HOST, so the home and account URLs and the blob prefix checked in
     * download all name the same scheme and host.
     */
    private static final String HOST = "stats.example", ORIGIN = "https://" + HOST;
    private WebView web; private int localAssets = 0; private ProgressBar progress; private TextView status; private LinearLayout root; private View fullscreen; private WebChromeClient.CustomViewCallback fullscreenCallback; private ValueCallback<Uri[]> fileCallback; private byte[] exportBytes;
    private boolean loadFailed;
    private boolean trusted(Uri u){return u!=null&&"https".equals(u.getScheme())&&HOST.equals(u.getHost())&&(u.getPort()==-1||u.getPort()==443)&&u.getUserInfo()==null;}
    public void onCreate(Bundle b){super.onCreate(b);WebView.setWebContentsDebuggingEnabled(false);root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(Color.WHITE);
        // System-bar insets become root padding so the controls and page stay clear of the bars;
        // consuming them keeps children from applying them again.
        root.setOnApplyWindowInsetsListener((v,ins)->{root.setPadding(ins.getSystemWindowInsetLeft(),ins.getSystemWindowInsetTop(),ins.getSystemWindowInsetRight(),ins.getSystemWindowInsetBottom());return ins.consumeSystemWindowInsets();});
        // The back button shares goBack with the system back key, so both follow the same
        // fullscreen, history and exit order.
        LinearLayout nav=new LinearLayout(this);nav.setGravity(android.view.Gravity.CENTER_VERTICAL);button(nav,"返回",this::goBack);button(nav,"首页",()->web.loadUrl(ORIGIN+"/user/"));button(nav,"刷新",()->web.reload());button(nav,"账号",()->web.loadUrl(ORIGIN+"/account/"));root.addView(nav);
        status=new TextView(this);status.setTextSize(11);status.setTextColor(Color.rgb(19,127,121));status.setPadding(16,0,16,4);status.setText("本地引擎 · 账号验证与数据同步需要联网");root.addView(status);
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);root.addView(progress,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,4));
        // Zero height with weight 1 lets the WebView take all space left below the fixed rows.
        web=new WebView(this);root.addView(web,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1f));setContentView(root);
        // File URLs get no file access, mixed content is refused and pages cannot open new
        // windows, so every page stays in this one WebView.
        WebSettings s=web.getSettings();s.setJavaScriptEnabled(true);s.setDomStorageEnabled(true);s.setAllowFileAccess(false);s.setAllowContentAccess(true);s.setAllowFileAccessFromFileURLs(false);s.setAllowUniversalAccessFromFileURLs(false);s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);s.setSupportMultipleWindows(false);s.setJavaScriptCanOpenWindowsAutomatically(false);s.setMediaPlaybackRequiresUserGesture(true);s.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);
        // Returning false loads a trusted URL in place; anything else is cancelled, and only an
        // https link followed with a user gesture is passed to external(). A script redirect to
        // another site is dropped silently.
        web.setWebViewClient(new WebViewClient(){public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest r){return local(r);}public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){Uri u=r.getUrl();if(trusted(u))return false;if(r.hasGesture()&&"https".equals(u.getScheme()))external(u);return true;}
            // Cookies are flushed after every load so a signed-in session survives the process
            // being killed. A load that failed keeps its error message on the status line.
            public void onPageFinished(WebView v,String u){CookieManager.getInstance().flush();if(!loadFailed)status.setText("本地引擎 · 联网验证与同步");loadFailed=false;}
            // Only main-frame failures change the status line; failed subresources leave it as is.
            public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){if(r.isForMainFrame()){loadFailed=true;status.setText("连接失败，请检查网络后点击刷新；未同步数据保留");}}
            // Any certificate error cancels the load; there is no path that proceeds.
            public void onReceivedSslError(WebView v,SslErrorHandler h,SslError e){h.cancel();loadFailed=true;status.setText("网站证书验证失败，请联系管理员");}
            // A dead renderer leaves the WebView unusable, so it is removed, destroyed and web set
            // null, which the null checks elsewhere rely on. Returning true keeps the app process
            // alive, and the dialog cannot be dismissed without recreating or finishing.
            public boolean onRenderProcessGone(WebView v,RenderProcessGoneDetail d){root.removeView(v);v.destroy();web=null;new AlertDialog.Builder(MainActivity.this).setTitle("页面需要重新打开").setMessage("系统回收了网页进程。已保存的本地数据保留。").setPositiveButton("重新打开",(a,c)->recreate()).setNegativeButton("退出",(a,c)->finish()).setCancelable(false).show();return true;}});
        // Service-worker fetches use the same local() mapping, so assets come out the same whether
        // the page or its worker asks.
        ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient(){public WebResourceResponse shouldInterceptRequest(WebResourceRequest r){return local(r);}});
        // The progress bar is GONE at 100 percent and VISIBLE otherwise. Every page permission
        // request is denied.
        web.setWebChromeClient(new WebChromeClient(){public void onProgressChanged(WebView v,int p){progress.setProgress(p);progress.setVisibility(p==100?View.GONE:View.VISIBLE);}public void onPermissionRequest(PermissionRequest r){r.deny();}
            // A still-pending callback is answered with null before being replaced, since each
            // callback must be answered once. Returning true claims the request even when no
            // picker exists; the callback then gets null at once.
            public boolean onShowFileChooser(WebView v,ValueCallback<Uri[]> c,FileChooserParams p){if(fileCallback!=null)fileCallback.onReceiveValue(null);fileCallback=c;Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");try{startActivityForResult(i,10);}catch(ActivityNotFoundException e){fileCallback.onReceiveValue(null);fileCallback=null;toast("未找到图片选择器");}return true;}
            // A second fullscreen request while one is showing is refused immediately through its
            // own callback.
            public void onShowCustomView(View v,CustomViewCallback c){if(fullscreen!=null){c.onCustomViewHidden();return;}fullscreen=v;fullscreenCallback=c;root.setVisibility(View.GONE);addContentView(v,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));}
            public void onHideCustomView(){hideFullscreen();}});
        // Only URL, mimetype and content disposition reach download(); user agent and length are
        // ignored.
        web.setDownloadListener((u,ua,cd,m,l)->download(u,m,cd));web.loadUrl(ORIGIN+"/user/");}
    /**
     * Zero width with weight 1 splits the row evenly, and the cleared minimum widths stop long
     * labels from crowding the others.
     */
    private void button(LinearLayout p,String t,Runnable r){Button b=new Button(this);b.setText(t);b.setTextSize(13);b.setMinWidth(0);b.setMinimumWidth(0);b.setOnClickListener(v->r.run());p.addView(b,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f));}
    private void toast(String s){Toast.makeText(this,s,Toast.LENGTH_LONG).show();}
    private void external(Uri u){try{startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(ActivityNotFoundException e){toast("未找到可用浏览器");}}
    /**
     * Does nothing when not fullscreen; otherwise detaches the view, shows root again, tells the
     * WebView once through the callback and clears both fields.
     */
    private void hideFullscreen(){if(fullscreen==null)return;((ViewGroup)fullscreen.getParent()).removeView(fullscreen);fullscreen=null;root.setVisibility(View.VISIBLE);if(fullscreenCallback!=null)fullscreenCallback.onCustomViewHidden();fullscreenCallback=null;}
    private void goBack(){if(fullscreen!=null)hideFullscreen();else if(web!=null&&web.canGoBack())web.goBack();else new AlertDialog.Builder(this).setTitle("退出客户端？").setMessage("未同步的编辑会保留在本机。请尽量等待数据保存成功。").setPositiveButton("退出",(a,c)->finish()).setNegativeButton("取消",null).show();}
    public void onBackPressed(){goBack();}
    /**
     * Flushing cookies on pause covers a process killed while in the background.
     */
    protected void onPause(){super.onPause();CookieManager.getInstance().flush();if(web!=null)web.onPause();}
    protected void onResume(){super.onResume();if(web!=null)web.onResume();}
    /**
     * A pending file chooser gets null, the WebView is detached before destroy, and export bytes
     * are dropped.
     */
    protected void onDestroy(){if(fileCallback!=null)fileCallback.onReceiveValue(null);if(web!=null){root.removeView(web);web.destroy();}exportBytes=null;super.onDestroy();}
    /**
     * Caps reads from the wrapped stream at remaining bytes, then returns -1; with 1000 left, a
     * 4096-byte read asks for only 1000. This ends a 206 response at the requested end byte.
     */
    private static final class LimitedStream extends java.io.FilterInputStream{long remaining;LimitedStream(InputStream i,long r){super(i);remaining=r;}public int read()throws IOException{if(remaining<=0)return -1;int c=super.read();if(c>=0)remaining--;return c;}public int read(byte[]b,int o,int l)throws IOException{if(remaining<=0)return -1;int n=in.read(b,o,(int)Math.min(l,remaining));if(n>0)remaining-=n;return n;}}
    // Serves bundled web assets for the trusted origin; the video supports byte-range requests.
    private WebResourceResponse local(WebResourceRequest req){Uri u=req.getUrl();if(!"GET".equals(req.getMethod())||!trusted(u))return null;String p=u.getPath(),a=null;
        // Non-GET or untrusted requests return null and go to the network. /user/ without an
        // action query maps to client/boot.html and /client/app-template.html to user/app.html;
        // listed prefixes and files keep their path minus the slash, so /js/app.js becomes
        // web/js/app.js.
        if("/user/".equals(p)&&u.getQueryParameter("action")==null)a="client/boot.html";else if("/client/app-template.html".equals(p))a="user/app.html";else if(p.startsWith("/js/")||p.startsWith("/css/")||p.startsWith("/assets/")||p.startsWith("/vendor/")||p.equals("/257.png")||p.equals("/manifest.json")||p.equals("/sw.js")||p.equals("/media/jsp.mp4"))a=p.substring(1);
        // Paths with ".." or a backslash are refused so lookups stay under web/.
        if(a==null||a.contains("..")||a.contains("\\"))return null;String m=mime(a);
        // Only a Range of the form bytes=start-[end] is honoured, with end clamped to size-1; for
        // size 5000, "bytes=1000-" gives 206 with bytes 1000-4999/5000 and length 4000. A start at
        // or past size, or end below start, gives 416. skip may move fewer bytes than asked, hence
        // the loop; no progress throws. Other range forms get the full 200, and errors return
        // null.
        try{InputStream in=getAssets().open("web/"+a);Map<String,String>h=new HashMap<>();h.put("Cache-Control","no-cache");h.put("X-Content-Type-Options","nosniff");localAssets++;if(a.endsWith(".mp4")){AssetFileDescriptor fd=getAssets().openFd("web/"+a);long size=fd.getLength();fd.close();h.put("Accept-Ranges","bytes");h.put("Content-Length",Long.toString(size));String ranges=req.getRequestHeaders().get("Range");if(ranges!=null&&ranges.matches("bytes=[0-9]+-[0-9]*")){String[]parts=ranges.substring(6).split("-",-1);long start=Long.parseLong(parts[0]),end=parts[1].isEmpty()?size-1:Math.min(Long.parseLong(parts[1]),size-1);if(start>=size||end<start){in.close();h.put("Content-Range","bytes */"+size);h.put("Content-Length","0");return new WebResourceResponse(m,null,416,"Range Not Satisfiable",h,new java.io.ByteArrayInputStream(new byte[0]));}long skipped=0;while(skipped<start){long n=in.skip(start-skipped);if(n<=0)throw new IOException("seek");skipped+=n;}h.put("Content-Range","bytes "+start+"-"+end+"/"+size);long len=end-start+1;h.put("Content-Length",Long.toString(len));return new WebResourceResponse(m,null,206,"Partial Content",h,new LimitedStream(in,len));}}return new WebResourceResponse(m,m.startsWith("text/")?"UTF-8":null,200,"OK",h,in);}catch(IOException|NumberFormatException e){return null;}}
    /**
     * Suffixes are checked in order; an unknown one gets application/octet-stream.
     */
    private static String mime(String p){if(p.endsWith(".html"))return "text/html";if(p.endsWith(".js")||p.endsWith(".mjs"))return "text/javascript";if(p.endsWith(".css"))return "text/css";if(p.endsWith(".wasm"))return "application/wasm";if(p.endsWith(".json"))return "application/json";if(p.endsWith(".png"))return "image/png";if(p.endsWith(".mp4"))return "video/mp4";if(p.endsWith(".woff2"))return "font/woff2";if(p.endsWith(".woff"))return "font/woff";return "application/octet-stream";}
    /**
     * Only blob URLs under ORIGIN, on a trusted page, use the in-page export; other trusted URLs
     * open externally. The script turns the blob into a data URL in a hidden textarea with a
     * random id, writing ERROR above 10485760 bytes or on failure. JSONObject.quote makes the URL
     * and id valid JS string literals.
     */
    private void download(String u,String m,String c){if(!u.startsWith("blob:"+ORIGIN+"/")||!trusted(Uri.parse(web.getUrl()))){if(trusted(Uri.parse(u)))external(Uri.parse(u));else toast("不支持此下载地址");return;}String b=org.json.JSONObject.quote(u),id="native-export-"+java.util.UUID.randomUUID();web.evaluateJavascript("(()=>{const n=document.createElement('textarea');n.id="+org.json.JSONObject.quote(id)+";n.hidden=true;document.body.append(n);fetch("+b+").then(r=>r.blob()).then(b=>{if(b.size>10485760){n.value='ERROR';return;}const f=new FileReader();f.onload=()=>n.value=String(f.result);f.onerror=()=>n.value='ERROR';f.readAsDataURL(b);}).catch(()=>n.value='ERROR');})()",v->pollExport(id,m,0));}
    /**
     * The returned value is JSON-encoded, so JSONTokener decodes it. An empty value is polled
     * again every 100 ms until n reaches 60; anything not a base64 data URL, such as ERROR, gives
     * a toast. The suffix comes from the mimetype: a spreadsheet type gives xls, and an unknown
     * one gives txt.
     */
    private void pollExport(String id,String m,int n){if(web==null)return;String b=org.json.JSONObject.quote(id);web.evaluateJavascript("(()=>{const n=document.getElementById("+b+");if(!n)return 'ERROR';const v=n.value;if(v)n.remove();return v;})()",v->{try{Object o=new org.json.JSONTokener(v).nextValue();String d=o instanceof String?(String)o:"";if(d.isEmpty()&&n<60){new Handler(Looper.getMainLooper()).postDelayed(()->pollExport(id,m,n+1),100);return;}if(!d.startsWith("data:")||!d.contains(";base64,")){toast("导出失败或文件超过10MB，请在网页端下载");return;}exportBytes=Base64.decode(d.substring(d.indexOf(',')+1),Base64.DEFAULT);String e=m!=null&&m.contains("json")?"json":(m!=null&&(m.contains("excel")||m.contains("spreadsheet"))?"xls":(m!=null&&m.contains("html")?"html":"txt"));startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(m==null||m.isEmpty()?"text/plain":m).putExtra(Intent.EXTRA_TITLE,"统计导出-"+System.currentTimeMillis()+"."+e),11);}catch(Exception e){exportBytes=null;toast("无法打开文件保存器");}});}
    /**
     * Code 10 returns the chosen Uri, or null on cancel, and clears the callback. Code 11 writes
     * the bytes to the chosen document, then clears exportBytes in every case, cancel included.
     */
    protected void onActivityResult(int q,int r,Intent d){super.onActivityResult(q,r,d);if(q==10&&fileCallback!=null){fileCallback.onReceiveValue(r==RESULT_OK&&d!=null&&d.getData()!=null?new Uri[]{d.getData()}:null);fileCallback=null;}if(q==11){if(r==RESULT_OK&&d!=null&&d.getData()!=null&&exportBytes!=null){try(OutputStream out=getContentResolver().openOutputStream(d.getData())){if(out==null)throw new IOException();out.write(exportBytes);toast("已保存");}catch(IOException e){toast("保存失败，请重试");}}exportBytes=null;}}
}

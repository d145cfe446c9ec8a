/*
 * Hosts a web page inside a pull-to-refresh layout and links it to native features: opening other
 * screens, payment apps, social sharing, image picking and camera capture. The page loads once the
 * view is laid out and again on each pull, using the URL from setUrl or from the hosting intent.
 * MyWebViewClient sends custom schemes and marker substrings to native handlers, while
 * MyWebChromeClient passes titles, console messages and file chooser requests back into the
 * fragment. After every finished page a script from the assets is injected, and the page answers
 * by logging "jsBridgeCall" console messages that processJsBridge parses. Results of pickers, the
 * camera and permission dialogs return through onActivityResult and onRequestPermissionsResult,
 * which answer either the pending upload callback or the stored bridge callbackId.
 */
package com.jalvenex.tqdd.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.jalvenex.tqdd.R;
import com.jalvenex.tqdd.activity.TitledWebViewActivity;
import com.jalvenex.tqdd.activity.WebViewActivity;
import com.jalvenex.tqdd.util.Utils;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewFragment extends BaseFragment {

    /**
     * Pending file chooser callback from onShowFileChooser, which takes an array of Uris. It must
     * be answered exactly once, with a result or with null, and then cleared, so that a later
     * chooser request is not left waiting.
     */
    public ValueCallback<Uri[]> uploadMessage;
    private WebView webview;
    private View errorView;
    /**
     * Set by the error callbacks and cleared before every load. While true, it stops
     * onProgressChanged from showing the web view again over the error view.
     */
    private boolean hasError = false;
    /**
     * Page to load. It is either set through setUrl before the view is created, or filled in
     * lazily by loadUrl from the "webActivityUrl" intent extra.
     */
    private String url;
    private String title;
    private TextView titleTv;
    private Toolbar toolbar;
    /**
     * callbackId of the last bridge call that was not a refresh-disable call. onActivityResult
     * echoes it back so the page can match the picked images to its request.
     */
    private String callBackId;

    private View.OnClickListener onClickListener;
    private PopupWindow shareBoard;

    /**
     * The four share fields are filled by dealShareBoard from the page's query parameters.
     * actionShare reads them later, including when a board button is tapped after the popup has
     * opened.
     */
    private String shareText;
    private String shareTitle;
    private String shareIcon;
    private String shareJumpUrl;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Request codes for the storage permission dialog. onRequestPermissionsResult maps each code
     * back to the action that was waiting on the grant: QQ share, QZONE share or the image picker.
     */
    private static final int PERMISSION_EXTERNAL_STORAGE_QQ = 999;
    private static final int PERMISSION_EXTERNAL_STORAGE_QZONE = 998;
    private static final int PERMISSION_EXTERNAL_STORAGE_IMAGE = 996;
    private static final int PERMISSION_EXTERNAL_CAMERA = 995;

    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static final int REQUEST_CAMERA = 101;
    public static final int REQUEST_ALBUM = 100;
    /**
     * A navigation whose URL contains this fragment is treated as a completed top-up: a toast is
     * shown and the activity is closed.
     */
    private static final String CHARGE_SUCCESS = "mobile/callback.action?transNumber=";


    /**
     * Single-Uri chooser callback used by the openFileChooser hooks. onActivityResult answers it
     * on the pre-Lollipop branch.
     */
    private ValueCallback<Uri> mUploadMessage;

    /**
     * Output location given to the camera app. onActivityResult reads it back, because the capture
     * result is written to this Uri rather than returned in the intent.
     */
    private Uri cameraUri; // 拍照的uri

    private static final int REQUEST_CODE_MATISSE = 102;
    /**
     * Maximum image count for the picker. It is kept in a field so a storage permission grant can
     * reopen the picker with the same limit.
     */
    private int imageNum;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_webview, null);
        initView(rootView);

        // Posted so that the refresh spinner and the first load start after the layout has been
        // attached. The cache is cleared only on this first load; pull refreshes reuse it.
        swipeRefreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefreshLayout.setRefreshing(true);
                                        hasError = false;
                                        webview.clearCache(true);
                                        loadUrl();
                                    }
                                }
        );
        //swipeRefreshLayout 和 webview触摸问题
        swipeRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            // Pull-to-refresh triggers only when the page is scrolled to its very top. Otherwise a
            // downward drag scrolls the web page instead of refreshing.
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, @Nullable View child) {
                return webview.getScrollY() > 0;
            }
        });

        return rootView;
    }

    private void initView(View rootView) {
        webview = rootView.findViewById(R.id.webview);
        errorView = rootView.findViewById(R.id.webview_error);

        WebSettings webSettings = webview.getSettings();
        // JavaScript must stay enabled: the injected bridge script, the share callbacks and the
        // image callback all run through javascript: URLs.
        webSettings.setJavaScriptEnabled(true);
        //缩放
        webSettings.setSupportZoom(false);
        //5.0以上https页面不加载http内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // 允许web页面调试
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webSettings.setAllowContentAccess(true);
        webSettings.setAppCacheEnabled(true);
        //“协助”WebView中布局：页面列宽自适应
        webSettings.setLoadWithOverviewMode(true);
        //双击自适应
        webSettings.setUseWideViewPort(true);
        //支持属性和对象值储存
        webSettings.setDomStorageEnabled(true);
        //支持地址定位
        webSettings.setGeolocationEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowFileAccess(true);
        // LOAD_NO_CACHE makes every load go to the network, even though app cache and DOM storage
        // are enabled.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDatabaseEnabled(true);

        webview.setWebViewClient(new MyWebViewClient());
        webview.setWebChromeClient(new MyWebChromeClient());

        swipeRefreshLayout = rootView.findViewById(R.id.webview_swipe_refresh);

        // A pull clears the error flag first, so a successful reload can hide the error view
        // again.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                hasError = false;
                loadUrl();
            }
        });

        // One listener serves all four buttons on the share board. After any tap the board is
        // dismissed, even when a permission dialog was opened instead of sharing.
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    //微信
                    case R.id.share1:
                        actionShare(SHARE_MEDIA.WEIXIN);
                        break;
                    //微信朋友圈
                    case R.id.share2:
                        actionShare(SHARE_MEDIA.WEIXIN_CIRCLE);
                        break;
                    //QQ
                    case R.id.share3:

                        // From Android M onward, QQ and QZONE need storage write permission before
                        // sharing. When it is missing, the share is postponed until
                        // onRequestPermissionsResult sees the grant under the matching request
                        // code.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int checkStoragePermission = ContextCompat.
                                    checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (checkStoragePermission != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(getActivity(), PERMISSIONS_STORAGE, PERMISSION_EXTERNAL_STORAGE_QQ);
                            } else {
                                actionShare(SHARE_MEDIA.QQ);
                            }
                        } else {
                            actionShare(SHARE_MEDIA.QQ);
                        }

                        break;
                    //QQ空间
                    case R.id.share4:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int checkStoragePermission = ContextCompat.
                                    checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (checkStoragePermission != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(getActivity(), PERMISSIONS_STORAGE, PERMISSION_EXTERNAL_STORAGE_QZONE);
                            } else {
                                actionShare(SHARE_MEDIA.QZONE);
                            }
                        } else {
                            actionShare(SHARE_MEDIA.QZONE);

                        }

                        break;
                }
                if (shareBoard != null) {
                    shareBoard.dismiss();
                }
            }
        };
    }

    /**
     * Builds a share from the fields set by dealShareBoard and hands it to the share library. With
     * no icon URL, the launcher icon is used as the image.
     */
    private void actionShare(SHARE_MEDIA shareMedia) {
        UMImage umImage;
        if (TextUtils.isEmpty(shareIcon)) {
            umImage = new UMImage(getActivity(), R.drawable.ic_launcher);
        } else {
            umImage = new UMImage(getActivity(), shareIcon);
        }

        umImage.setDescription(shareText);

        new ShareAction(getActivity()).setPlatform(shareMedia).withTitle(shareTitle).
                withText(shareText).withTargetUrl(shareJumpUrl).withMedia(umImage).setCallback(new UMShareListener() {
            @Override
            public void onResult(final SHARE_MEDIA share_media) {
                toast("分享成功");
                final String s;
                if (share_media == SHARE_MEDIA.QQ) {
                    s = "qq";
                } else if (share_media == SHARE_MEDIA.QZONE) {
                    s = "qzone";
                } else if (share_media == SHARE_MEDIA.WEIXIN) {
                    s = "weixin";
                } else if (share_media == SHARE_MEDIA.WEIXIN_CIRCLE) {
                    s = "moment";
                } else {
                    s = "";
                }

                // The JavaScript call is posted to the web view's thread before loadUrl runs,
                // because the share listener can fire outside the UI flow.
                webview.post(new Runnable() {
                    @Override
                    public void run() {
                        webview.loadUrl("javascript:window.onShareSuccess('" + s + "')");
                    }
                });
            }

            @Override
            public void onError(final SHARE_MEDIA share_media, Throwable throwable) {
                toast("分享失败");
                final String s;
                if (share_media == SHARE_MEDIA.QQ) {
                    s = "qq";
                } else if (share_media == SHARE_MEDIA.QZONE) {
                    s = "qzone";
                } else if (share_media == SHARE_MEDIA.WEIXIN) {
                    s = "weixin";
                } else if (share_media == SHARE_MEDIA.WEIXIN_CIRCLE) {
                    s = "moment";
                } else {
                    s = "";
                }
                webview.post(new Runnable() {
                    @Override
                    public void run() {
                        webview.loadUrl("javascript:window.onShareError('" + s + "')");
                    }
                });
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {
                toast("分享取消");
            }
        }).share();
    }

    /**
     * The camera code is handled on its own. Every other code shares the storage check, where only
     * the first grant result decides. Any denial answers pending upload callbacks with null so the
     * page's file input is released.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == PERMISSION_EXTERNAL_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getImageFromCamera();
            } else {
                resetUploadMsg();
                toast("很遗憾您把相机权限禁用了");
            }
        }else {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                    case PERMISSION_EXTERNAL_STORAGE_QQ:
                        actionShare(SHARE_MEDIA.QQ);
                        break;
                    case PERMISSION_EXTERNAL_STORAGE_QZONE:
                        actionShare(SHARE_MEDIA.QZONE);
                        break;
                    case PERMISSION_EXTERNAL_STORAGE_IMAGE:
                        gotoMatisseActivity(imageNum);
                        break;
                }
            } else {
                resetUploadMsg();
                toast("很遗憾您把SD卡读写权限禁用了");
            }

        }


    }

    /**
     * Opens the image picker with at most imageNum selectable images. Its result comes back to
     * onActivityResult under REQUEST_CODE_MATISSE, where it is turned into base64 strings for the
     * bridge.
     */
    private void gotoMatisseActivity(int imageNum) {
        Matisse.from(getActivity())
                .choose(MimeType.ofImage())
                .countable(true)
                .maxSelectable(imageNum)
                .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .forResult(REQUEST_CODE_MATISSE);

    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Redirect tracking shared by shouldOverrideUrlLoading and onPageFinished. It keeps the
     * refresh spinner running until the final page of a redirect chain has finished loading.
     */
    boolean loadingFinished = true;
    boolean redirect = false;

    /**
     * The URL comes from the field or the "webActivityUrl" extra. Without either, inline HTML from
     * "webViewHtmlContent" is shown instead, and the spinner is stopped at once because there may
     * be no page load to stop it. An intent title always overrides the page title.
     */
    private void loadUrl() {
        if (TextUtils.isEmpty(url)) {
            url = getActivity().getIntent().getStringExtra("webActivityUrl");
        }

        if (!TextUtils.isEmpty(url)) {
            webview.loadUrl(url);
        } else {
            String htmlContent = getActivity().getIntent().getStringExtra("webViewHtmlContent");
            if (!TextUtils.isEmpty(htmlContent)) {
                webview.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
            }
            swipeRefreshLayout.setRefreshing(false);
        }

        title = getActivity().getIntent().getStringExtra("webActivityTitle");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }

    }

    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            if (title.startsWith("http://") || title.startsWith("https://")) {
                if (!TextUtils.isEmpty(title)) {
                    return;
                }
                title = "淘券多多";
            }
        }

        this.title = title;
        if (titleTv != null) {
            titleTv.setText(title);
        }
        if (toolbar != null) {
            toolbar.setTitle(this.title);
        }
    }


    /**
     * Reads the jsBridge.js asset into a string with a 1 KB buffer, using the platform default
     * charset, and runs it in the page as a javascript: URL. It is skipped when the activity is
     * gone or finishing, and a read failure is only logged.
     */
    private void insertJsBridge() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            InputStream inStream = null;
            ByteArrayOutputStream outStream = null;
            try {
                inStream = getActivity().getAssets().open("jsBridge.js");
                byte[] buffer = new byte[1024];
                int len;
                outStream = new ByteArrayOutputStream();
                while ((len = inStream.read(buffer)) > 0) {
                    outStream.write(buffer, 0, len);
                }
                String jsStr = outStream.toString();
                inStream.close();
                outStream.close();

                webview.loadUrl("javascript:" + jsStr);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (inStream != null) {
                        inStream.close();
                    }
                    if (outStream != null) {
                        outStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * The title view and toolbar are optional. setTitle checks each for null, so they can be
     * attached at any time.
     */
    public void setTitleTv(TextView titleTv) {
        this.titleTv = titleTv;
    }

    public void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    private class MyWebChromeClient extends WebChromeClient {

        //webview 对 title做了过滤，所以传入的参数 title 有可能是域名
        @Override
        public void onReceivedTitle(WebView view, String title) {
            // A URL containing the register_rt page gets a fixed title. Otherwise the page title
            // is used only when the intent did not supply "webActivityTitle".
            if (getActivity() != null && !getActivity().isFinishing()) {

                if (url != null && url.contains("app-api/register_rt.html?mobile")) {
                    setTitle("设置交易密码");
                } else {
                    //加入判断条件，如果activity里已经有设置好的 title 就不刷新
                    if (!getActivity().getIntent().hasExtra("webActivityTitle")) {
                        setTitle(title);
                    }
                }
            }

        }

        /**
         * Every console message is checked for a bridge call first. The default handling still
         * runs afterwards, so bridge messages also reach the log.
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            processJsBridge(consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The web view is shown and the error view hidden once progress passes 90, but only if
            // no main-page error has been recorded for this load.
            if (newProgress > 90 && !hasError) {
                webview.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
            }
        }


        /**
         * These openFileChooser hooks only store the single-Uri callback that the pre-Lollipop
         * branch of onActivityResult answers.
         */
        protected void openFileChooser(ValueCallback<Uri> valueCallback) {
            mUploadMessage = valueCallback;
        }

        protected void openFileChooser(ValueCallback valueCallback, String acceptType) {
            mUploadMessage = valueCallback;
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            mUploadMessage = valueCallback;

        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // A request that is still pending is answered with null before being replaced, so the
            // page never keeps a callback that will not be answered. Returning true tells the web
            // view that the fragment handles the chooser.
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }
            uploadMessage = filePathCallback;
            // A plain file input opens the gallery. A capture input opens the camera, after the
            // CAMERA permission has been requested if it is missing.
            if (!fileChooserParams.isCaptureEnabled()) {
                getImageFromAlbum();
            } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA},
                        PERMISSION_EXTERNAL_CAMERA);
            } else {
                getImageFromCamera();
            }
            return true;
        }


    }

    /**
     * Answers both kinds of pending chooser callback with null and clears them. It is used
     * whenever a pick is refused or abandoned.
     */
    private void resetUploadMsg() {
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(null);
            mUploadMessage = null;
        }
    }

    private void getImageFromAlbum() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");

        startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_ALBUM);
    }

    private void getImageFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator + "browser-photos");
        cameraDataDir.mkdirs();

        String mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator
                + System.currentTimeMillis() + ".jpg";

        cameraUri = Uri.fromFile(new File(mCameraFilePath));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cameraUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider",
                    new File(mCameraFilePath));
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // App scheme: an http "url" parameter opens in a new titled web activity; otherwise an
            // http "page" parameter does the same; page=home opens WebViewActivity; anything else
            // is consumed with no action.
            if (url.startsWith("dolphinwit://platformapi/")) {
                Uri uri = Uri.parse(url);
                String jumpUrl = uri.getQueryParameter("url");
                if (!TextUtils.isEmpty(jumpUrl) && jumpUrl.startsWith("http")) {
                    Intent intent = new Intent(getActivity(), TitledWebViewActivity.class);
                    intent.putExtra("webActivityUrl", jumpUrl);
                    getActivity().startActivity(intent);
                } else {
                    String page = uri.getQueryParameter("page");
                    if (!TextUtils.isEmpty(page) && page.startsWith("http")) {
                        Intent intent = new Intent(getActivity(), TitledWebViewActivity.class);
                        intent.putExtra("webActivityUrl", page);
                        getActivity().startActivity(intent);
                    } else if ("home".equals(page)) {
                        Intent intent = new Intent(getActivity(), WebViewActivity.class);
                        startActivity(intent);
                    }
                }
                return true;
            } else if (url.startsWith("alipay")) {
                //js 调用支付宝
                try {
                    // Component and selector are cleared and the intent is made browsable, so the
                    // parsed URI can only resolve like a link. If nothing can handle it, a toast
                    // reports that the payment app is missing. A malformed URI falls through and
                    // is loaded in this web view.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        intent.setSelector(null);
                    }

                    List<ResolveInfo> resolves = getActivity().getPackageManager().queryIntentActivities(intent, 0);
                    if (resolves.size() > 0) {
                        startActivity(intent);
                        return true;
                    } else {
                        toast("您尚未安装支付宝");
                        return true;
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

            } else if (url.contains("closeCurrentPage")) {
                dealClose(url);
                return true;
            } else if (url.contains("#requestOpenInNewTabByH5")) {
                Intent intent = new Intent(getActivity(), TitledWebViewActivity.class);
                intent.putExtra("webActivityUrl", url.replace("#requestOpenInNewTabByH5", ""));
                getActivity().startActivity(intent);
                return true;
            } else if (url.contains("requireShareBoardByH5")) {
                // The marker is removed before parsing, so the rest of the URL only has to carry
                // the share query parameters.
                dealShareBoard(url.replace("requireShareBoardByH5", ""));
                return true;
            } else if (url.startsWith("weixin://wap/pay")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            } else if (url.contains(CHARGE_SUCCESS)) {
                toast("充值成功");
                getActivity().finish();
                return true;
            } else if (url.startsWith("cmbnetpay://")) {//招商银行支付
                return true;
            } else {
                // Other non-http schemes are passed to the system as links. A failure to start an
                // activity, for example when no app handles the scheme, is only logged, and the
                // URL is still consumed.
                if (!url.startsWith("http")) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        i.addCategory(Intent.CATEGORY_BROWSABLE);
                        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            }
            // http(s) URLs are loaded here by hand. A new navigation before the previous one
            // finished marks a redirect. For example, A starts, A redirects to B (redirect becomes
            // true), A's finish clears redirect but leaves the spinner, and B's finish stops it.
            if (!loadingFinished) {
                redirect = true;
            }
            loadingFinished = false;
            webview.loadUrl(url);
            return true;

        }


        /**
         * Every resource request, not only page navigations, is checked for closeCurrentPage, so
         * even a subresource URL with that marker closes the activity.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Uri uri = request.getUrl();
                if (uri != null) {
                    String url = uri.toString();
                    dealClose(url);
                }
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dealClose(url);
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load, so such pages never display.
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // From Android M onward, only failures of the main frame over http(s) switch to the
            // error view. Subresource failures and custom-scheme frames are ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (request.isForMainFrame() && request.getUrl().toString().startsWith("http")) {
                    hasError = true;
                    onError();
                }
            } else {
                hasError = true;
                onError();
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // An HTTP error status counts only when the failing request is exactly the fragment's
            // own url. Errors on redirected pages or subresources leave the page visible.
            if (url != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (url.equals(request.getUrl().toString())) {
                    hasError = true;
                    onError();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The legacy callback also reacts only when the failing URL equals the fragment's url.
            if (failingUrl.equals(url)) {
                hasError = true;
                onError();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadingFinished = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // The bridge script is injected after every finished page, since each new page loses
            // the previous injection. The spinner stops only when no redirect is pending;
            // otherwise this finish just clears the redirect flag.
            if (getActivity() != null && !getActivity().isFinishing()) {
                super.onPageFinished(view, url);
                insertJsBridge();
                if (!redirect) {
                    loadingFinished = true;
                }
                if (loadingFinished && !redirect) {
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    redirect = false;
                }
            }
        }
    }


    /**
     * Finishes the hosting activity when the URL contains closeCurrentPage. It is called both from
     * navigation and from resource interception, so the finishing check stops a second finish
     * call.
     */
    private void dealClose(String url) {
        if (!TextUtils.isEmpty(url)) {

            if (url.contains("closeCurrentPage")) {
                if (!getActivity().isFinishing()) {
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * Query parameters title, jumpurl, text and icon fill the share fields. type=weixin, moment,
     * qq or qzone shares to that platform directly; any other or missing type opens the share
     * board. For example, "?type=qq&title=Hi" shares to QQ with the title Hi.
     */
    private void dealShareBoard(String url) {
        Uri uri = Uri.parse(url);

        this.shareTitle = uri.getQueryParameter("title");
        this.shareJumpUrl = uri.getQueryParameter("jumpurl");
        this.shareText = uri.getQueryParameter("text");
        this.shareIcon = uri.getQueryParameter("icon");

        String type = uri.getQueryParameter("type");
        if ("weixin".equals(type)) {
            actionShare(SHARE_MEDIA.WEIXIN);
        } else if ("moment".equals(type)) {
            actionShare(SHARE_MEDIA.WEIXIN_CIRCLE);
        } else if ("qq".equals(type)) {
            actionShare(SHARE_MEDIA.QQ);
        } else if ("qzone".equals(type)) {
            actionShare(SHARE_MEDIA.QZONE);
        } else {
            showShareBoard();
        }
    }

    /**
     * The popup is built once and reused. The window is dimmed to 0.3 alpha while the board is
     * shown, and the dismiss listener restores full opacity however the board is closed.
     */
    private void showShareBoard() {
        if (shareBoard == null) {
            View boardView = LayoutInflater.from(getActivity()).inflate(R.layout.share_board, null);
            shareBoard = new PopupWindow(boardView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            shareBoard.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            shareBoard.setAnimationStyle(R.style.popup_anim_style);
            shareBoard.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                    lp.alpha = 1.0f;
                    getActivity().getWindow().setAttributes(lp);
                }
            });

            boardView.findViewById(R.id.share1).setOnClickListener(onClickListener);
            boardView.findViewById(R.id.share2).setOnClickListener(onClickListener);
            boardView.findViewById(R.id.share3).setOnClickListener(onClickListener);
            boardView.findViewById(R.id.share4).setOnClickListener(onClickListener);
        }


        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = 0.3f;
        getActivity().getWindow().setAttributes(lp);
        shareBoard.showAtLocation(webview, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Stops the spinner and swaps the web view for the error view. INVISIBLE keeps the web view's
     * layout space while it is hidden.
     */
    private void onError() {
        swipeRefreshLayout.setRefreshing(false);
        errorView.setVisibility(View.VISIBLE);
        webview.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A bridge message is "jsBridgeCall", one separator character, then JSON.
     * requestDisablePullRefresh turns pull-to-refresh off, and nothing in this class turns it back
     * on. For getBase64Image, maxFiles 8 with mulit true gives a limit of 8, and mulit false
     * forces 1. Unparseable JSON is only logged.
     */
    private void processJsBridge(String message) {
        String jsBridgeCall = "jsBridgeCall";
        if (!TextUtils.isEmpty(message) && message.startsWith(jsBridgeCall)) {
            String jsonStr = message.substring(jsBridgeCall.length() + 1);
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                String action = jsonObject.optString("action");
                if ("requestDisablePullRefresh".equals(action)) {
                    swipeRefreshLayout.setEnabled(false);
                } else {
                    // The callbackId is stored before the storage check, so a picker that is
                    // opened later, after a permission grant, still answers the right request.
                    callBackId = jsonObject.optString("callbackId");
                    JSONObject dataObj=jsonObject.optJSONObject("data");

                    if ("getBase64Image".equals(action)) {//"{"action":"getBase64Image","callbackId":"1","data":{"mulit":true,"maxFiles":8}}"
                        boolean multi=dataObj.optBoolean("mulit");
                        imageNum =dataObj.optInt("maxFiles");
                        if(!multi){
                            imageNum =1;
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int checkStoragePermission = ContextCompat.
                                    checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (checkStoragePermission != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(getActivity(), PERMISSIONS_STORAGE, PERMISSION_EXTERNAL_STORAGE_IMAGE);
                            } else {
                                gotoMatisseActivity(imageNum);
                            }
                        } else {
                            gotoMatisseActivity(imageNum);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Each picked image is converted by Utils.convertBase64Image and sent in order as
        // {callbackId, data:{errMsg:"", files:[...]}} to window.JsBridge.callback. If building the
        // JSON fails partway, the partial object is still sent.
        if(requestCode==REQUEST_CODE_MATISSE&&resultCode==Activity.RESULT_OK&&intent!=null){
            List<Uri> mSelected=Matisse.obtainResult(intent);
            JSONObject  jsonObject=new JSONObject();
            try {
                jsonObject.put("callbackId",callBackId);
                JSONObject dataObj=new JSONObject();
                dataObj.put("errMsg","");
                JSONArray  jsonArray=new JSONArray();
                for(int i=0,len=mSelected.size();i<len;i++){
                    Uri  uri=mSelected.get(i);
                    String base64Image=Utils.convertBase64Image(uri);
                    jsonArray.put(i,base64Image);
                }
                dataObj.put("files",jsonArray);
                jsonObject.put("data",dataObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            webview.loadUrl(String.format("javascript:window.JsBridge.callback(%s)" ,jsonObject.toString()));
        }else if(requestCode == REQUEST_ALBUM|| requestCode == REQUEST_CAMERA){

            // On Lollipop and later the array callback is answered. The gallery result is used
            // whenever data is present, whatever the result code, and a missing intent releases
            // the callback with null.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                if(requestCode == REQUEST_ALBUM) {
                    if (uploadMessage != null && intent != null) {
                        Uri mGalleryUri = intent.getData();
                        // use content provider
                        String mGalleryFilePath = mGalleryUri.getPath();
                        if (mGalleryFilePath.contains("/external/images/media/")) {
                            mGalleryFilePath = "file://"+getRealPathFromUri(getActivity(), mGalleryUri);
                            mGalleryUri = Uri.parse(mGalleryFilePath);
                        }
                        uploadMessage.onReceiveValue(new Uri[]{mGalleryUri,});
                        uploadMessage = null;
                    } else {
                        resetUploadMsg();
                    }
                } else if (requestCode == REQUEST_CAMERA){
                    if(uploadMessage == null){
                        resetUploadMsg();
                    } else {

                        // The camera writes to cameraUri, so that Uri is returned regardless of
                        // the result intent. It is cleared afterwards so a later capture cannot
                        // reuse it.
                        if(cameraUri != null) {
                            uploadMessage.onReceiveValue(new Uri[]{cameraUri,});
                            cameraUri = null;
                        }
                        uploadMessage = null; }
                }
            } else {
                if (requestCode == REQUEST_ALBUM) {
                    if(mUploadMessage == null){
                        resetUploadMsg();
                    } else {
                        // On the legacy path, a cancelled or empty gallery result is passed on as
                        // null.
                        Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                        mUploadMessage.onReceiveValue(result);
                        mUploadMessage = null;
                    }
                } else if (requestCode == REQUEST_CAMERA) {
                    if (mUploadMessage == null) {
                        resetUploadMsg();
                    } else {
                        Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();

                        // Camera apps given EXTRA_OUTPUT may return no data. In that case the
                        // prepared cameraUri is returned instead.
                        if(result == null) {
                            mUploadMessage.onReceiveValue(cameraUri);
                        } else {
                            mUploadMessage.onReceiveValue(result);
                        }
                        mUploadMessage = null;
                    }
                } else {
                    resetUploadMsg();
                    Toast.makeText(getActivity(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
                }
            }


        }else{
            // All other request codes are forwarded to the share library so it can complete its
            // platform login and share flows.
            UMShareAPI.get(getActivity()).onActivityResult(requestCode, resultCode, intent);
        }


    }

    /**
     * Queries the single MediaStore DATA column for the Uri and returns the first row's value. The
     * cursor is closed in the finally block even when the lookup throws.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}

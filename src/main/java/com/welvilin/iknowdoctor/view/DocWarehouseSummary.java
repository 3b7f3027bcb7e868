/*
 * Shows a document's detail page in a WebView and drives a download button through three states
 * (not downloaded, downloading, downloaded), kept as the button's tag. onBuild reads the Intent
 * extras, checks the download folder for an existing PDF and then loads the page. A tap in the
 * not-downloaded state posts id and type to get a download URL and starts DownLoadUtil with the
 * handler. The handler turns progress messages into percent text, and its final message into the
 * downloaded state or back to the download state. fileName is shared by the download target, the
 * completion message and the read action.
 */
package com.welvilin.iknowdoctor.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.callback.OnTitleButtonClickCallBack;
import com.welvilin.iknowdoctor.manager.ObserverManager;
import com.welvilin.iknowdoctor.manager.TitleManager;
import com.welvilin.iknowdoctor.util.CryptUtil;
import com.welvilin.iknowdoctor.util.DownLoadUtil;
import com.welvilin.iknowdoctor.util.FileUtil;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.view.login.LoginActivity;
import com.welvilin.iknowdoctor.widget.DrawableLeftCenterTextView;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.gui_doc_warehouse_summary)
public class DocWarehouseSummary extends BaseActivity implements OnTitleButtonClickCallBack {

	/**
	 * Body parameters id and type, built once in getIntentData and reused for every download-URL
	 * request.
	 */
	private RequestParams params;
	
	@ViewInject(R.id.btn_download)
	private DrawableLeftCenterTextView mDownLoadButton;
	@ViewInject(R.id.webview)
	private WebView mWebView;
	
	private WebSettings setting;
	@ViewInject(R.id.progressBar)
	private ProgressBar bar;
	
	/**
	 * Downloads are written to this directory; initData checks the same directory under the
	 * id-based name, and clicking read uses fileDirPath + fileName.
	 */
	private String fileDirPath = Contants.STORAGE_ROOT_DIR + "YZKJDownload/doc/";
	/**
	 * Timestamp-based default name, kept only until an existing file or the server response
	 * supplies another.
	 */
	private String fileName = String.valueOf(System.currentTimeMillis()) + ".pdf";
	/**
	 * Total size reported by the download; it stays -1 until the first progress message, and
	 * setDownloadText divides by it.
	 */
	private int total = -1;
	private int processTotal = 0;
	
	/**
	 * The handler treats 1 as a progress update and 0 as the end of the download, with the saved
	 * File in obj when one was saved.
	 */
	public final static int DOWNLOAD_FAILED = 0;
	public final static int DOWNLOAD_SUCCESS = 1;
	
	/**
	 * These three values are stored as the download button's tag; onClick and onLeftButtonClick
	 * read the tag back to decide what a tap means.
	 */
	public final static int UNDOWNLOAD = 101;
	public final static int DOWNLOADING = 102;
	public final static int DOWNLOADED = 103;
	
	private String doc_id = "";
	private String doc_type = "";
	private String download_url = "";
	private String doc_title = "";
	
	/**
	 * titile 布局发生改变  回调的方法
	 */
	@Override
	public void onTitleLayoutChange() {
		// A bundle of layout index and title text switches the title bar to this screen's style;
		// registering this activity as the callback routes the title's left and right buttons to
		// onLeftButtonClick and onRightButtonClick.
		Bundle bundle = new Bundle();
		bundle.putInt("key", Contants.TitleLayoutStyle.DOC_WAREHOUSE_TITLE_LAYOUT_INDEX);
		bundle.putString("value", getString(R.string.str_doc_warehouse));
		
		TitleManager.getInstance().init(this);
		TitleManager.getInstance().setOnTitleButtonClickCallBack(this);
		ObserverManager.getInstance().updateUI(bundle);
	}
	
	/**
     * Build 方法
     */
	@Override
	protected void onBuild(Bundle savedInstanceState) {
		// Order matters: initData needs doc_id from the extras, and the settings must be applied
		// before initWebView loads the page.
		getIntentData();
		initData();
		setWebViewSetting();
		initWebView();
	}
	
	/**
	 * getIntentData(获得传递过来的信息)
	 */
	private void getIntentData() {
		// The launching Intent must carry extras; without them getExtras returns null and the
		// reads below throw. The path extra is only an initial value, because onRequestDownloadUrl
		// overwrites download_url before each download.
		Bundle bundle = getIntent().getExtras();
		doc_id = bundle.getString("id");
		doc_type = bundle.getString("type");
		doc_title = bundle.getString("title");
		download_url = bundle.getString("path");
		
		params = new RequestParams();
		params.addBodyParameter("id", doc_id);
		params.addBodyParameter("type", doc_type);
	}
	
	/**
	 * 初始化一些数据
	 */
	private void initData() {
		// A file named after the document id (as a download saves it) counts as already downloaded,
		// so the button opens it instead of fetching it again.
		File file = FileUtil.isExitByFileName(Contants.STORAGE_ROOT_DIR + "YZKJDownload/doc/", doc_id + ".pdf");
		setDownloadBtnStatus(file != null ? DOWNLOADED : UNDOWNLOAD);
		fileName = file != null ? file.getName() : fileName;
	}
	
	/**
	 * 设置进度条和进度条上显示的文字
	 * @param bundle
	 */
	private void setProgress(Bundle bundle) {
		// Both values arrive as strings, and parseInt throws NumberFormatException if either is
		// not a number. The bar's maximum is reset only when the reported total changes; for
		// example, the first message with total 2048 replaces the initial -1.
		processTotal = Integer.parseInt(bundle.getString("current"));
		if(total != Integer.parseInt(bundle.getString("total"))) {
			total = Integer.parseInt(bundle.getString("total"));
			bar.setMax(total);
		}
		Log.d("Download", "文件总大小:" + total);
		Log.d("Download", "下载进度:" + processTotal);
		bar.setProgress(processTotal);
	}
	
	/**
	 * 发送请求,在请求回调成功中  获得下载的网址,就去下载文件
	 */
	private void onRequestDownloadUrl() {
		// Only code "1" starts a download; any other code shows the server message, and "-99" also
		// sends the user back to login. A failed request does nothing, and malformed JSON is only
		// printed.
		HttpUtil.sendPost(this, "http://service.example/wanfang/search/downloadFile", params, new HttpUtil.onComplete() {
			/**
			 * 得到请求的回调
			 */
			@Override
			public void onResult(boolean isSuccess, Object result) {
				try {
					if(isSuccess) {
						JSONObject JSON = new JSONObject(result.toString());
						if(JSON.getString("code").equals("1")) {
							// The "data" field is passed through CryptUtil before use.
							download_url = CryptUtil.crypt(JSON.getString("data"));
							// Only the last path segment of the returned id is kept, e.g.
							// "docs/123" becomes "123.pdf" once the extension is added.
							String docName = new File(JSON.getString("id")).getName();
							fileName = TextUtils.isEmpty(docName) ? fileName : docName;
							fileName += ".pdf";
							// The tag is set to downloading before the download begins, so onClick
							// ignores further taps and the back button knows to cancel.
							setDownloadBtnStatus(DOWNLOADING);
							
							DownLoadUtil.onDownLoad(DocWarehouseSummary.this, handler, download_url, fileDirPath + fileName);
						} else {
							ToastUtil.showShort(DocWarehouseSummary.this, JSON.getString("message"));
						}
						/**
						 * 判断是否要重新登录
						 */
						if(JSON.getString("code").equals("-99")) {
							reLogin();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * reLogin(重新登录)
	 */
	private void reLogin() {
		// All open activities are closed first, then the login screen is started, and this one
		// finishes too.
		MyApplication.finishAllActivity();
		startActivity(new Intent(DocWarehouseSummary.this, LoginActivity.class));
        finish();
	}
	
	private void getDownloadTimes(int flag) {
		// Asks how many downloads remain. flag is 1 after a file was saved and 0 otherwise, and a
		// toast appears only for a code "1" reply whose data holds a number.
		HttpUtil.sendGet(this, false, "http://service.example/wanfang/search/getDownloadTimes" + getParams(flag), new HttpUtil.onComplete() {
			
			@Override
			public void onResult(boolean isSuccess, Object result) {
				if(isSuccess) {
					try {
						JSONObject JSON = new JSONObject(result.toString());
						if(JSON.getString("code").equals("1")) {
							JSONObject data = (JSONObject) JSON.get("data");
							ToastUtil.show(DocWarehouseSummary.this, "您还有 " + data.getString("number") + "下载机会!");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	private String getParams(int flag) {
		StringBuilder sb = new StringBuilder();
        // Example: flag 1, id 42, type X gives "?flag=1&id=42&type=X".
        sb.append("?").append("flag").append("=").append(flag).append("&").append("id").append("=").append(doc_id).append("&")
          .append("type").append("=").append(doc_type);
		return sb.toString();
	}
	
	/**
	 * initWebView(初始化webView)
	 */
	private void initWebView() {
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// newProgress runs from 0 to 100 and is scaled to the Activity progress range of 0
				// to 10000.
				setProgress(newProgress * 100);
			}
		});
		// The page is requested by doc_id with a fixed type parameter.
		mWebView.loadUrl("http://service.example/wanfang/search/detailInfo?id=" + doc_id + "&type=WF_QK");
	}
	
	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link loads in this same WebView; returning true keeps the system from handing
			// it to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("url", url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Cancelling refuses pages whose certificate check fails, so such a load stops without
			// content.
			handler.cancel();
		}
	}
	
	private void setWebViewSetting() {
		setting = mWebView.getSettings();
		// Scripts run on the detail page, the cache is bypassed so each load fetches fresh
		// content, and zoom with a wide viewport lets the page be scaled.
		setting.setJavaScriptEnabled(true); 
		setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		setting.setSupportZoom(true); 
		setting.setUseWideViewPort(true);
	}
	
	/**
	 * setDownloadBtnStatus(设置下载按钮的状态)
	 */
	private void setDownloadBtnStatus(int type) {
		// Each state sets the icon, background, text and the tag that onClick reads; any other
		// value changes nothing.
		switch (type) {
		case UNDOWNLOAD:
			setDrawableLeft(R.drawable.icon_download);
			mDownLoadButton.setBackgroundResource(R.drawable.btn_download_normal);
			mDownLoadButton.setText(getString(R.string.str_download_text));
			mDownLoadButton.setTag(UNDOWNLOAD);
			break;
		case DOWNLOADING:
			setDrawableLeft(R.drawable.icon_download);
			// The text starts at 0 percent, and the background is cleared while progress is shown.
			setDownloadText(0);
			mDownLoadButton.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			mDownLoadButton.setTag(DOWNLOADING);
			break;
		case DOWNLOADED:
			setDrawableLeft(R.drawable.icon_read);
			mDownLoadButton.setBackgroundResource(R.drawable.btn_download_success);
			mDownLoadButton.setText(getString(R.string.str_read_doc));
			mDownLoadButton.setTag(DOWNLOADED);
			break;

		default:
			break;
		}
	}
	
	/**
	 * setDownloadText(设置下载的进度)
	 * @param downloadProgress
	 */
	private void setDownloadText(int downloadProgress) {
		// Example: with total 2000 and 500 received, the text shows 25. While total is still -1, a
		// value of 0 also gives 0, and a value equal to total always gives exactly 100.
		int percent = downloadProgress == total ? 100 : (int) (downloadProgress*1.0/total*100);
		String text = String.format(getString(R.string.str_downloading_text), percent);
		mDownLoadButton.setText(text);
	}
	
	/**
	 * setDrawableLeft(设置drawable 的图片)
	 * @param drawableRes
	 */
	private void setDrawableLeft(int drawableRes) {
		Drawable mDoclDrawable = getResources().getDrawable(drawableRes);
		// The icon goes at the start edge, with 10 px between it and the text.
		mDownLoadButton.setCompoundDrawablesRelativeWithIntrinsicBounds(mDoclDrawable, null, null, null);
		mDownLoadButton.setCompoundDrawablePadding(10);
	}
	
	/**
	 * 点击事件 
	 * @param v
	 */
	@OnClick(R.id.btn_download)
	public void onClick(View v) {
		// The tag always holds one of the state constants; DOWNLOADING has no case, so taps during
		// a download do nothing.
		switch (Integer.parseInt(v.getTag().toString())) {
		case UNDOWNLOAD:
			// Each download (also a retry after a failed one) asks for its URL first.
			onRequestDownloadUrl();
			break;
		case DOWNLOADED:
			// The file is passed to the viewer as a file URI; when no app handles it, the
			// exception is caught and a toast is shown.
			readPDF(fileDirPath + fileName);
			break;
		}
	}
	
	
	/**
	 * 用PDF打开文档
	 * @param docPath
	 */
	private void readPDF(String docPath) {
		Log.d("doc=", "docPath:" + docPath);
		try {
			Intent mIntent = new Intent(Intent.ACTION_VIEW);
			mIntent.setDataAndType(Uri.fromFile(new File(docPath)), "application/pdf");
			startActivity(mIntent);
		} catch (Exception e) {
			ToastUtil.showShort(this, "无法打开相应程序");
		}
	}
	
	/**
	 * Created without a Looper argument on the thread that builds the activity, so messages run on
	 * the UI thread and may touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_SUCCESS:
				// Updates the bar first, so the percent text below uses the processTotal and total
				// just parsed.
				Bundle data = msg.getData();
				setProgress(data);
				setDownloadText(processTotal);
				break;
			case DOWNLOAD_FAILED:
				// A non-null obj is the saved File, and its name becomes fileName so a later read
				// opens it. Null leaves the button in the download state for a retry. Either way
				// the remaining download count is requested.
				Object object = msg.obj;
				fileName = object != null ? ((File)object).getName() : fileName;
				setDownloadBtnStatus(object != null ? DOWNLOADED : UNDOWNLOAD);
				getDownloadTimes(object != null ? DOWNLOAD_SUCCESS : DOWNLOAD_FAILED);
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * 左边按钮点击  回调的方法 
	 */
	@Override
	public void onLeftButtonClick(View view) {
		// The download is cancelled only while one is running; the screen finishes in every case.
		if(Integer.parseInt(mDownLoadButton.getTag().toString()) == DOWNLOADING) {
			DownLoadUtil.cancle();
			ToastUtil.showShort(this, getString(R.string.str_cancle_download_doc));
		}
		finish();
	}
	
	/**
	 * 右边按钮点击回调的方法 
	 */
	@Override
	public void onRightButtonClick(View view) {

	}
}

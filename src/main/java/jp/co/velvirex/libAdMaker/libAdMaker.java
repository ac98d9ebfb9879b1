/*
 * Shows an ad banner in a WebView inside this frame, with an overlaid bottom-right close button
 * that appears only when the ad expands. Construction builds the views and stores app and device
 * details as cookies. Callers set the URL and then call start(), which checks the URL, appends the
 * device id, enables JavaScript and cookie syncing, and loads the page through startView(). The
 * WebViewClient installed there sends clicks to the external browser, adds a signature cookie,
 * enlarges the view on an expand marker and reports results to the listener. pauseFlag and
 * expandFlag are shared between these methods and the callbacks.
 */
package jp.co.velvirex.libAdMaker;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.Date;

public class libAdMaker extends FrameLayout {
	private Context ct;  //コンテキスト
	
	//クッキーに渡す引数保存用
	private String packageNameCookieString;
	/**
	 * Each cookie string has the form "name=value; domain=...". They are built once in
	 * prepareCookie and set with CookieManager.
	 */
	private String didCookieString;
	private String versionCookieString;
	private String osVersionCookieString;
	private String deviceModelCookieString;
	
	private String packageName;
	/**
	 * Holds ANDROID_ID, or "nofound" when the system returns null. start() appends it to the URL,
	 * and it is hashed into the sgt cookie.
	 */
	private String deviceId;
	private String osVersion;
	private String deviceModel;
	
	private String url;  //HTMLタグURL
	/**
	 * stop() sets this flag, and start() and closeExpand() clear it. While it is true,
	 * onLoadResource halts every resource load.
	 */
	private boolean pauseFlag;  //一時停止フラグ
	
	private WebView webView;  //HTML表示用WebView
	private WebSettings webSettings;
	private LinearLayout layout;
	private ImageButton button;
	
	
	private AdMakerListener listener;  //リスナー
	/**
	 * startView() resets this flag to false. The first resource URL containing "exp=2" sets it, so
	 * each load expands at most once.
	 */
	private boolean expandFlag;  //拡張ボタン判定フラグ
	public String siteId;
	public String zoneId;
	
	private static final String SDKVERSION = "1.2";
	private static final String DOMAIN = "ad-maker.info";
	
	/**
	 * コンストラクタ
	 * @param context
	 */
	public libAdMaker(Context context) {
		super(context);
		ct = context;
		prepareAdMaker();
	}

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 */
	public libAdMaker(Context context, AttributeSet attrs) {
		super(context, attrs);
		ct = context;
		prepareAdMaker();
	}

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public libAdMaker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ct = context;
		prepareAdMaker();
	}
	
	/**
	 * 事前準備系
	 */
	private void prepareAdMaker() {
		setBackgroundColor(Color.TRANSPARENT);
		pauseFlag = false;		//一時停止は無効に
		Resources r = ct.getResources();
		
		//ウインドウ表示
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		webView = new WebView(ct);
		
		//WebViewの背景を透明にする
		webView.setBackgroundColor(Color.TRANSPARENT);
		
		layout = new LinearLayout(ct);
		button = new ImageButton(ct);
		
		button.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
		layout.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		// The 50dp height becomes pixels through the density; at density 2.0 that is 100 px. This
		// matches the WebView height, so the close button sits at the banner's bottom-right.
		layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,(int)(50 * r.getDisplayMetrics().density)));
		layout.addView(button);
		
		// The WebView is added before the button layout, so the FrameLayout draws the button
		// layout on top of it.
		this.addView(webView);
		webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,(int)(50 * r.getDisplayMetrics().density)));
		this.addView(layout);
		// The button stays hidden until setCloseButton() shows it for an expanded ad.
		button.setVisibility(GONE);
		
		//閉じるボタンのリスナー
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeExpand();
				startView();
			}
		});
		
		//クッキーの準備をする
		prepareCookie(ct);
	}
	
	/**
	 * クッキーの準備メソッド
	 * @param context　コンテキスト
	 */
	private void prepareCookie(Context context) {
		//クッキーにアプリ情報を登録
		CookieSyncManager.createInstance(context);
		
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();

		osVersion = android.os.Build.VERSION.RELEASE;

		// ANDROID_ID can be null, so the code falls back to a fixed placeholder id.
		String androidid = android.provider.Settings.Secure.getString(ct.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		if(androidid == null){
			deviceId = "nofound";
		}else{
			deviceId = androidid;
		}

		deviceModel = "Android " + android.os.Build.MODEL;
		packageName = ct.getPackageName();
		
		packageNameCookieString = "admaker_appname=" + packageName + "; domain=" + DOMAIN;
		didCookieString = "admaker_did=" + deviceId + "; domain=" + DOMAIN;
		versionCookieString = "admaker_version=" + SDKVERSION + "; domain=" + DOMAIN;
		osVersionCookieString = "admaker_osVersion=" + osVersion  + "; domain=" + DOMAIN;
		deviceModelCookieString = "admaker_deviceModel=" + deviceModel + "; domain=" + DOMAIN;

		// All five cookies are stored for the ad domain, so the WebView sends them with requests
		// to that host.
		CookieManager.getInstance().setCookie(DOMAIN, packageNameCookieString);
		CookieManager.getInstance().setCookie(DOMAIN, didCookieString);
		CookieManager.getInstance().setCookie(DOMAIN, versionCookieString);
		CookieManager.getInstance().setCookie(DOMAIN, osVersionCookieString);
		CookieManager.getInstance().setCookie(DOMAIN, deviceModelCookieString);
	}
	
	/**
	 * リスナー登録メソッド
	 * @param _listener
	 */
	public void setAdMakerListener(AdMakerListener _listener) {
		listener = _listener;
	}
	
	/**
	 * URLゲットメソッド
	 * @return
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * URLセットメソッド
	 * @param url
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * 接続確認メソッド
	 * @return
	 */
	private boolean isNetworkConnected() {
		//ネットワーク接続確認
		ConnectivityManager cm;
		
		// Besides returning the status, this check makes the whole view visible when online. When
		// offline it hides the view and tells the listener.
		cm = (ConnectivityManager)ct.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if ( ni != null && ni.isConnected() ) {
			this.setVisibility( VISIBLE );
			return true;
		} else {
			if( listener != null ) listener.onFailedToReceiveAdMaker( "internet connection not available" );
			this.setVisibility( GONE );
			return false;
		}
	}
	
	/**
	 * 描画メソッド
	 */
	public void startView() {
		expandFlag=false;
		// When offline it returns without loading anything; the check has already hidden the view
		// and notified the listener.
		if(!isNetworkConnected()) return;
		
		webView.loadUrl(url);  //URLをロードする
		
		//WebViewClientのオーバーライド
		webView.setWebViewClient(new WebViewClient() {
			// Returning true keeps the WebView from navigating itself. The link opens in an
			// external browser, and any launch failure is only printed.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					//ロード処理を停止する
					view.stopLoading();

					//ブラウザを起動する
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					it.addCategory(Intent.CATEGORY_BROWSABLE);
					ct.startActivity(it);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				return true;
			}
			
			public void onLoadResource(WebView view, String url) {
				//一時停止している時は以降の処理はしない
				if(pauseFlag) {
					view.stopLoading();
					return;
				}
				
				//ネットワーク接続確認
				if(!isNetworkConnected()) return;
				
				// A value of 0 means the URL starts with the same image prefix that start()
				// requires; containing it elsewhere is not enough.
				int range = url.indexOf("http://images.ad-maker.info/apps");
				//AD-MAKER表示画像が読み込まれた場合、Cookieにsgtをセットする
				if(range == 0) {
					long timestamp = new Date().getTime();
					
					String sha1String = null;
					
					try {
						// The format joins device id, millisecond timestamp and key with no
						// separators. For example, id "x1" and timestamp 5 give "x15" followed by
						// the key.
						sha1String = Sha1.hex( String.format( "%s%s%s", deviceId, timestamp, "YOUR_SGT_KEY" ) );
					} catch( Exception e ) {
						// If hashing throws, the sgt cookie is still set, with an empty value.
						sha1String = "";
					}

					String sgtModelCookieString = "admaker_sgt=" + sha1String + "; domain=" + DOMAIN;

					CookieManager.getInstance().setCookie(DOMAIN, sgtModelCookieString);
				}
				
				int expand = url.indexOf("expand.html");	//"expand.html"を検索する
				int exp = url.indexOf("exp=2");	//"exp=2"を検索する
				
				//"exp=2"がURLに含まれていて、expandFlagが準備されていなければ（ボタンが表示されていなければ）
				if(exp != -1 && !expandFlag) {
					expandFlag=true;		//expandFlagをtrueにして、ボタン表示準備状態にする
					
					//WebviewのURLをセット
					webView.loadUrl(url);
					
					//ボタンセットメソッドを実行する
					setCloseButton();
				}
				
				//"expand.html"が含まれていなかったら
				if(expand == -1) {
					//いくつのレイアウトでも対応できるように"www/delivery/ck.php?oaparams"があるかを検索
					int i = url.indexOf("www/delivery/ck.php?oaparams");
					
					//そのURLが表示されていたら、且つindexof は35未満だったら（バナーの場合）
					if (i != -1 && i < 35) {
						try {
							//ロード中のURLを停止する
						    view.stopLoading();
						    
						    //ブラウザを起動する
						    Uri uri = Uri.parse(url);
						    Intent it = new Intent(Intent.ACTION_VIEW, uri); 
						    it.addCategory(Intent.CATEGORY_BROWSABLE);
						    ct.startActivity(it); 
						} catch(Exception ex) {
						    ex.printStackTrace();
						}
					}
				}
			}
			
			public void onPageFinished(WebView view, String url) {
				// A title containing "404" anywhere, for example "404 Not Found", counts as a
				// failure. A null title counts as success.
				String title = view.getTitle();
				int index = -1;
				if(title != null) {
					index = title.indexOf("404");
				}
				
				if(index != -1) {
					//404
					viewGone();  //viewを非表示にする
					if(listener != null) listener.onFailedToReceiveAdMaker(title);
				} else {
					//受信
					if(listener != null)listener.onReceiveAdMaker();
					
					//Cookieデータの同期をとる
					CookieSyncManager.getInstance().sync();
				}
			}
			
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				//受信エラー
				viewGone();  //viewを非表示にする
				if(listener != null)listener.onFailedToReceiveAdMaker(description);
			}
		});
	}
	
	/**
	 * ボタンクローズメソッド
	 */
	public void closeExpand() {
		Resources r = ct.getResources();
		button.setVisibility(GONE);
		
		// Returns both views to the 50dp banner height used at construction.
		layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,(int)(50 * r.getDisplayMetrics().density)));
		webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,(int)(50 * r.getDisplayMetrics().density)));
		
		// Clears the pause so the reload in startView() is not halted by onLoadResource.
		pauseFlag=false;
		startView();
	}
	
	/**
	 * ボタンセットメソッド
	 */
	public void setCloseButton() {
		Resources r = ct.getResources();
		
        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		// The layout is 20dp taller than the WebView, so its bottom-right button sits in the strip
		// below the ad. At density 1.5 this gives 405 px against 375 px.
		layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,(int)(270 * r.getDisplayMetrics().density)));
		webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,(int)(250 * r.getDisplayMetrics().density)));
		
		button.setVisibility(VISIBLE);
	}
	
	/**
	 * スタートメソッド
	 */
	public void start() {
		//URLが指定の形式でない場合は動作しないようにする
		if(!url.startsWith("http://images.ad-maker.info/apps")) {
			if(listener != null) {
				listener.onFailedToReceiveAdMaker("url error");
			}
			return;
		}
		
		//URLにデバイスIDを付加する
		if(!url.endsWith("?did=" + deviceId)) url += "?did=" + deviceId;
		
		//詳細設定のためのwebSettings
		webSettings = webView.getSettings();
		
		//JavaScriptを有効にする
		webSettings.setJavaScriptEnabled(true);
		
		//キャッシュをクリアする
		webView.clearCache(true);
		
		//Cookieデータの同期開始
		CookieSyncManager.getInstance().startSync();
		
		//AD-MAKER表示開始
		pauseFlag = false;
		// This also resets expandFlag, and it goes through the network check before loading.
		startView();
	}
	
	/**
	 * viewを非表示にさせるためのメソッド
	 */
	private void viewGone() {
		//バナーを非表示にする
		this.setVisibility( GONE );
	}
	
	/**
	 * 終了メソッド
	 */
	public void destroy() {
		// After this call the view cannot be used, because the other methods dereference webView,
		// layout or button, which are now null.
		CookieSyncManager.getInstance().stopSync();
		
		webView.destroy();
		webView = null;
		layout = null;
		button = null;
	}

	/**
	 * 一時停止用メソッド
	 */
	public void stop() {
		// The current load is not stopped here; onLoadResource sees the flag and halts the next
		// resource.
		pauseFlag=true;
		CookieSyncManager.getInstance().stopSync();
	}
}

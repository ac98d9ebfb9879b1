/*
 * Robolectric tests drive the libAdMaker view inside a real Activity whose ANDROID_ID is set, with
 * a listener that records each callback as a string in events. Most tests call start, then pull
 * the WebViewClient from the WebView's shadow and invoke its callbacks by hand to simulate page
 * finishes, errors, resource loads and link clicks. Outcomes are read from listener events, view
 * visibility, dp-scaled layout heights, the cookie store and the next started activity.
 */
package jp.co.velvirex.libAdMaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class libAdMakerTest {
	private static final String URL = "http://images.ad-maker.info/apps/test/banner.html";
	private static final String IMAGE = "http://images.ad-maker.info/apps/test/img.png";

	private Activity activity;
	private libAdMaker ad;
	/**
	 * Callbacks are recorded as received or failed:<error>, so a test can compare the whole
	 * sequence through toString.
	 */
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Set before the view is built, because the tests expect the device id cookie to be
		// written at construction.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "dev123");
		ad = new libAdMaker(activity);
		ad.setAdMakerListener(new AdMakerListener() {
			public void onReceiveAdMaker() { events.add("received"); }
			public void onFailedToReceiveAdMaker(String error) { events.add("failed:" + error); }
		});
		activity.setContentView(ad);
	}

	/**
	 * Child 0 is the ad WebView and child 1 the row whose first child is the close button.
	 */
	private WebView webView() { return (WebView) ad.getChildAt(0); }
	private LinearLayout row() { return (LinearLayout) ad.getChildAt(1); }
	/**
	 * Converts dp to pixels with truncation; at density 1.5, dp(50) gives 75 and dp(270) gives
	 * 405.
	 */
	private int dp(int n) { return (int) (n * activity.getResources().getDisplayMetrics().density); }
	private String cookies() { return CookieManager.getInstance().getCookie("ad-maker.info"); }

	/**
	 * Returns the client from the WebView's shadow so its callbacks can be fired without any
	 * network traffic.
	 */
	private WebViewClient startAd() {
		ad.setUrl(URL);
		ad.start();
		return shadowOf(webView()).getWebViewClient();
	}

	/**
	 * Returns null when no activity was started; otherwise the intent must be a VIEW intent with
	 * the BROWSABLE category.
	 */
	private Intent nextBrowser() {
		Intent it = shadowOf(activity).getNextStartedActivity();
		if(it != null) {
			assertEquals(Intent.ACTION_VIEW, it.getAction());
			assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE));
		}
		return it;
	}

	@Test
	public void placesHiddenCloseButtonAndAppCookies() {
		assertEquals(dp(50), webView().getLayoutParams().height);
		assertEquals(dp(50), row().getLayoutParams().height);
		// Before any expand, the close button starts hidden.
		assertEquals(View.GONE, row().getChildAt(0).getVisibility());
		String c = cookies();
		assertTrue(c, c.contains("admaker_appname=" + activity.getPackageName()));
		// The device id cookie takes its value from the ANDROID_ID set in setUp.
		assertTrue(c, c.contains("admaker_did=dev123"));
		assertTrue(c, c.contains("admaker_version=1.2"));
		assertTrue(c, c.contains("admaker_osVersion=" + android.os.Build.VERSION.RELEASE));
		assertTrue(c, c.contains("admaker_deviceModel=Android " + android.os.Build.MODEL));
	}

	@Test
	public void deviceWithoutAndroidIdIsNofound() {
		// With no ANDROID_ID, the freshly built view is expected to write nofound as the device
		// id.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		new libAdMaker(activity);
		assertTrue(cookies().contains("admaker_did=nofound"));
	}

	@Test
	public void startLoadsUrlWithDeviceId() {
		startAd();
		// start appends ?did= and the device id, and that exact URL is what the WebView loads.
		assertEquals(URL + "?did=dev123", ad.getUrl());
		assertEquals(ad.getUrl(), shadowOf(webView()).getLastLoadedUrl());
		assertTrue(webView().getSettings().getJavaScriptEnabled());
		assertTrue(shadowOf(webView()).wasClearCacheCalled());
		// Loading alone fires no callback; success is reported only when the page finishes.
		assertTrue(events.isEmpty());
	}

	@Test
	public void startRefusesWrongUrlAndMissingNetwork() {
		// A URL off the expected ad host fails with url error before anything is loaded.
		ad.setUrl("http://example.com/apps");
		ad.start();
		assertEquals("[failed:url error]", events.toString());
		assertNull(shadowOf(webView()).getLastLoadedUrl());

		events.clear();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network simulates being offline; this failure also hides the view.
		shadowOf(cm).setActiveNetworkInfo(null);
		startAd();
		assertEquals("[failed:internet connection not available]", events.toString());
		assertEquals(View.GONE, ad.getVisibility());
		assertNull(shadowOf(webView()).getLastLoadedUrl());
	}

	@Test
	public void reportsPageResultAndErrors() {
		WebViewClient client = startAd();
		// A finished page reports received and shows the view; a later error reports its
		// description and hides the view again.
		client.onPageFinished(webView(), ad.getUrl());
		assertEquals("[received]", events.toString());
		assertEquals(View.VISIBLE, ad.getVisibility());

		client.onReceivedError(webView(), -2, "host lookup", ad.getUrl());
		assertEquals("[received, failed:host lookup]", events.toString());
		assertEquals(View.GONE, ad.getVisibility());
	}

	@Test
	public void pageTitleWith404Fails() {
		// Robolectric の getTitle() はロードした URL を返す
		ad.setUrl("http://images.ad-maker.info/apps/404");
		ad.start();
		shadowOf(webView()).getWebViewClient().onPageFinished(webView(), ad.getUrl());
		// The 404 in that title makes the page count as failed, with the title itself as the error
		// text.
		assertEquals("[failed:" + ad.getUrl() + "]", events.toString());
		assertEquals(View.GONE, ad.getVisibility());
	}

	@Test
	public void signsAdImageLoads() throws Exception {
		WebViewClient client = startAd();
		// A resource off the ad host sets no signature cookie.
		client.onLoadResource(webView(), "http://example.com/img.png");
		assertFalse(cookies().contains("admaker_sgt"));

		// The signature is SHA-1 over device id, millisecond time and key, so every millisecond
		// spanned by the call is tried; a call spanning 2 ms yields three candidates.
		long before = System.currentTimeMillis();
		client.onLoadResource(webView(), IMAGE);
		long after = System.currentTimeMillis();
		String c = cookies();
		boolean found = false;
		for(long t = before; t <= after; t++) {
			found |= c.contains("admaker_sgt=" + Sha1.hex("dev123" + t + "YOUR_SGT_KEY"));
		}
		assertTrue(c, found);
	}

	@Test
	public void linksOpenTheBrowser() {
		WebViewClient client = startAd();
		// Returning true means the WebView does not navigate; the link goes to a browser instead.
		assertTrue(client.shouldOverrideUrlLoading(webView(), "http://example.com/landing"));
		assertEquals("http://example.com/landing", nextBrowser().getDataString());

		String click = "http://ad-maker.info/www/delivery/ck.php?oaparams=2";
		// A click-tracking resource load also opens the browser, with the click URL as the intent
		// data.
		client.onLoadResource(webView(), click);
		assertEquals(click, nextBrowser().getDataString());
	}

	@Test
	public void clickUrlsPastIndex35OrInExpandPageStay() {
		WebViewClient client = startAd();
		// Per the test name, a click path past index 35 and a click URL naming expand.html both
		// stay in the WebView.
		client.onLoadResource(webView(), "http://images.ad-maker.info/apps/x/www/delivery/ck.php?oaparams=2");
		client.onLoadResource(webView(), "http://ad-maker.info/www/delivery/ck.php?oaparams=2&u=expand.html");
		assertNull(nextBrowser());
	}

	@Test
	public void expandsOnceAndCloses() {
		WebViewClient client = startAd();
		String expand = "http://images.ad-maker.info/apps/test/expand.html?exp=2";
		// An exp=2 resource loads the expand page, grows the WebView to 250 dp and the row to 270
		// dp, and shows the close button.
		client.onLoadResource(webView(), expand);
		assertEquals(expand, shadowOf(webView()).getLastLoadedUrl());
		assertEquals(dp(250), webView().getLayoutParams().height);
		assertEquals(dp(270), row().getLayoutParams().height);
		View close = row().getChildAt(0);
		assertEquals(View.VISIBLE, close.getVisibility());

		// 2回目の exp=2 は再ロードしない
		client.onLoadResource(webView(), expand + "&again");
		assertEquals(expand, shadowOf(webView()).getLastLoadedUrl());

		// Closing hides the button, restores both heights to 50 dp and reloads the ad URL with its
		// device id.
		close.performClick();
		assertEquals(View.GONE, close.getVisibility());
		assertEquals(dp(50), webView().getLayoutParams().height);
		assertEquals(dp(50), row().getLayoutParams().height);
		assertEquals(ad.getUrl(), shadowOf(webView()).getLastLoadedUrl());
	}

	@Test
	public void stopPausesAndDestroyReleases() {
		WebViewClient client = startAd();
		// After stop, ad image loads no longer set the signature cookie.
		ad.stop();
		client.onLoadResource(webView(), IMAGE);
		assertFalse(cookies().contains("admaker_sgt"));

		// Restarting reloads the same device-id URL, and signing resumes.
		ad.start();
		assertEquals(URL + "?did=dev123", shadowOf(webView()).getLastLoadedUrl());
		shadowOf(webView()).getWebViewClient().onLoadResource(webView(), IMAGE);
		assertTrue(cookies().contains("admaker_sgt"));

		// The WebView is kept in a local before destroy, so the destroyed-call check reads that
		// same instance.
		WebView w = webView();
		ad.destroy();
		assertTrue(shadowOf(w).wasDestroyCalled());
	}
}

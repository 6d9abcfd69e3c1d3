package gmin.app.lib.modcsappcommon;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

/**
 * Shows the HTML file given under "fp" (a file path or a URI) in a WebView. A report written
 * while the viewer is open is loaded again through requestReload; isLoading tells when the page
 * has finished.
 */
public class ActHtmlViewerCL extends Activity {

	private static volatile boolean loading = false;
	private static ActHtmlViewerCL current = null;
	private WebView webView;

	public static void requestReload() {
		final ActHtmlViewerCL viewer = current;
		if (viewer == null) return;
		loading = true;
		viewer.runOnUiThread(() -> viewer.webView.reload());
	}

	public static boolean isLoading() {
		return loading;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				loading = false;
			}
		});
		setContentView(webView);
		current = this;
		load(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		load(intent);
	}

	@Override
	protected void onDestroy() {
		if (current == this) {
			current = null;
			loading = false;
		}
		super.onDestroy();
	}

	private void load(Intent intent) {
		String fp = intent == null ? null : intent.getStringExtra("fp");
		if (fp == null) return;
		if (!fp.contains("://")) fp = Uri.fromFile(new File(fp)).toString();
		loading = true;
		webView.loadUrl(fp);
	}
}

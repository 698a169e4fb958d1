package pe.alvavex.ommm.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pe.alvavex.activities.BaseActivity;
import pe.alvavex.ommm.R;

/**
 * Shows the page named by the "url" extra inside the app, following its links in the same view.
 */
public class WebViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_content);

		WebView webview = (WebView) findViewById(R.id.webview_content);
		// Without a WebViewClient, tapped links would leave for an outside browser; with it they
		// load in this same view.
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(getIntent().getStringExtra("url"));
	}
}

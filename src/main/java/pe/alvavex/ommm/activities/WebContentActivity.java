/*
 * Shows a fixed terms page in a WebView beneath a single-mode header titled with the about_us
 * string, and a custom WebViewClient routes tapped links back into the same WebView.
 */
package pe.alvavex.ommm.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;

import pe.alvavex.activities.BaseActivity;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.widgets.HeaderWidget;

import roboguice.inject.InjectView;

public class WebContentActivity extends BaseActivity {
	WebView webview;
	Button btnBack;
	@InjectView(R.id.header)
	private HeaderWidget headerWidget;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_content);

		headerWidget.initialize(this, "single_mode", true, new ArrayList<String>(Arrays.asList(getResources()
				.getString(R.string.about_us))), null, null, 0, false, false);
		webview = (WebView) findViewById(R.id.webview_content);
		webview.setWebViewClient(new MyWebViewClient());
		openURL();
	}

	private void openURL() {
		webview.loadUrl("http://taxi-app.example/terminos");
		webview.requestFocus();
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps every tapped link inside this WebView
			// instead of handing it to another app.
			view.loadUrl(url);
			return true;
		}
	}

}

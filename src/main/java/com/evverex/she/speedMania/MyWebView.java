/*
 * Shows tutorial.html from the app's files directory in a WebView on a white layout. Back finishes
 * the screen with result code 52364 for the caller.
 */
package com.evverex.she.speedMania;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.File;

public class MyWebView extends BaseActivity {
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The feature request must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setBackgroundColor(Color.WHITE);
		setContentView(linearLayout);
		
		File dir = this.getFilesDir();
		
		WebView webView = new WebView(this);
		webView.loadUrl("file://"+dir+"/tutorial.html");
		
		linearLayout.addView(webView);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Other keys are reported as not handled and are not passed to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			setResult(52364); finish();
			return true;
		}else return false;
	}
}

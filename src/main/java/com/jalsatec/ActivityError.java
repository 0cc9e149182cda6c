/*
 * Shows an error screen and, on every start, copies the launching intent's "showError" extra into
 * the error text view, keeping the layout's text when the extra is absent.
 */
package com.jalsatec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class ActivityError extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_error);
	}

	@Override
	protected void onStart() {
		super.onStart();

		Intent i = getIntent();
		String text;
		text = i.getStringExtra("showError");
		if(text != null){
			((TextView) findViewById(R.id.error_text_view)).setText(text);
		}

	}

}

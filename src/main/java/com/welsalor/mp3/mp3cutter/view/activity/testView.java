/*
 * Shows the test_activity layout and looks up its progress bar; it extends AppCompatActivity
 * directly, so none of the banner logic from the ad base class applies here.
 */
package com.welsalor.mp3.mp3cutter.view.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;

import mp3cutter.mergeaudio.R;

public class testView extends AppCompatActivity {
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_activity);
		ProgressBar progressBar = findViewById(R.id.progressBardsa);
	}
}

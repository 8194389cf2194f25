/*
 * Callback that showInterstitial runs once the caller may go on; AdsManager passes 0 for both
 * values.
 */
package com.welsalor.mp3.mp3cutter.view.ads;

public interface AdCompletionListener {
	void onAdFinished(Object result, int code);
}

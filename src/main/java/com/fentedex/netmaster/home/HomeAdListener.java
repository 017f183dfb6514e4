/*
 * Passes the home screen ad's load result to the fragment's scroll view: a load reports true and a
 * failure false to loadADEnds, both with 2. The other callbacks do nothing.
 */
package com.fentedex.netmaster.home;

import com.google.android.gms.ads.AdListener;

final class HomeAdListener extends AdListener {
    final HomeFragment fragment;

    HomeAdListener(HomeFragment fragment){
        this.fragment = fragment;
    }

	@Override
	public void onAdClosed() {
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		fragment.scrollView.loadADEnds(false, 2);
	}

	@Override
	public void onAdLeftApplication() {
	}

	@Override
	public void onAdOpened() {
	}

	@Override
	public void onAdLoaded() {
		fragment.scrollView.loadADEnds(true, 2);
	}
}

/*
 * Popup hook that decides whether the product promotion may appear and opens the promotion
 * screens. isAllowed starts a ContentFetchRunnable thread and blocks on fetchLatch until it has
 * written productName and shouldShow. It then vetoes products that are installed or already shown
 * three times. The view count is only read here; ProductLoadTask increments it.
 */
package com.evvevia.android_ex.promotion;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.cyrodor.android.screen.BaseScreen;
import com.cyrodor.android.screen.popup.Popup;
import com.evvevia.android_ex.ui.ExDialogWorker;

import java.util.concurrent.CountDownLatch;

public class PromotionWorker extends Popup {
	//======================================================================
	CountDownLatch fetchLatch;
	/**
	 * Written by the fetch thread and read after the latch opens; shouldShow keeps its last value
	 * when the fetch gets a non-200 status.
	 */
	boolean shouldShow = false;
	String productName = "";

	//======================================================================
	public PromotionWorker(BaseScreen screen) {
		super(screen);
	}

	//======================================================================
	@Override
	public boolean isAllowed(String url) {
		// A new single-count latch is made per call, because a latch cannot be reset once it
		// reaches zero.
		fetchLatch = new CountDownLatch(1);
		Thread contentFetchThread = new Thread(new ContentFetchRunnable(this, url));
		contentFetchThread.start();
		try {
			// Blocks the calling thread until the fetch finishes or times out. If interrupted, the
			// method goes on with whatever the fields hold.
			fetchLatch.await();
		}
		catch (InterruptedException ex) {
			ex.printStackTrace();
		}

		// If this product is already installed, it should not appear.
		if (shouldShow) {
			try {
				// getApplicationInfo returns only when the package exists, so reaching the next
				// line means the product is installed and is hidden.
				screen.getActivity().getPackageManager().getApplicationInfo("com.evvevia.android." + productName, 0);
				shouldShow = false;
			}
			catch (PackageManager.NameNotFoundException ex) {
				shouldShow = true;
			}
		}

		// Limit the number of times in which the saved product could be shown to 3.
		if (shouldShow) {
			if (ExDialogWorker.getSavedPackageName(screen.getActivity()).equals(productName)) {
				int count = ExDialogWorker.getPrefInt(screen.getActivity(), productName);
				// A saved product with count 2 is still shown; with count 3 it is hidden.
				if (count < 3) {
					shouldShow = true;
				}
				else {
					shouldShow = false;
				}
			}
			else {
				shouldShow = true;
			}
		}

		return shouldShow;
	}

	@Override
	public void onOpen() {
		// Sets the static flag that makes ProductLoadTask show the product regardless of its
		// checks.
		NewProductInfoMode.alwaysOpen = true;
	}

	@Override
	public void onMessage(String url) {
		onCancel();
		// onMessage closes this popup first, then opens NewProductInfoMode with the url; onClose
		// opens ProductListMode without calling onCancel.
		Intent intent = new Intent(screen.getActivity(), NewProductInfoMode.class);
		intent.putExtra("mode", 3);
		intent.putExtra("product_url", url);
		screen.getActivity().startActivityForResult(intent, 0);
	}

	@Override
	public void onClose(String url) {
		Intent intent = new Intent(screen.getActivity(), ProductListMode.class);
		intent.putExtra("mode", 2);
		intent.putExtra("product_url", url);
		screen.getActivity().startActivityForResult(intent, 0);
	}
}

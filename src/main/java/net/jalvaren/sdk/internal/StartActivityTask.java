package net.jalvaren.sdk.internal;

import android.content.Intent;

/**
 * Activity起動タスク
 */
final class StartActivityTask implements Runnable {

	/**
	 * ブラウザ起動用のインテント。
	 */
	private final Intent intent;

	/**
	 * 呼び出し元のスレッド
	 */
	private TrackerThread owner;

	/**
	 * コンストラクタ。
	 * 
	 * @param owner
	 *            呼び出し元のスレッド。
	 * @param intent
	 *            ブラウザ起動用のインテント。
	 */
	StartActivityTask(TrackerThread owner, Intent intent) {
		this.owner = owner;
		this.intent = intent;
	}

	/* (非 Javadoc)
	 * 
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Uses the owner thread's context at run time, on the handler's looper thread.
		owner.context.startActivity(this.intent);
	}
}

/*
 * Checked wrapper that carries a JSON, I/O or HTTP failure as its cause.
 */
package net.jalvaren.sdk.internal;

/**
 * ログ出力に関する処理で例外を受けた場合、再スローする例外ラッパークラス
 * 
 * 
 */
public final class LogException extends Exception {

	/**
	 * 例外を受けた場合のコンストラクタ
	 * 
	 * @param throwable
	 */
	public LogException(Throwable throwable) {
		super(throwable);
	}
}

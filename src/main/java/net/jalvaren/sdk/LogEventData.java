package net.jalvaren.sdk;

import java.io.Serializable;
import java.util.Map;

/**
 *
 * ログ送信対象のイベントオブジェクトをシリアライズ可能にするクラス
 *
 * 
 */
public class LogEventData implements Serializable {
	/**
	 * イベント名
	 */
	private String event;
	/**
	 * 追加パラメータ
	 */
	protected Map params;
	/**
	 * エラーID
	 */
	private String errId;
	/**
	 * エラーメッセージ
	 */
	private String message;
	/**
	 * 例外
	 */
	protected Throwable throwable;

	/**
	 * イベント(logEvent、logEventsコマンド)
	 *
	 * @param event
	 * @param params may be null
	 */
	public LogEventData(String event, Map params) {
		this.event = event;
		this.params = params;
	}

	/**
	 * エラー(logErrorコマンド)
	 *
	 * @param errId
	 * @param message
	 * @param throwable
	 */
	public LogEventData(String errId, String message, Throwable throwable) {
		this.errId = errId;
		this.message = message;
		this.throwable = throwable;
	}

	/**
	 * 
	 * イベント名を返します。
	 *
	 * 
	 * @return the string
	 */
	final String getEvent() {
		return event;
	}

	/**
	 * 
	 * パラメータを返します。
	 *
	 * 
	 * @return the map
	 */
	final Map getParams() {
		// May be null. The logEvents command passes it on, and SessionLogger then omits the "info"
		// field.
		return params;
	}

	/**
	 * 
	 * エラーIDを返します。
	 *
	 * 
	 * @return the err id
	 */
	final String getErrId() {
		return errId;
	}

	/**
	 * 
	 * メッセージを返します。
	 *
	 * 
	 * @return the msg
	 */
	final String getMessage() {
		return message;
	}

	/**
	 * 
	 * 例外を返します。
	 *
	 * 
	 * @return the throwable
	 */
	final Throwable getThrowable() {
		// Read only by the logError command, which calls toString on it, so it must be set for
		// that command.
		return throwable;
	}
}

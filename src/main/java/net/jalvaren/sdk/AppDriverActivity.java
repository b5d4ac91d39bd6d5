/*
 * Looks up a promotion activity class by its fixed name through the application context's class
 * loader, initializing it on load.
 */
package net.jalvaren.sdk;

import android.content.Context;

import net.jalvaren.sdk.internal.AppDriverUtils;

/**
 * ファクトリーインターフェイスクラス
 */
public class AppDriverActivity {
	/**
	 * 
	 * プロモーション用アクティビティのクラスを取得します。
	 *
	 * 
	 * @param context
	 * @return プロモーション用アクティビティのクラス、見つからない場合はnull
	 **/
	public static Class getPromotionClass(Context context){
		context = context.getApplicationContext();
		Class promotionClass = null;
		try {
			promotionClass = Class.forName("net.adways.appdriver.sdk.AppDriverPromotionActivity", true, context.getClassLoader());
		} catch(ClassNotFoundException e){
			// A missing class is only logged, and the method then returns null.
			AppDriverUtils.logException("AppDriverFactory", "getPromotionClass" , e);
		}
		return promotionClass;
	}
}

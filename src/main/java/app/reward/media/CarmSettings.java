/*
 * Groups the context, page URL and the ids and keys that the reward flow needs into one object.
 * The constructor only copies its eight arguments into private fields, and no shown member reads
 * or exposes them.
 */
package app.reward.media;

import android.content.Context;

public class CarmSettings {
	private String 								url;
  private Context 							context;
	private String 								mId;
  private String 								mOwnerId;
  private String 								userId;
  private String 								platformId;
  private String 								apiKey;
	private String 								appKey;
	
	/**
	 * Stores each argument as given; nothing is checked, so null or empty values are kept
	 * unchanged.
	 */
	public CarmSettings(
						Context                                 context,
						String                               url,
						String                               mId,
						String                               mOwnerId,
						String                               userId,
						String                               platformId,
						String                               apiKey,
						String                               appKey
						){
		super();
		this.context                                      = context;
		this.url																					= url;
		this.mId                                          = mId;
		this.mOwnerId                                     = mOwnerId;
		this.userId                                       = userId;
		this.platformId                                   = platformId;
		this.apiKey                                       = apiKey;
		this.appKey                                       = appKey;
	}
}

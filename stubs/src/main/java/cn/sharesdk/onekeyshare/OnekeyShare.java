// Stand-in for ShareSDK's OnekeyShare: no share service is reached. show() hands the content to the customize
// callback and then, on the main thread, reports the share as completed to the action listener. The platform is
// the one set, or "Wechat" when none is.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

public class OnekeyShare {
	private final Platform.ShareParams params = new Platform.ShareParams();
	private String platform = "Wechat";
	private PlatformActionListener callback;
	private ShareContentCustomizeCallback customizeCallback;

	public void disableSSOWhenAuthorize() {
	}

	public void setTitle(String title) {
		params.setTitle(title);
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setImageUrl(String imageUrl) {
		params.setImageUrl(imageUrl);
	}

	public void setUrl(String url) {
		params.setUrl(url);
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback customizeCallback) {
		this.customizeCallback = customizeCallback;
	}

	public void show(Context context) {
		final Platform target = new Platform(platform);
		if (customizeCallback != null) {
			customizeCallback.onShare(target, params);
		}
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.onComplete(target, 0, new HashMap<String, Object>());
				}
			});
		}
	}
}

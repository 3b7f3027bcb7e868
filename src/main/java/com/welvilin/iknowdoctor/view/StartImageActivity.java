/*
 * Splash screen: it plays the fade-in animation on the start image and, when the animation ends,
 * calls AppCommonUtil.loginAuto to decide the next screen. finish is overridden so that leaving
 * this screen, by any path, uses the start image's in and out animations.
 */
package com.welvilin.iknowdoctor.view;

import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.util.AppCommonUtil;

/**
 * 启动图界面：启动图淡入后自动登录
 */
@ContentView(R.layout.gui_startimage)
public class StartImageActivity extends BaseActivity {
	@ViewInject(R.id.startimage)
	ImageView startimage;

	@Override
	protected void onBuild(Bundle savedInstanceState) {
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.startimage_in);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Opens the main screen, the login or the info completion, and finishes this one.
				AppCommonUtil.loginAuto(StartImageActivity.this, true);
			}
		});
		startimage.startAnimation(animation);
	}

	@Override
	public void finish() {
		super.finish();
		// This must follow super.finish, since the transition applies to the finish just
		// requested.
		overridePendingTransition(R.anim.startimage_in, R.anim.startimage_out);
	}
}

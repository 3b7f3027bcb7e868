/*
 * Decides at launch between the swipe-through guide pages and the start image screen, based on the
 * stored "appFirstIn" config value. On the first run it inflates the guide layout, injects the
 * views and registers itself as the scroll layout's page listener, which moves the selected dot.
 * The start button stores "appFirstIn" as "1" and opens login, so later launches take the other
 * branch. Analytics setup and the title manager's observer registration happen before the branch.
 */
package com.welvilin.iknowdoctor.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.manager.ObserverManager;
import com.welvilin.iknowdoctor.manager.TitleManager;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.util.StringUtil;
import com.welvilin.iknowdoctor.view.login.LoginActivity;
import com.welvilin.iknowdoctor.welcome.MyScrollLayout;
import com.welvilin.iknowdoctor.welcome.OnViewChangeListener;

import org.apache.log4j.Logger;

/**
 * 欢迎界面
**/
public class WelcomeActivity extends BaseActivity implements OnViewChangeListener {
	Logger logger = MyApplication.logger;
	SharedPreferences.Editor editor;
	Context context;
	// 页面滑动视图
	@ViewInject(R.id.ScrollLayout)
	MyScrollLayout mScrollLayout;
	@ViewInject(R.id.llayout)
	LinearLayout pointLLayout;
	// 启动按钮
	@ViewInject(R.id.btn_welcome5)
	Button btn_welcome5;
	@ViewInject(R.id.startimage)
	ImageView startimage;
	// 页面指示点
	private ImageView[] imgs;
	// 总的页数
	private int count;
	// 当前页
	private int currentItem;

	@Override
	protected void onBuild(Bundle savedInstanceState) {
		// 友盟统计初始化
		context = this;
		MobclickAgent.updateOnlineConfig(this);
		AnalyticsConfig.enableEncrypt(true);
		MobclickAgent.setDebugMode(false);
		// 注册接收通知
		ObserverManager.getInstance().addObserver(TitleManager.getInstance());
		String appIsFirstIn = ICommonUtil.getConfigInfo(context,
				"appFirstIn");
		// Empty means the start button has never been pressed.
		if (StringUtil.isEmpty(appIsFirstIn)) {
			// 引导页
			setContentView(R.layout.gui_welcome);
			ViewUtils.inject(this);// 注入view和事件
			initView();
		} else {
			// 进入启动图界面
			context.startActivity(new Intent(context,StartImageActivity.class));
			// Build.VERSION.SDK is the version as a string, so it is parsed before comparing.
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
				this.overridePendingTransition(android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
			}
			// 退出欢迎界面
			this.finish();
		}
	}

	// 初始化
	private void initView() {
		count = mScrollLayout.getChildCount();
		// The dot row must have at least as many children as there are pages. An enabled dot is
		// unselected and a disabled dot is the selected one.
		imgs = new ImageView[count];
		for (int i = 0; i < count; i++) {
			imgs[i] = (ImageView) pointLLayout.getChildAt(i);
			imgs[i].setEnabled(true);// 都设为未选中
			imgs[i].setTag(i);// 设置位置tag，方便取出与当前位置对应
		}
		currentItem = 0;
		imgs[currentItem].setEnabled(false);// 设置为选中状态
		mScrollLayout.SetOnViewChangeListener(this);
	}
	
	/**
	 * 点击开启
	 * @param view
	 */
	@OnClick(R.id.btn_welcome5)
	public void startBtnonClick(View view){
		ICommonUtil.saveConfigInfo(context, "appFirstIn","1");
		Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
		startActivity(intent);
		WelcomeActivity.this.finish();
	}

	// 当移动allpage的时候调用，目的是处理移动时Point改变
	@Override
	public void OnViewChange(int position) {
		setcurrentPoint(position);
	}

	private void setcurrentPoint(int position) {
		// Out-of-range and unchanged positions are ignored. For example, with count 5, position 4
		// hides the dot row and positions 0–3 show it.
		if (position < 0 || position > count - 1 || currentItem == position) {
			return;
		}
		if (position == count - 1) {
			pointLLayout.setVisibility(View.GONE);
		} else {
			pointLLayout.setVisibility(View.VISIBLE);
		}
		// The selection moves by swapping the enabled states of the old dot and the new dot.
		imgs[currentItem].setEnabled(true);
		imgs[position].setEnabled(false);
		currentItem = position;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause so analytics can track each visible session of this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}

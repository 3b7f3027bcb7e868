/*
 * Lets the user write a short text post, pick a theme background from a grid, and send it to the
 * server. init fills the grid from the Contants.THEME_COLOR resource ids, and grid clicks move the
 * enabled highlight and store the chosen index in prePosition. That index is used twice: in the
 * request body and in the locally built bean. A text watcher enables the send button while the
 * editor holds any text. The send click checks the trimmed length before posting. A response with
 * code 1 and a non-empty id is turned into a ScretBean.Scret, which is handed back to the calling
 * screen through setResult before the activity finishes.
 */
package com.welvilin.iknowdoctor.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.entity.HttpsResultBean;
import com.welvilin.iknowdoctor.entity.ScretBean;
import com.welvilin.iknowdoctor.fragment.SecretFragment;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.util.StringUtil;
import com.welvilin.iknowdoctor.widget.CircleImageView;
import com.welvilin.iknowdoctor_lib.adapter.CommonAdapter;
import com.welvilin.iknowdoctor_lib.adapter.CommonViewHolder;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@ContentView(R.layout.gui_publish_invitation)
public class PublishInvitationActivity extends BaseActivity {
	/**
	 * Holds the activity itself so the anonymous listeners and the HTTP callback can pass it to
	 * toast and analytics calls.
	 */
	Context context;
	@ViewInject(R.id.et_scret_content)
	private EditText mEtScretContent;
	@ViewInject(R.id.btn_send_scret)
	private Button mPublishScret;
	@ViewInject(R.id.scret_bg_gridview)
	private GridView mThemeBgGridView;
	/**
	 * Index of the highlighted theme cell; it starts at 0 to match the adapter, whose bindData
	 * enables only position 0.
	 */
	private int prePosition = 0;
	ThemeBgAdapter adapter;
	/**
	 * Stays null until a publish succeeds; doGoBack sets a result only when it is non-null.
	 */
	ScretBean.Scret bean = null;

	@Override
	protected void onBuild(Bundle savedInstanceState) {
		context = this;
		init();
		initListener();
	}

	private void initListener() {
		// gridview 点击
		mThemeBgGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Tapping the cell that is already selected changes nothing and sends no
						// analytics event.
						if (prePosition != position) {
							view.findViewById(R.id.scret_theme_bg).setEnabled(
									true);
							if (prePosition != -1) {
								parent.getChildAt(prePosition)
										.findViewById(R.id.scret_theme_bg)
										.findViewById(R.id.scret_theme_bg)
										.setEnabled(false);
							}
							prePosition = position;
							// The event carries the chosen index as text, e.g. tapping the third
							// cell sends theme_id "2".
							HashMap<String, String> map = new HashMap<String, String>();
				    	  	map.put("theme_id", position + "");
				    	  	MobclickAgent.onEvent(context, "select_secretpicture", map);
						}
					}
				});

		// 监听秘密编辑内容
		mEtScretContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Enablement follows the raw length, so text made only of spaces enables the
				// button; the trimmed check in onClick stops that case.
				if (s.length() > 0) {
					mPublishScret.setEnabled(true);
				} else if (s.length() <= 0) {
					mPublishScret.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void init() {
		// Copies the int array into a List<Integer> because the adapter takes a list.
		List<Integer> imgList = new ArrayList<Integer>();
		int[] theme = Contants.THEME_COLOR;
		for (int i = 0; i < theme.length; i++) {
			imgList.add(theme[i]);
		}
		// The first call creates and attaches the adapter; any later call reuses it through
		// reSetData.
		if (adapter == null) {
			adapter = new ThemeBgAdapter(this, imgList);
			mThemeBgGridView.setAdapter(adapter);
		} else {
			adapter.reSetData(imgList);
		}
	}

	@OnClick({ R.id.btn_back_secret, R.id.btn_send_biaoqing,
			R.id.btn_send_scret })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_secret:
			onBackPressed();
			break;
		case R.id.btn_send_biaoqing:
			ToastUtil.show(this, "选择表情");
			break;
		case R.id.btn_send_scret:
			// Checks run in order: first empty trimmed text, then more than 150 characters. For
			// example, 151 characters shows the limit toast, and only 1 to 150 characters reach
			// publishScret.
			if (StringUtil.isEmpty(mEtScretContent.getText().toString().trim())) {
				ToastUtil.showShort(context, "别逗我，啥秘密都没写！");
			} else if (mEtScretContent.getText().toString().trim().length() > 150) {
				ToastUtil.showShort(context, "不好意思，最多150个字哦！");
			} else {
				publishScret();
			}

			break;
		}
	}

	/**
	 * Builds the local copy of the new post from the server id and the current inputs, with
	 * counters at zero; content takes the editor text as it stands.
	 */
	private void newScret(int newId) {
		bean = new ScretBean.Scret();
		bean.id = newId;
		bean.uptimes = 0;
		bean.type = 0;
		bean.content = mEtScretContent.getText().toString();
		bean.theme_id = prePosition + "";
		bean.nc = 0;
	}

	private void publishScret() {
		HttpUtil.sendPost(this, "https://m.service.example/social/secret/postsecret",
				getParams_2(), new HttpUtil.onComplete() {

					@Override
					public void onResult(boolean isSuccess, Object result) {
						// Continues only on transport success, JSON code 1 and a non-empty
						// data.id; any other outcome leaves the screen open with no message.
						if (isSuccess) {
							if (ICommonUtil
									.getJsonCode(context, result.toString()) == 1) {
								Gson gson = new Gson();
								HttpsResultBean resultBean = gson.fromJson(
										result.toString(),
										HttpsResultBean.class);
								if (!StringUtil.isEmpty(resultBean.data.id)) {
									// Integer.parseInt expects the server id as a decimal string.
									int myId = Integer
											.parseInt(resultBean.data.id);
									// newScret must run before doGoBack, because doGoBack reads
									// bean to decide whether to set a result.
									newScret(myId);
									doGoBack();
									ToastUtil.show(context, resultBean.message);
								}
							}
						}
					}
				});
	}

	private void doGoBack() {
		Intent data = new Intent();
		if (bean != null) {
			data.putExtra("newScret", bean);
			setResult(SecretFragment.ResultCode, data);
		}

		// finish runs even when bean is null; in that case no result is set here.
		finish();
	}

	/**
	 * The body sends the theme index as "id", the trimmed content, and the current time in
	 * milliseconds, all as strings.
	 */
	private RequestParams getParams_2() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("id", prePosition + "");
		params.addBodyParameter("content", mEtScretContent.getText().toString()
				.trim());
		params.addBodyParameter("timestamp",
				System.currentTimeMillis() + "");
		return params;
	}

	/**
	 * Grid adapter over drawable resource ids; each cell is a CircleImageView whose enabled state
	 * marks the selected theme.
	 */
	class ThemeBgAdapter extends CommonAdapter<Integer> {

		public ThemeBgAdapter(Context c, List<Integer> list) {
			super(c, list);
		}

		@Override
		public int[] getResId() {
			return new int[] { R.id.scret_theme_bg };
		}

		@Override
		public void bindData(int position, CommonViewHolder holder) {
			CircleImageView theme = holder.getView(CircleImageView.class,
					R.id.scret_theme_bg);
			if (position == 0) {
				theme.setEnabled(true);
			} else {
				theme.setEnabled(false);
			}
			// getItem returns an Object, so it is cast back to the Integer resource id.
			theme.setImageResource((Integer) getItem(position));
		}

		@Override
		public View getLayout(int position, CommonViewHolder holder) {
			return getContentView(R.layout.gui_scret_theme_list_iem);
		}

		@Override
		public void setTag(CommonViewHolder holder) {
		}
	}
}

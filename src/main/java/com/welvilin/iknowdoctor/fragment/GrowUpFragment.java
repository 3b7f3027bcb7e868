/*
 * Shows the signed-in user's profile header and a row of hot search keywords, and sends taps on
 * its entries to other screens. At startup the cached profile JSON is drawn first. A network
 * request then fetches the current profile, caches it and redraws the header. A separate request
 * fills the keyword row. The profile bean held in mPersonalInfoBean is shared by the drawing step,
 * the launch of the edit screen and the handling of the edit result.
 */
package com.welvilin.iknowdoctor.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.picasso.Picasso;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.base.BaseFragment;
import com.welvilin.iknowdoctor.dbbean.entity.PersonalInfoBean;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.HttpUtil.onComplete;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.view.ScientificActivity;
import com.welvilin.iknowdoctor.view.SettingActivity;
import com.welvilin.iknowdoctor.view.ischool.MeetTrainActivity;
import com.welvilin.iknowdoctor.view.mycollect.MyCollectActivity;
import com.welvilin.iknowdoctor.view.personal.EduAndWorkInfoActivity;
import com.welvilin.iknowdoctor.view.personal.PersonalActivity;
import com.welvilin.iknowdoctor.view.search.SearchDocumentActivity;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 成长fragment
 */
public class GrowUpFragment extends BaseFragment implements OnClickListener {

	@ViewInject(R.id.user_name)
	private TextView mUserName;

	@ViewInject(R.id.nick_name)
	private TextView mNickName;

	@ViewInject(R.id.UserPic)
	private ImageView mUserPic;

	@ViewInject(R.id.hot_search_layout)
	private LinearLayout hotLayout;

	/**
	 * Stays null until a cached or downloaded profile parses, so the edit screen can be opened
	 * with a null extra.
	 */
	private PersonalInfoBean mPersonalInfoBean = null;

	/**
	 * Request code passed to startActivityForResult when the profile editor opens;
	 * onActivityResult compares the returned result code against it.
	 */
	public final static int REQUEST_CODE = 101;

	@Override
	public View initView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.gui_grow_up, null);
		return view;
	}

	@Override
	public void initData() {
		// The cache is read first so the header fills at once; the network calls finish later and
		// overwrite it.
		getLocalData();
		onLoadData();
		onLoadHotData();
	}

	/**
	 * An empty or missing cache string skips parsing, leaving the header views as the layout
	 * defines them.
	 */
	private void getLocalData() {
		String personalCache = ICommonUtil.getPersonalInfo(mContext);
		if (!TextUtils.isEmpty(personalCache)) {
			mPersonalInfoBean = new Gson().fromJson(personalCache,
					PersonalInfoBean.class);
			setViewData(mPersonalInfoBean);
		}
	}

	/**
	 * The picture URL is the server resource prefix plus the stored file name; any load failure
	 * shows the default user icon instead.
	 */
	private void setViewData(PersonalInfoBean personal) {
		Picasso.with(mContext)
				.load("http://server.example/res/" + personal.getUserPic())
				.error(R.drawable.icon_user_default).into(mUserPic);
		// Name and job are joined with two spaces, e.g. "Li" and "Doctor" give "Li  Doctor".
		String userName = personal.getUserName() + "  " + personal.getJob();
		String nickName = "医道号: " + personal.getNickName();
		mUserName.setText(userName);
		mNickName.setText(nickName);
	}

	private void onLoadHotData() {
		HttpUtil.sendGet(mContext, false,
				"http://server.example/wanfang/search/getIntroKeys", new onComplete() {

			@Override
			public void onResult(boolean isSuccess, Object result) {
				if (isSuccess) {
					try {
						JSONObject JSON = new JSONObject(result.toString());
						// Only a "code" of "1" counts as success; other codes are dropped without
						// any message.
						if (JSON.getString("code").equals("1")) {
							initHotData(JSON.get("data"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private void initHotData(Object obj) throws JSONException {
		// The "data" value is cast directly to a JSONArray of keyword strings, one tag per
		// element, in array order.
		JSONArray JA = (JSONArray) obj;
		for (int i = 0; i < JA.length(); i++) {
			TextView item = createHotTag(JA.getString(i));
			// Tags get ids 0, 1, 2 and so on; these match none of the case labels in onClick, so
			// taps on them reach the default branch.
			item.setId(i);
			item.setOnClickListener(this);
			hotLayout.addView(item);
		}
	}

	private TextView createHotTag(String text) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The height is fixed at 30dp, converted to pixels; the width stays wrap-content.
		lp.height = ICommonUtil.dip2px(mContext, 30);
		TextView hot = new TextView(mContext);
		hot.setGravity(Gravity.CENTER_VERTICAL);
		hot.setTextColor(Color.parseColor("#bfbfbf"));
		hot.setText(text);
		hot.setTextSize(14.f);
		hot.setPadding(10, 5, 10, 5);
		hot.setLayoutParams(lp);
		return hot;
	}

	private void onLoadData() {
		String url = "http://server.example/User/Setting/showme"
				+ getParams();
		HttpUtil.sendGet(mContext, url, new onComplete() {

			@Override
			public void onResult(boolean isSuccess, Object result) {
				if (isSuccess) {
					processData(result.toString());
				}
			}
		});
	}

	private void processData(String data) {
		try {
			JSONObject JSON = new JSONObject(data);
			if (JSON.getString("code").equals("1")) {
				// The raw "data" string is written to the cache before parsing, so the next
				// startup draws this profile in getLocalData.
				ICommonUtil.savePersonalInfo(mContext, JSON.getString("data"));
				mPersonalInfoBean = new Gson().fromJson(JSON.getString("data"),
						PersonalInfoBean.class);
				if (mPersonalInfoBean != null) {
					setViewData(mPersonalInfoBean);
				}
			}

		} catch (JSONException e) {
			ToastUtil.showShort(mContext, mContext.getString(R.string.str_data_parser_failed));
		}
	}

	private String getParams() {
		StringBuffer sb = new StringBuffer();
		// Builds "?uid=<stored uid>&timestamp=<current millis>", e.g.
		// "?uid=42&timestamp=1700000000000"; the timestamp gives each request a distinct URL.
		sb.append("?").append("uid").append("=")
				.append(ICommonUtil.getUserInfo(mContext, "uid")).append("&")
				.append("timestamp").append("=")
				.append(String.valueOf(System.currentTimeMillis()));
		return sb.toString();
	}

	@OnClick({ R.id.ll_personal, R.id.iv_setting, R.id.doc_search,
			R.id.tv_ydxy, R.id.tv_kylw, R.id.tv_czjl, R.id.tv_collect })
	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.ll_personal:
			editPersonalInfo();
			break;
		case R.id.iv_setting:
			startActivity(new Intent(mContext, SettingActivity.class));
			break;
		case R.id.doc_search:
			startActivity(new Intent(mContext, SearchDocumentActivity.class));
			break;
		case R.id.tv_ydxy:
			startActivity(new Intent(mContext, MeetTrainActivity.class));
			break;
		case R.id.tv_kylw:
			startActivity(new Intent(mContext, ScientificActivity.class));
			break;
		case R.id.tv_czjl:
			startActivity(new Intent(mContext, EduAndWorkInfoActivity.class));
			break;
		case R.id.tv_collect:
			startActivity(new Intent(mContext, MyCollectActivity.class));
			break;
		default:
			// 热门搜索标签
			onSearchHot(view, id);
			break;
		}
	}

	/**
	 * Only the view's text is used; the id argument is not read, and the keyword goes to the
	 * search screen as the "keyword" extra.
	 */
	private void onSearchHot(View view, int id) {
		TextView tv = (TextView) view;
		String keyword = tv.getText().toString();
		Intent intent = new Intent(mContext, SearchDocumentActivity.class);
		intent.putExtra("keyword", keyword);
		startActivity(intent);
	}

	private void editPersonalInfo() {
		Intent intent = new Intent(mContext, PersonalActivity.class);
		// The current bean, possibly null, is handed over so the editor can start from the shown
		// values.
		intent.putExtra("personalData", mPersonalInfoBean);
		startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The returned bean replaces the held one and is redrawn only when the result code equals
		// the request code and an Intent came back.
		if (resultCode == requestCode && data != null) {
			mPersonalInfoBean = (PersonalInfoBean) data
					.getSerializableExtra("personalData");
			if (mPersonalInfoBean != null) {
				setViewData(mPersonalInfoBean);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}

/*
 * Searches friends by keyword. Pressing Enter first queries the local database for the current
 * user's saved contacts whose user name or nickname contains the keyword. If none match, it sends
 * a GET request to the server's user search and hands the parsed result to a Handler, which
 * updates the titles, the adapter or the no-result panel. Both searches replace the shared
 * friendList that the adapter shows and that row taps read from. Tapping a row opens
 * UserZoneActivity with that person's user_id.
 */
package com.welvilin.iknowdoctor.view.search;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.dbbean.entity.FriendContactBean;
import com.welvilin.iknowdoctor.entity.FriendContactJsonBean;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.view.UserZoneActivity;
import com.welvilin.iknowdoctor.widget.MyListView;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 此类描述的是：查找好友界面
 */
@ContentView(R.layout.gui_find_friend)
public class FindFriendActivity extends BaseActivity {

	/**
	 * Set to the activity itself in onBuild; used for the adapter, toasts, intents and reading the
	 * stored uid.
	 */
	Context context;
	@ViewInject(R.id.btn_find_cancle)
	Button btn_find_cancle;
	@ViewInject(R.id.et_findcontent)
	EditText et_findcontent;
	@ViewInject(R.id.llt_find_friend)
	LinearLayout llt_find_friend;
	@ViewInject(R.id.title_add_friend)
	TextView title_add_friend;
	@ViewInject(R.id.title_myfriend)
	TextView title_myfriend;
	@ViewInject(R.id.find_clear)
	ImageView find_clear;
	@ViewInject(R.id.find_nodata)
	RelativeLayout find_nodata;
	@ViewInject(R.id.find_nodata_txt)
	TextView find_nodata_txt;
	@ViewInject(R.id.find_friend_listview)
	MyListView search_friend_listview;

	/**
	 * Holds the current results. The database query and the server callback each replace this
	 * reference instead of filling it, so every search passes the new list to the adapter through
	 * setData.
	 */
	List<FriendContactBean> friendList = new ArrayList<FriendContactBean>();
	SearchFriendListviewAdapter friendadapter;

	/**
	 * Last submitted text, trimmed; it stays null until the first Enter, so the adapter is first
	 * built with a null keyword.
	 */
	String keyWord;
	DbUtils dbUtils;

	@Override
	protected void onBuild(Bundle savedInstanceState) {
		context = this;
		// Must run before initView, because the adapter is created with context.
		dbUtils = MyApplication.dbUtils;
		initView();
		initListener();
	}

	@OnClick({ R.id.btn_find_cancle })
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_find_cancle:
			onBackPressed();
			finish();
			break;
		}
	}

	private void initView() {
		// Starts with the empty list and null keyword; each search later supplies rows through
		// setData.
		friendadapter = new SearchFriendListviewAdapter(context, friendList, keyWord);
		search_friend_listview.setAdapter(friendadapter);
	}

	// 查找阿好友，点击后跳到好友的资料界面。
	private void initListener() {
		search_friend_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each search gives the adapter friendList, so the position indexes the list shown.
				String uidString = friendList.get(position).user_id;
				Intent intent = new Intent(context, UserZoneActivity.class);
				intent.putExtra("tid", uidString);
				startActivity(intent);
			}
		});

		et_findcontent.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// 回车键抬起时触发搜索
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					// Reacting only to the key-up event means one Enter press searches once rather
					// than on both down and up.
					keyWord = et_findcontent.getText().toString().trim();
					// Blank input only shows a toast; returning false leaves the key event
					// unconsumed.
					if (keyWord.length() == 0) {

						ToastUtil.showShort(context, "别逗了，啥都没有写！");
					} else {
						// 隐藏键盘，并搜索好友
						InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						inputmanger.hideSoftInputFromWindow(v.getWindowToken(), 0);

						// If the query throws, friendList stays this cleared list, so the code
						// below falls through to the server search.
						friendList.clear();
						searchFriendDbData(keyWord);

						// Local matches: show the "my friends" title and hide the add-friend title
						// and the no-result panel.
						if (friendList.size() > 0) {
							friendadapter.setData(friendList, keyWord);
							title_myfriend.setVisibility(View.VISIBLE);
							title_add_friend.setVisibility(View.GONE);
							find_nodata.setVisibility(View.GONE);
						} else {
							title_myfriend.setVisibility(View.GONE);
							// Giving the adapter the empty list clears old rows while the server
							// search runs; its answer arrives later through the handler.
							friendadapter.setData(friendList, keyWord);
							onFindFriend(keyWord);
						}

						// Consuming the Enter keeps the EditText from also handling it.
						return true;
					}
				}
				return false;
			}
		});

		et_findcontent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable text) {
				// The clear icon appears only while there is text to clear.
				if (text.length() == 0) {
					find_clear.setVisibility(View.GONE);
				} else {
					find_clear.setVisibility(View.VISIBLE);
				}
			}
		});

		find_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				et_findcontent.setText("");
			}
		});
	}

	private void searchFriendDbData(String keyString) {
		try {
			// Selects rows whose uid equals the logged-in user's uid and whose user_name or
			// nick_name contains the keyword; for "zhang", a contact named "zhangwei" or nicknamed
			// "xiaozhang" matches.
			friendList=dbUtils.findAll(Selector.from(FriendContactBean.class)
			        . where("uid", "=", ICommonUtil.getUserInfo(context, "uid"))
			        .and(WhereBuilder.b("user_name","like","%"+keyString+"%").or("nick_name", "like", "%"+keyString+"%")));
			Log.d("sql", friendList.size()+"");
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	// 查找新朋友
	private void onFindFriend(String keyWord) {
		// The query string comes from getParams, so the keyword is sent URL-encoded together with
		// the page, timestamp and uid.
		HttpUtil.sendGet(this, "http://server.example/Info/Search/userSearch" + getParams(keyWord),
				new HttpUtil.onComplete() {

			@Override
			public void onResult(boolean isSuccess, Object result) {
				// A failed request or any code other than 0 or 1 changes nothing, so the list and
				// views stay as they were after the local search.
				if (isSuccess) {
					int code = ICommonUtil.getJsonCode(context, result.toString());
					switch (code) {
					case 0:
					case 1:
						Gson gson = new Gson();
						FriendContactJsonBean jsonBean = gson.fromJson(result.toString(), FriendContactJsonBean.class);
						// Replaces the shared list with the server rows; message 0 makes the
						// handler draw them.
						friendList = jsonBean.data;
						handler.sendEmptyMessage(0);
						break;
					}
				}

			}
		});
	}

	/**
	 * Created with the activity, so handleMessage runs on the main thread and may touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// With server rows, show the add-friend title and the rows. With none, the adapter
				// is already empty, so only the no-result panel is shown.
				if (friendList.size() > 0) {
					title_add_friend.setVisibility(View.VISIBLE);
					find_nodata.setVisibility(View.GONE);
					friendadapter.setData(friendList, keyWord);
				} else {
					title_add_friend.setVisibility(View.GONE);
					find_nodata.setVisibility(View.VISIBLE);
					// The font tag colours the keyword inside the no-result message.
					Spanned text = Html.fromHtml("没有找到“<font color=#00C2fa>" + keyWord
							+ "</font>”相关结果");
					find_nodata_txt.setText(text);
				}
				break;
			}
		}
	};

	/**
	 * The keyword is URL-encoded; page is fixed at 0 and the timestamp differs on every call.
	 */
	private String getParams(String keyword) {
		// For keyword "dr smith" and uid 42 this yields
		// "?keyword=dr%20smith&page=0&timestamp=<current millis>&uid=42"; only the keyword is
		// encoded.
		StringBuffer sb = new StringBuffer();
		sb.append("?").append("keyword").append("=").append(Uri.encode(keyword)).append("&").append("page").append("=")
				.append(String.valueOf(0)).append("&").append("timestamp").append("=")
				.append(String.valueOf(System.currentTimeMillis())).append("&").append("uid")
				.append("=").append(ICommonUtil.getUserInfo(context, "uid"));
		return sb.toString();
	}
}

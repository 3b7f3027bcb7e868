/*
 * Searches the local database for friends and chat messages that contain a typed keyword, and
 * shows the matches in two lists; tapping a row opens the chat screen for that person. onBuild
 * stores the context, database handle and current uid. initView then binds two adapters to this
 * activity's own result lists, and initListener wires the input events. Releasing Enter runs both
 * queries, which refill those shared lists. Only after both queries have run are the adapters
 * refreshed and the friend, message and "no results" sections shown or hidden.
 */
package com.welvilin.iknowdoctor.view.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.dbbean.entity.FriendContactBean;
import com.welvilin.iknowdoctor.dbbean.entity.SearchMsgDbModel;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.view.chat.ChatViewActivity;
import com.welvilin.iknowdoctor.widget.MyListView;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索好友
 * 
 */
@ContentView(R.layout.gui_search_friend)
public class SearchFriendActivity extends BaseActivity {

	@ViewInject(R.id.btn_search_cancle)
	Button btn_search_cancle;

	@ViewInject(R.id.llt_search_friend)
	LinearLayout llt_search_friend;
	@ViewInject(R.id.llt_search_msg)
	LinearLayout llt_search_msg;
	@ViewInject(R.id.msgsearch_nodata)
	RelativeLayout search_nodata;
	@ViewInject(R.id.msgsearch_nodata_txt)
	TextView search_nodata_text;

	@ViewInject(R.id.et_searchcontent)
	EditText et_searchcontent;
	@ViewInject(R.id.search_clear)
	ImageView search_clear;
	@ViewInject(R.id.search_friend_listview)
	MyListView search_friend_listview;
	@ViewInject(R.id.search_msg_listview)
	MyListView search_msg_listview;

	/**
	 * Holds the same list object as searchFriendList, so refilling that list in searchFriendDbData
	 * changes what this adapter draws once it is notified.
	 */
	SearchFriendListviewAdapter friendadapter;
	List<FriendContactBean> searchFriendList = new ArrayList<FriendContactBean>();

	/**
	 * Shares searchMsgList by reference in the same way friendadapter shares searchFriendList.
	 */
	SearchMsgListviewAdapter msgListviewAdapter;
	List<SearchMsgDbModel> searchMsgList = new ArrayList<SearchMsgDbModel>();

	/**
	 * Stays null until the first search, so both adapters are built with a null keyword.
	 */
	private String keyWord;

	Context context;

	DbUtils dbUtils;
	/**
	 * Read once in onBuild and placed into both SQL statements, so it must be set before any
	 * search runs.
	 */
	private String uid;

	@Override
	protected void onBuild(Bundle savedInstanceState) {
		// Must be assigned before initView, because both adapters are constructed with this
		// context.
		context = this;
		dbUtils = MyApplication.dbUtils;
		uid = ICommonUtil.getUserInfo(context, "uid");
		initView();
		initListener();
	}

	@OnClick({ R.id.btn_search_cancle })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search_cancle:
			onBackPressed();
			finish();
			break;
		default:
			break;
		}

	}

	/**
	 * Both lists are still empty at this point, so the result sections show nothing until the
	 * first search fills them.
	 */
	private void initView() {

		//friend		
		friendadapter = new SearchFriendListviewAdapter(context,
				searchFriendList,keyWord);
		search_friend_listview.setAdapter(friendadapter);
		
		//msg
		msgListviewAdapter = new SearchMsgListviewAdapter(context,
				searchMsgList,keyWord);
		search_msg_listview.setAdapter(msgListviewAdapter);
	}

	/**
	 * 点击事件
	 */
	private void initListener() {
		/*
		 * friend
		 */
		search_friend_listview
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// The position indexes searchFriendList directly, and the friend's tid (kept in
			// user_id) is passed on as the "tid" extra.
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String uidString = searchFriendList.get(position).user_id;//tid
				String nickString = searchFriendList.get(position).nick_name;
				Intent intent = new Intent(context, ChatViewActivity.class);
				intent.putExtra("tid", uidString);
				intent.putExtra("nickname", nickString);
				startActivity(intent);
			}
		});
		
		/**
		 * msg
		 */
		search_msg_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// In message results the uid field holds the conversation partner's tid, taken from
			// the tid column in searchMsgDbData.
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String uidString = searchMsgList.get(position).uid;//tid
				String nickString = searchMsgList.get(position).nick_name;
				Intent intent = new Intent(context, ChatViewActivity.class);
				intent.putExtra("tid", uidString);
				intent.putExtra("nickname", nickString);
				startActivity(intent);
			}
		});

		et_searchcontent.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Reacting only to ACTION_UP makes one Enter press run one search rather than two
				// (one on down, one on up).
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {

					keyWord = et_searchcontent.getText().toString().trim();

					// A blank or all-space entry shows a toast and runs no query, so the lists
					// keep their previous results.
					if (keyWord.length() == 0) {
						ToastUtil.showShort(context, "别逗了，啥都没有写，怎么搜！");
					} else {

						// Hides the soft keyboard before the results are shown.
						InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						inputmanger.hideSoftInputFromWindow(v.getWindowToken(),
								0);
						/*
						 * 搜索好友
						 */
						searchFriendDbData(keyWord);
						/**
						 * 聊天记录搜索
						 */
						searchMsgDbData(keyWord);
						/*
						 * 显示加载列表
						 */
						/*
						 * friend
						 */
						if (searchFriendList.size()>0) {
							// The list passed here is the adapter's own list; the call mainly
							// hands over the new keyword for highlighting and triggers a redraw.
							friendadapter.setData(searchFriendList, keyWord);
							llt_search_friend.setVisibility(View.VISIBLE);
						} else {
							llt_search_friend.setVisibility(View.GONE);
						}
						/*
						 * msg
						 */
						if (searchMsgList.size()>0) {
							msgListviewAdapter.setData(searchMsgList,keyWord);
							llt_search_msg.setVisibility(View.VISIBLE);
						} else {
							llt_search_msg.setVisibility(View.GONE);
						}
						
						// The "no results" panel appears only when both lists are empty, and it
						// echoes the keyword in colour.
						if (searchFriendList.size()>0||searchMsgList.size()>0) {
							search_nodata.setVisibility(View.GONE);
						} else {
							search_nodata.setVisibility(View.VISIBLE);
							Spanned text = Html
									.fromHtml("没有找到“<font color=#00C2fa>"
											+ keyWord + "</font>”相关结果");
							search_nodata_text.setText(text);
						}
					}

				}
				// Returning false leaves the key event unconsumed, so the EditText still does its
				// default handling.
				return false;
			}

		});

		et_searchcontent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear icon is shown only while the field holds text.
				if (s.length() == 0) {
					search_clear.setVisibility(View.GONE);
				} else {
					search_clear.setVisibility(View.VISIBLE);
				}
			}
		});

		search_clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Emptying the text fires afterTextChanged with length 0, which hides this icon;
				// the shown results stay as they are.
				et_searchcontent.setText("");
			}
		});

	}

	/**
	 * 搜索好友（昵称，真实姓名）
	 * 
	 * @param keyString
	 *            搜索关键字
	 */
	private void searchFriendDbData(String keyString) {

		// Wrapping the keyword in % makes LIKE a substring match; for example, "li" matches
		// "Alice".
		String likeString = "%" + keyString + "%";
		// Only friends that also have a chatlist row for this user are returned, matched on
		// nickname or user_name. Both patterns are bound through ? placeholders.
		SqlInfo sql = new SqlInfo("select  F.* from chatlist C left join friendlist F on C.uid = F.tid where C.myid = F.uid and C.myid =  "
				+ this.uid
				+ " and  (F.nick_name like ? or F.user_name like ?);",
				likeString, likeString);
		Log.d("sql", sql.toString());
		try {
			List<DbModel> searchDbModelsList = dbUtils.findDbModelAll(sql);
			// The clear happens after the query returns, so if findDbModelAll throws, the list
			// keeps the previous search's results.
			searchFriendList.clear();
			if (searchDbModelsList.size() > 0) {
				for (DbModel dbModel : searchDbModelsList) {
					FriendContactBean friendContactBean = new FriendContactBean();
					// The friend's tid column is stored as user_id, which the row click later
					// sends as "tid".
					friendContactBean.user_id = dbModel.getString("tid");
					friendContactBean.user_name = dbModel.getString("user_name");
					friendContactBean.nick_name = dbModel.getString("nick_name");
					friendContactBean.user_icon = dbModel.getString("user_icon");
					friendContactBean.hospital = dbModel.getString("hospital");
					friendContactBean.departments = dbModel.getString("departments");
					searchFriendList.add(friendContactBean);
				}

			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 搜索消息记录
	 * 
	 * @param keyString
	 *            搜索关键字
	 */
	private void searchMsgDbData(String keyString) {

		try {
			// GROUP BY C.tid produces one row per conversation partner, and these rows are ordered
			// newest first by time. The friend columns come from the joined friendlist row for the
			// same uid and tid.
			String sqlString = "SELECT * FROM user_chat C LEFT JOIN friendlist F ON C.tid = F.tid AND C.uid = F.uid WHERE C.uid = "
					+ this.uid
					+ " AND C.msg LIKE ? GROUP BY C.tid ORDER BY C.time DESC;";
			SqlInfo sql = new SqlInfo(sqlString, "%" + keyString + "%");
			List<DbModel> searchDbModelsList = dbUtils.findDbModelAll(sql);
			// As in searchFriendDbData, a DbException leaves the previous message results in
			// place.
			searchMsgList.clear();
			if (searchDbModelsList.size() > 0) {
				for (DbModel dbModel : searchDbModelsList) {
					SearchMsgDbModel dbMsgDbModel = new SearchMsgDbModel();
					dbMsgDbModel.id = dbModel.getInt("id");
					dbMsgDbModel.uid = dbModel.getString("tid");
					dbMsgDbModel.user_name = dbModel.getString("user_name");
					dbMsgDbModel.nick_name = dbModel.getString("nick_name");
					dbMsgDbModel.user_icon = dbModel.getString("user_icon");
					dbMsgDbModel.msg = dbModel.getString("msg");
					dbMsgDbModel.time = dbModel.getString("time");
					searchMsgList.add(dbMsgDbModel);
				}

			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Lists the logged-in user's conversations, read by joining chatlist with friendlist, and opens a
 * chat when a row is tapped. initData and onDataChanged each reload the list and then call the
 * adapter's sortData. A static field points at the instance whose view exists, so newMessageNotify
 * can reload it from anywhere. onDestroyView clears that field only if it still points at this
 * instance.
 */
package com.welvilin.iknowdoctor.fragment;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.adapter.NewMsgListviewAdapter;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.base.BaseFragment;
import com.welvilin.iknowdoctor.dbbean.entity.NewMsgDbModel;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.util.IDBUtil;
import com.welvilin.iknowdoctor.util.StringUtil;
import com.welvilin.iknowdoctor.view.chat.ChatViewActivity;
import com.welvilin.iknowdoctor.view.search.SearchFriendActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 消息fragment：最近的会话列表
 */
public class NewMessageFragment extends BaseFragment {
	@ViewInject(R.id.firend_messagelist)
	ListView firend_messagelist;// 会话列表

	public NewMsgListviewAdapter newMsgListviewAdapter;
	private List<NewMsgDbModel> newMsgList = new ArrayList<NewMsgDbModel>();
	// The page that is shown, for newMessageNotify.
	private static NewMessageFragment current;
	String uid;
	DbUtils dbUtils = MyApplication.dbUtils;
	Logger logger = MyApplication.logger;

	@Override
	public View initView(LayoutInflater inflater) {
		// uid must be read before initDbData runs, because the query binds it as C.myid.
		uid = ICommonUtil.getUserInfo(mContext, "uid");
		// Set in initView, so the most recently created view wins when there are several
		// instances.
		current = this;
		return inflater.inflate(R.layout.gui_tongdao_newmsg, null);
	}

	@Override
	public void initData() {
		newMsgListviewAdapter = new NewMsgListviewAdapter(mContext, newMsgList);
		firend_messagelist.setAdapter(newMsgListviewAdapter);
		firend_messagelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NewMsgDbModel model = (NewMsgDbModel) newMsgListviewAdapter.getItem(position);
				Intent intent = new Intent(mContext, ChatViewActivity.class);
				intent.putExtra("tid", model.uid);
				// The chat title falls back to user_name when the nickname is empty. When the LEFT
				// JOIN finds no friendlist row, both joined columns are NULL.
				intent.putExtra("nickname", StringUtil.isEmpty(model.nick_name) ? model.user_name : model.nick_name);
				startActivity(intent);
			}
		});
		initDbData();
		newMsgListviewAdapter.sortData(newMsgList);
	}

	@OnClick(R.id.newmsg_search)
	public void onClick(View v) {
		startActivity(new Intent(mContext, SearchFriendActivity.class));
	}

	/**
	 * 聊天列表有变化时重新读取，并更新消息标签的红点
	 */
	public void onDataChanged() {
		initDbData();
		newMsgListviewAdapter.sortData(newMsgList);
		PartnerFragment partnerFragment = (PartnerFragment) getParentFragment();
		if (partnerFragment != null) {
			// Badge slot 0 of the parent gets IDBUtil.sum over chatlist.count. A null parent, as
			// when this fragment is not nested, skips the update.
			partnerFragment.setRedHotNum(0, IDBUtil.sum("chatlist", "count"));
		}
	}

	/**
	 * 有新会话（如新加的好友）时刷新正在显示的消息页
	 */
	public static void newMessageNotify() {
		// The adapter check stops a call that arrives between initView and initData from touching
		// an adapter that does not exist yet.
		if (current != null && current.newMsgListviewAdapter != null) {
			current.onDataChanged();
		}
	}

	// 从数据库中取出会话列表，带上好友的头像和名字
	private void initDbData() {
		SqlInfo sql = new SqlInfo("SELECT C.uid AS uid, C.type AS type, C.msg AS content, C.time AS latest_time,"
				+ " C.count AS unread, F.user_icon AS user_icon, F.nick_name AS nick_name, F.user_name AS user_name"
				+ " FROM chatlist C LEFT JOIN friendlist F ON C.uid = F.tid AND C.myid = F.uid WHERE C.myid = ?;", uid);
		try {
			List<DbModel> dbMsgList = dbUtils.findDbModelAll(sql);
			// Cleared only after the query succeeds, so on a DbException the previous list stays
			// shown.
			newMsgList.clear();
			for (DbModel model : dbMsgList) {
				NewMsgDbModel newMsg = new NewMsgDbModel();
				newMsg.uid = model.getString("uid");
				newMsg.type = model.getInt("type");
				newMsg.content = model.getString("content");
				newMsg.latest_time = model.getString("latest_time");
				newMsg.unread = model.getInt("unread");
				newMsg.user_icon = model.getString("user_icon");
				newMsg.nick_name = model.getString("nick_name");
				newMsg.user_name = model.getString("user_name");
				newMsgList.add(newMsg);
			}
		} catch (DbException e) {
			logger.info(e.getMessage());
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (current == this) {
			current = null;
		}
	}
}

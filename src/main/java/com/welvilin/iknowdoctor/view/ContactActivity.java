/*
 * Shows the user's phone contacts in two lists after syncing them with the server. If the stored
 * contact-permission flag is true, contacts are read at startup; otherwise the hint view waits for
 * its button. A non-empty read uploads GlobalParams.CACHECONTACT as JSON along with the uid. A
 * null read stores the flag as false and shows a toast. Each FriendBean in the reply has its name
 * decrypted. Status 0 entries become rows in a map-backed "add" list; the others go into a
 * pinyin-sorted ContactAdapter that the side bar uses to jump to a letter. Tapping an add row
 * sends an add-relation request, and the row moves to the top on success. Leaving the screen
 * clears GlobalParams.CACHECONTACT.
 */
package com.welvilin.iknowdoctor.view;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.welvilin.iknowdoctor.GlobalParams;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.adapter.ContactAdapter;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.entity.FriendBean;
import com.welvilin.iknowdoctor.util.CryptUtil;
import com.welvilin.iknowdoctor.util.DESUtil;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor.util.PinyinComparator;
import com.welvilin.iknowdoctor.util.ShareUtil;
import com.welvilin.iknowdoctor.widget.ContactInitialSideBar;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：联系人列表
 */
@ContentView(R.layout.gui_contact)
public class ContactActivity extends BaseActivity {

	/******* 控件 *********/
	@ViewInject(R.id.contact_list)
	private ListView mContactListView;
	@ViewInject(R.id.side_bar)
	private ContactInitialSideBar mSideBar;
	@ViewInject(R.id.added_friend_list)
	private ListView mHadAddListView;

	/**
	 * The hint stays visible until the permission flag is found true or a sync succeeds.
	 */
	@ViewInject(R.id.contact_hint_view)
	private View hintView;

	/******* 全局变量 *********/
	Context context;
	/**
	 * Created only once, in notifyAdapter; until then the side bar ignores touches.
	 */
	ContactAdapter adapter;
	/**
	 * Backed by the list field, so changes to list show once notifyDataSetChanged is called.
	 */
	SimpleAdapter addAdapter;
	/**
	 * The preference key under which the contact-read permission flag is stored.
	 */
	public static final String READ_CONTACT = "contactPermission";

	private Map<String, String> map;
	/**
	 * Each row is a map with the keys name, status and tid, built in getHadAddedContact.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();

	/**
	 * uid comes from stored user info in onTitleLayoutChange. tid is set from the tapped row,
	 * because requestParams reads both fields rather than taking arguments.
	 */
	String uid = "";
	String tid = "";

	/**
	 * 方法名：onTitleLayoutChange</br>
	 * 返回类型：void</br>
	 * 功能描述：读取用户uid
	 */
	@Override
	public void onTitleLayoutChange() {
		getIntentData();
	}

	/**
	 * 方法名：onBuild</br>
	 * 返回类型：void</br>
	 * 功能描述：初始化Activity
	 */
	@Override
	protected void onBuild(Bundle savedInstanceState) {
		context = this;
		init();
		setListener();
	}

	/**
	 * 方法名：getIntentData</br>
	 * 返回类型：void</br>
	 * 功能描述：读取用户uid
	 */
	private void getIntentData() {
		uid = ICommonUtil.getUserInfo(this, "uid");
	}

	/**
	 * 方法名：setListener</br>
	 * 返回类型：void</br>
	 * 功能描述：联系人适配器绑定item项点击事件
	 */
	private void setListener() {
		//已添加朋友列表item点击事件
		onAddFriend();
		//所有联系人列表item点击事件
		onContactItemClick();
	}

	/**
	 * 方法名：onAddFriend</br> 返回类型：void</br>
	 * 功能描述：已添加朋友列表item点击事件
	 */
	private void onAddFriend() {
		mHadAddListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				@SuppressWarnings("unchecked")
				Map<String,String> mp = (Map<String, String>) parent.getItemAtPosition(position);
				TextView tv_status = (TextView) view.findViewById(R.id.tv_friend_status);
				// The status view is disabled at once. The row's own map is changed to "等待验证", and
				// that change appears the next time the adapter refreshes.
				tv_status.setEnabled(false);

				// tid must be assigned before requestAddFriend, since the request parameters are
				// read from this field.
				tid = mp.get("tid");
				mp.put("status", "等待验证");
				requestAddFriend(parent,position);
				// 友盟统计：点击添加通讯录好友
				Map<String,String> map = new HashMap<>();
				map.put("tid",tid);
				MobclickAgent.onEvent(context, "click_contactadd");
			}
		});
	}

	private void onContactItemClick() {
		mContactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			/**
			 *
			 * 方法说明:  所有联系人item点击事件，状态为-2时分享应用
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FriendBean bean =  (FriendBean) parent.getItemAtPosition(position);
				// Only contacts with status -2 react to a tap, by sharing the app with their
				// encrypted phone number; other statuses are ignored.
				if (bean.getStatus() == -2) {
					ShareUtil.Share(context, "0", getString(R.string.str_share_app_content),
							CryptUtil.crypt(bean.getTel()), 1, "http://web.service.example/res/img/share_logo.png",
							"http://web.service.example/download.htm");
				}
			}
		});
	}

	/**
	 * 方法名：requestAddFriend</br>
	 * 返回类型：void</br>
	 * 功能描述：添加朋友
	 */
	private void requestAddFriend(final AdapterView<?> parent,final int position) {
		HttpUtil.sendPost(this, "https://api.service.example/user/person/addrelation", requestParams(),
				new HttpUtil.onComplete() {

			@Override
			public void onResult(boolean isSuccess, Object result) {
				if (isSuccess) {
					@SuppressWarnings("unchecked")
					Map<String,String> mp = (Map<String, String>) parent.getItemAtPosition(position);
					// 添加成功后将该项移到列表顶部并刷新
					list.remove(position);

					list.add(0,mp);
					addAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * 方法名：requestParams</br>
	 * 返回类型：RequestParams</br>
	 * 结果： RequestParams：post传参
	 */
	private RequestParams requestParams() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", uid);
		params.addBodyParameter("tid", tid);
		// The channel value is fixed at 3 for additions made from the contact list.
		params.addBodyParameter("channel", String.valueOf(3));
		return params;
	}

	/**
	 * 方法名：initAddedFriendlist</br>
	 * 返回类型：void</br>
	 * 功能描述：初始化已添加的好友列表适配器
	 */
	private void initAddedFriendlist() {
		// Only name and status are bound to views; tid has no matching view id and is read from
		// the row map on click.
		addAdapter = new SimpleAdapter(this, list, R.layout.gui_friend_list_item,
				new String[] { "name", "status", "tid"}, new int[] { R.id.tv_friend_name, R.id.tv_friend_status });
		mHadAddListView.setAdapter(addAdapter);
	}

	/**
	 * 方法名：getContactInfo</br>
	 * 返回类型：void</br>
	 * 功能描述：读取通讯录并上传
	 */
	private void getContactInfo() {
		// 获取联系人resolver
		ContentResolver resolver = getContentResolver();
		List<FriendBean> contacts = ICommonUtil.getContactInfo(resolver);
		// There are three outcomes. A non-empty list is uploaded; null marks the permission as
		// refused and shows a toast; an empty list does nothing.
		if (contacts != null && contacts.size() > 0) {
			syncToCloud(GlobalParams.CACHECONTACT);//上传通讯录联系人
		}
		else if (contacts == null) {
			ICommonUtil.setReadContactPermission(this, READ_CONTACT, false);
			ToastUtil.show(this, "“知诊”获取通讯录的权限已被您禁用，您可以在权限管理中重新启用");
		}
	}

	/**
	 * 方法名：syncToCloud</br>
	 * 返回类型：void</br>
	 * 功能描述：同步联系人到云端
	 */
	private void syncToCloud(List<FriendBean> contacts) {
		HttpUtil.sendPost(this, "https://web.service.example/Social/Relation/contactsList", getParams(contacts),
				new HttpUtil.onComplete() {

			@Override
			public void onResult(boolean isSuccess, Object result) {
				if (isSuccess) {
					Log.d("result", result.toString());
					// Setting the flag true means the next init reads contacts straight away
					// instead of waiting for the hint button.
					ICommonUtil.setReadContactPermission(ContactActivity.this, READ_CONTACT, true);
					hintView.setVisibility(View.GONE);
					processData(result.toString());
				}
			}
		});
	}

	/**
	 * 方法名：processData</br>
	 * 返回类型：void</br>
	 * 功能描述：解析上传后返回的联系人列表
	 */
	private void processData(String json) {
		try {
			JSONObject JSON = new JSONObject(json);
			Gson gson = new Gson();
			// The reply's "data" member is parsed as a JSON array of FriendBean.
			List<FriendBean> friends = gson.fromJson(JSON.get("data").toString(),
					new TypeToken<List<FriendBean>>() {
					}.getType());
			if (friends != null) {
				getHadAddedContact(friends);
			}
		} catch (JSONException e) {
			// On a JSONException the trace is printed and neither list is changed.
			e.printStackTrace();
		}
	}

	/**
	 * 方法名：getHadAddedContact</br>
	 * 返回类型：void</br>
	 * 功能描述：解密上传返回的通讯录联系人(筛选已添加联系人)
	 */
	private void getHadAddedContact(List<FriendBean> friends) {
		List<FriendBean> tempList = new ArrayList<>();
		for (FriendBean f : friends) {
			// 解密
			String name = DESUtil.decrypt(f.getName(), "DES_KEY_PLACEHOLDER");

			// Status 0 friends go to the add list with the label "添加". All others keep their
			// decrypted name and go to the sorted contact list.
			if (f.getStatus() == 0) {
				map = new HashMap();
				map.put("name",name);
				map.put("status","添加");
				map.put("tid",f.getId());
				list.add(map);
			} else {
				f.setName(name);
				tempList.add(f);
			}
		}
		// Each call builds a new SimpleAdapter over the same list and sets it on the list view.
		initAddedFriendlist();
		notifyAdapter(tempList);
	}

	/**
	 * 方法名：notifyAdapter</br>
	 * 返回类型：void</br>
	 * 功能描述：排序联系人并设置适配器
	 */
	private void notifyAdapter(List<FriendBean> friendList) {
		Collections.sort(friendList, new PinyinComparator());
		// Only the first call installs an adapter; later calls still sort the list passed in.
		if (adapter == null) {
			adapter = new ContactAdapter(this, friendList);
			mContactListView.setAdapter(adapter);
		}
	}

	/**
	 * 方法名：getParams</br>
	 * 返回类型：RequestParams</br>
	 * 结果： RequestParams：post传参
	 */
	private RequestParams getParams(List<FriendBean> contacts) {
		@SuppressWarnings("rawtypes")
		Map<String, List<FriendBean>> data = new HashMap<String, List<FriendBean>>();
		// The uploaded JSON has the form {"phone_number": [contacts...]}.
		data.put("phone_number", contacts);
		String json = new Gson().toJson(data);
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", uid);
		params.addBodyParameter("json", json);
		Log.d("request", json);
		return params;
	}

	/**
	 * 方法名：init</br>
	 * 返回类型：void</br>
	 * 功能描述：初始化数据
	 */
	private void init() {
		setOnTouchingLetterChangedListener();
		// The stored flag decides whether contacts are read now or only after the hint button is
		// pressed.
		if (ICommonUtil.isReadContactPermission(this, READ_CONTACT)) {
			hintView.setVisibility(View.GONE);
			getContactInfo();
		} else {
			onReadContact();
		}
	}

	/**
	 * 方法名：onReadContact</br>
	 * 返回类型：void</br>
	 * 功能描述：点击提示按钮后开始读取通讯录
	 */
	private void onReadContact() {
		hintView.findViewById(R.id.btn_start_use_contact).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getContactInfo();
			}
		});
	}

	/**
	 * 方法名：setOnTouchingLetterChangedListener</br>
	 * 返回类型：void</br>
	 * 功能描述：侧边导航条的触摸监听器
	 */
	private void setOnTouchingLetterChangedListener() {
		// Set up SideBar OnTouchingLetterChangedListener
		mSideBar.setOnTouchingLetterChangedListener(new ContactInitialSideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// No contacts loaded yet
				if (adapter == null) {
					return;
				}
				// Get ListView position
				int position = adapter.getPositionForSection(s.toLowerCase().charAt(0));
				// If the position is valid
				if (position != -1) {
					mContactListView.setSelection(position);
				}
			}
		});
	}

	@OnClick(R.id.ibtn_title_left)
	public void onClick(View view) {
		onBackPressed();
	}

	/**
	 * @description 监听返回键
	 * 结果： 无
	 */
	@Override
	public void onBackPressed() {
		// The cached contacts are dropped on leaving, so the next visit reads them afresh.
		GlobalParams.CACHECONTACT = null;
		super.onBackPressed();
	}

}

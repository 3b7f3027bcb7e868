/*
 * Feeds an expandable list whose groups are the names in groupData and whose children are the
 * Friend lists stored in childData under each group's index. Each group header shows its name and
 * its child count. Each child row shows a friend's name and a status label picked from STATUS by
 * the friend's added value. Tapping the label of a friend whose added value is 0 posts an
 * add-relation request with the user's own uid, the friend's user_id and the channel given at
 * construction. A success reply marks the friend as added 1 and redraws the list.
 */
package com.welvilin.iknowdoctor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.entity.RelativeBean.Friend;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.HttpUtil.onComplete;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * @Description 相识人列表
 *
 *
 */
public class SchoolmateAndColleagueAdapter extends BaseExpandableListAdapter {

	private Context ctx;
	/**
	 * Labels indexed by Friend.added, so added must be 0, 1 or 2; index 0 is the only one whose
	 * label stays enabled for tapping.
	 */
	public final static String[] STATUS = {"未添加","等待验证","已添加"};
	private List<String> groupData;
	/**
	 * Keyed by group position, not by name, so the list for group i must sit under key i.
	 */
	private Map<Integer, List<Friend>> childData;
	private int mChannel;

	public SchoolmateAndColleagueAdapter(Context c, List<String> group, Map<Integer, List<Friend>> child,int channel) {
		this.ctx = c;
		this.groupData = group;
		this.childData = child;
		this.mChannel = channel;
	}

	@Override
	public int getGroupCount() {
		return groupData != null && groupData.size() > 0 ? groupData.size()
				: 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Once the map is non-empty, every group index needs an entry; otherwise get returns null
		// and size() throws.
		return childData != null && childData.size() > 0 ? childData.get(
				groupPosition).size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupData.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childData.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Unique only within one group, which matches hasStableIds reporting false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		TextView tv;
		// A recycled TextView is given this group's name and count, as buildStall writes them.
		if (convertView!=null && convertView instanceof TextView) {
			tv = (TextView) convertView;
			tv.setText(groupData.get(groupPosition)+"  共有 "+childData.get(groupPosition).size()+" 个校友");
		}else {
			tv = buildStall(groupData.get(groupPosition),childData.get(groupPosition).size());
		}
		return tv;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder holder;
		if (convertView == null) {
			holder = new ChildViewHolder();
			convertView = View.inflate(ctx, R.layout.gui_friend_list_item,
					null);
			holder.tv_name = (TextView) convertView
					.findViewById(R.id.tv_friend_name);
			holder.tv_status = (TextView) convertView
					.findViewById(R.id.tv_friend_status);
			convertView.setTag(holder);
		}else {
			holder = (ChildViewHolder) convertView.getTag();
		}
		// The listener below captures this friend; it is set again on every bind, so a recycled
		// row never acts on the friend it showed before.
		final Friend friend = childData.get(groupPosition).get(childPosition);
		if (friend != null) {
			// A disabled label delivers no clicks, so only friends with added 0 can reach
			// addRelativeRequest.
			holder.tv_status.setEnabled(friend.added==0);
			holder.tv_name.setText(friend.user_name);
			holder.tv_status.setText(STATUS[friend.added]);
		}
		holder.tv_status.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				addRelativeRequest(friend);
			}
		});
		return convertView;
	}

	static class ChildViewHolder {

		TextView tv_name;
		TextView tv_status;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	protected void addRelativeRequest(final Friend friend) {
		HttpUtil.sendPost(ctx, "https://m.app.example/user/person/addrelation",getParams(friend.user_id),new onComplete() {
			
			@Override
			public void onResult(boolean isSuccess, Object result) {
				// Only a successful call whose JSON code is the string "1" changes state; any
				// other code, or a reply that is not valid JSON, leaves the friend unchanged and
				// shows nothing.
				if(isSuccess){
					try {
						JSONObject JSON = new JSONObject(result.toString());
						if(JSON.getString("code").equals("1")){
							ToastUtil.show(ctx, JSON.get("message").toString());
							// With added set to 1, the next redraw shows STATUS[1] and disables
							// the label, so the same friend cannot be requested twice from this
							// list.
							friend.added = 1;
							notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * tid is the friend's user_id; channel is the constructor's int sent as decimal text, so 2
	 * becomes "2".
	 */
	private RequestParams getParams(String tid) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", ICommonUtil.getUserInfo(ctx, "uid"));//我的ID
		params.addBodyParameter("tid",tid);//对方ID
		params.addBodyParameter("channel", String.valueOf(mChannel));
		return params;
	}
	
	 /**
	  * Builds a fresh group header; getGroupView reuses a recycled TextView and only rewrites its
	  * text, so the style set here carries over on reuse.
	  */
	 private TextView buildStall(String name,int num) {
	        TextView tv = new TextView(ctx);
	        tv.setText(name+"  共有 "+num+" 个校友");
	        tv.setTextSize(16);
	        tv.setPadding(30, 40, 0, 40);
	        Drawable drawable = ctx.getResources().getDrawable(R.drawable.listview_item_bg_selector);
	        tv.setBackgroundDrawable(drawable);
	        tv.setTextColor(Color.parseColor("#828282"));
	        return tv;
	    }

}

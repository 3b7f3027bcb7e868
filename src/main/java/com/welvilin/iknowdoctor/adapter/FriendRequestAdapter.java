/*
 * Shows incoming friend requests, each with an avatar, a name and ignore and accept buttons. One
 * DoCallBack supplied by the caller listens on both buttons of every row. Each button carries its
 * row position as its tag, so the callback reads the position from the clicked view and looks up
 * the item. setData, reSetData and addData change the backing list and redraw.
 */
package com.welvilin.iknowdoctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.squareup.picasso.Picasso;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.dbbean.entity.FriendContactBean;
import com.welvilin.iknowdoctor.util.CircleImageTransform;
import com.welvilin.iknowdoctor.util.StringUtil;

import java.util.List;

/**
 * 好友请求列表
 */
public class FriendRequestAdapter extends BaseAdapter {
    private Context context;
    LayoutInflater li;
    List<FriendContactBean> friendRequestList;
    DbUtils dbUtils;
    int currpage;
    DoCallBack doCallBack;
    public FriendRequestAdapter(Context c, List<FriendContactBean> list, DoCallBack dcb) {
        this.context = c;
        this.friendRequestList = list;
        this.doCallBack = dcb;
        this.dbUtils = MyApplication.dbUtils;
        mPica = Picasso.with(context);
        li = LayoutInflater.from(context);
    }

    /**
     * 实现回调
     */
    public interface DoCallBack extends View.OnClickListener{
    }

    private Picasso mPica;
    static class ViewHolder {
        ImageView friend_icon;
        TextView friend_name;
        Button btn_ignor;
        Button btn_accept;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        final FriendContactBean friendRequest = friendRequestList.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.gui_friend_requestlist_item, null);

            holder.friend_icon = (ImageView) convertView.findViewById(R.id.img_friend_icon);
            holder.friend_name = (TextView) convertView.findViewById(R.id.tv_friend_name);
            holder.btn_ignor = (Button) convertView.findViewById(R.id.btn_ignor);
            holder.btn_accept = (Button) convertView.findViewById(R.id.btn_accept);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (!StringUtil.isEmpty(friendRequest.user_icon)) {
            String url = "http://d.example" + friendRequest.user_icon;
            mPica.load(url).transform(new CircleImageTransform()).error(R.drawable.icon_user_default).into(holder.friend_icon);
        } else {
            // Set explicitly so a recycled row does not show the previous requester's avatar.
            holder.friend_icon.setImageResource(R.drawable.icon_user_default);
        }

        holder.friend_name.setText(friendRequest.user_name);
        // The same listener gets both buttons, so it has to tell them apart from the View it
        // receives.
        holder.btn_ignor.setOnClickListener(doCallBack);
        // The tag is reset on every bind and holds the position boxed as an Integer. It sits on
        // the button, apart from the ViewHolder tag on convertView.
        holder.btn_ignor.setTag(position);
        holder.btn_accept.setOnClickListener(doCallBack);
        holder.btn_accept.setTag(position);

        return convertView;
    }

    public void reSetData(List<FriendContactBean> list) {
        // Edits the held list in place, so the list passed in at construction or by setData
        // changes too. Button tags from before the call may then point at different items.
        friendRequestList.clear();
        friendRequestList.addAll(list);
        notifyDataSetChanged();
    }

    public void setData(List<FriendContactBean> list) {
        friendRequestList = list;
        notifyDataSetChanged();
    }

    public void addData(List<FriendContactBean> list) {
        friendRequestList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return friendRequestList != null && friendRequestList.size() > 0 ? friendRequestList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return friendRequestList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}

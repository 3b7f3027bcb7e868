/*
 * Shows the friend contact list with a letter header over the first contact of each initial, and
 * serves as a SectionIndexer for fast scrolling by letter. A section here is the character code of
 * the lowercased first character of a contact's spell. The data therefore has to be sorted by
 * spell for headers to fall where expected, and every spell must be non-empty. getView asks
 * getSectionForPosition for the row's section and getPositionForSection for where that section
 * starts. It shows the header only when the two positions agree.
 */
package com.welvilin.iknowdoctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.dbbean.entity.FriendContactBean;
import com.welvilin.iknowdoctor.util.CircleImageTransform;
import com.welvilin.iknowdoctor.util.StringUtil;

import java.util.List;

/**
 * 联系人列表adapter
 */
public class FriendContactAdapter extends BaseAdapter implements SectionIndexer {
    private List<FriendContactBean> data;
    private Context ctx;

    public FriendContactAdapter(Context context, List<FriendContactBean> list) {
        ctx = context;
        data = list;
    }

    @Override
    public int getCount() {
        return data != null && data.size() > 0 ? data.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        FriendContactBean model = data.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(ctx).inflate(R.layout.gui_tongdao_contactlist_item, null);
            holder.tvLetter = (TextView) convertView.findViewById(R.id.tv_letter);
            holder.img_friend_icon = (ImageView) convertView.findViewById(R.id.img_friend_icon);
            holder.tv_friend_name = (TextView) convertView.findViewById(R.id.tv_friend_name);
            holder.tv_friend_hospatal = (TextView) convertView.findViewById(R.id.tv_friend_hospatal);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Example: spell "wang" gives section 'w' (119); if the first spell starting with w is at
        // index 5, row 5 shows header "W" and later w rows hide it.
        int section = getSectionForPosition(position);

        //如果当前位置等于该分类首字母的Position
        if (position == getPositionForSection(section)) {
            holder.tvLetter.setVisibility(View.VISIBLE);
            if (isLetter(section)) {
                // Shows the section's letter, the first of the spell, in upper case.
                holder.tvLetter.setText(model.spell.substring(0, 1).toUpperCase());
            } else {
                // Any non-letter initial maps to position 0, so the "#" header can only appear on
                // the first row.
                holder.tvLetter.setText("#");
            }
        } else {
            holder.tvLetter.setVisibility(View.GONE);
        }

        if (!StringUtil.isEmpty(model.user_icon)) {
            // 异步加载图片
            String url = "http://d.example" + model.user_icon;
            Picasso.with(ctx).load(url).transform(new CircleImageTransform()).error(R.drawable.icon_user_default).into(holder.img_friend_icon);
        } else {
            // Set explicitly so a recycled row does not keep another contact's avatar.
            holder.img_friend_icon.setImageResource(R.drawable.icon_user_default);
        }

        holder.tv_friend_name.setText(model.user_name);
        // The second line shows nick_name in the view with id tv_friend_hospatal.
        holder.tv_friend_hospatal.setText(model.nick_name);

        return convertView;
    }

    public void setData(List<FriendContactBean> friendContactBeanList) {
        data = friendContactBeanList;
        notifyDataSetChanged();
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // A linear scan that calls getCount on each pass; for an empty or null list it returns -1.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = (data.get(i)).spell;
            int firstChar = sortStr.toLowerCase().charAt(0);
            // Letter sections match by character code. For anything else the scan returns 0 on its
            // first step without checking the row.
            if(isLetter(sectionIndex)){
                if(firstChar == sectionIndex) {
                    return i;
                }
            }else{
                if(i == 0){
                    return 0;
                }
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns a character code, not an index into getSections.
        return data.get(position).spell.toLowerCase().charAt(0);
    }

    final static class ViewHolder {
        ImageView img_friend_icon;
        TextView tvLetter;
        TextView tv_friend_name;
        TextView tv_friend_hospatal;
    }

    /**
     * Accepts both cases, though the sections passed in from this class are already lowercased.
     */
    public static boolean isLetter(int num){
        return (num>= 'A' && num <= 'Z') || (num>='a' && num <= 'z');
    }

}

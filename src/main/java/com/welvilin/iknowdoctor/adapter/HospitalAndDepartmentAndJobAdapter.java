/*
 * Binds a list of TempBean values, one name per row, with a trailing arrow icon that is shown or
 * hidden for the whole list at once. The layout, view ids and binding are supplied as overrides of
 * CommonAdapter from the library module.
 */
package com.welvilin.iknowdoctor.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.entity.TempBean;
import com.welvilin.iknowdoctor_lib.adapter.CommonAdapter;
import com.welvilin.iknowdoctor_lib.adapter.CommonViewHolder;

import java.util.List;

public class HospitalAndDepartmentAndJobAdapter extends CommonAdapter<TempBean> {
    /**
     * Starts true and is changed only by setIsArrow, which affects rows bound after the change.
     */
    private boolean mIsArrow = true;

    public HospitalAndDepartmentAndJobAdapter(Context c, List<TempBean> list) {
        this(c, list, false);
    }

    public HospitalAndDepartmentAndJobAdapter(Context c, List<TempBean> list, boolean isArrow) {
        super(c, list);
    }

    public void setIsArrow(boolean bol) {
        mIsArrow = bol;
    }

    @Override
    public int[] getResId() {
        // These are the ids bindData reads back through holder.getView.
        return new int[]{R.id.provicesName, R.id.itemArrow};
    }

    @Override
    public void bindData(int position, CommonViewHolder holder) {
        TempBean model = (TempBean) getItem(position);
        holder.getView(TextView.class, R.id.provicesName).setText(model.getValue());
        holder.getView(ImageView.class, R.id.itemArrow).setVisibility(mIsArrow ? View.VISIBLE : View.GONE);

    }

    @Override
    public View getLayout(int position, CommonViewHolder holder) {
        return getContentView(R.layout.gui_provinces_listview_item);
    }

    @Override
    public void setTag(CommonViewHolder holder) {
    }
}

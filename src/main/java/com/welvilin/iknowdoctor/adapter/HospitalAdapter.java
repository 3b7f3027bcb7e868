package com.welvilin.iknowdoctor.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.entity.DrugsBean;
import com.welvilin.iknowdoctor_lib.adapter.CommonAdapter;
import com.welvilin.iknowdoctor_lib.adapter.CommonViewHolder;

import java.util.List;

/**
 * Single-line rows of drug categories (DrugsBean.Drugs) or drugs (DrugsBean.Drugs.DrugsChild); the
 * arrow marks rows that open another level.
 */
public class HospitalAdapter<T> extends CommonAdapter<T> {
    /**
     * One setting for every row.
     */
    private boolean isArrow;

    public HospitalAdapter(Context c, List<T> list, boolean isArrow) {
        super(c, list);
        this.isArrow = isArrow;
    }

    public boolean isArrow() {
        return isArrow;
    }

    public void setArrow(boolean isArrow) {
        this.isArrow = isArrow;
    }

    /**
     * Swaps in the passed list without clearing the shown one: the shown list is still a
     * category's own list, which must stay filled for the next time the category is opened.
     */
    @Override
    public void reSetData(List<T> items) {
        addToData(items);
    }

    @Override
    public int[] getResId() {
        // Ids of the row views that bindData reads through the holder.
        return new int[]{R.id.provicesName, R.id.itemArrow};
    }

    @Override
    public void bindData(int position, CommonViewHolder holder) {
        Object item = getItem(position);
        // Any item that is not a DrugsBean.Drugs is cast to DrugsChild, so T must be one of the
        // two; any other type throws ClassCastException.
        String name = item instanceof DrugsBean.Drugs ? ((DrugsBean.Drugs) item).name
                : ((DrugsBean.Drugs.DrugsChild) item).common_name;
        holder.getView(TextView.class, R.id.provicesName).setText(name);
        // GONE frees the arrow's space in rows that open no further level.
        holder.getView(ImageView.class, R.id.itemArrow).setVisibility(isArrow ? View.VISIBLE : View.GONE);
    }

    @Override
    public View getLayout(int position, CommonViewHolder holder) {
        return getContentView(R.layout.gui_provinces_listview_item);
    }
}

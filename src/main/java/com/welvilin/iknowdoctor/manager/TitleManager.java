/*
 * Drives the shared title bar of an activity: it finds the back button, title text and right
 * button, then restyles them when ObserverManager broadcasts a Bundle. init must run first, with
 * the activity that holds those views. update then reads the style id under ID and the title under
 * VALUE, picks a layout variant and sets the title. Clicks on the two buttons are forwarded to
 * whichever OnTitleButtonClickCallBack was set last. As a singleton it serves one activity and one
 * listener at a time.
 */
package com.welvilin.iknowdoctor.manager;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.callback.OnTitleButtonClickCallBack;

import java.util.Observable;
import java.util.Observer;

public class TitleManager implements Observer, View.OnClickListener {
    public static final String ID = "key";// 用来记录头部的header的风格id
    public static final String VALUE = "value";// 用来记录头部标题
    private OnTitleButtonClickCallBack mListener;
    private ImageButton left_back;// 返回按钮
    private TextView tv_title;// 头部title
    private ImageButton right_btn;// 右侧按钮
    private Activity mAct;
    /**
     * Last Bundle received by update; the layout methods read the title from it, so it must be set
     * before changeLayout runs.
     */
    private Bundle bundle = null;

    private static TitleManager instance = new TitleManager();

    private TitleManager() {

    }

    public static TitleManager getInstance() {
        return instance;
    }

    /**
     * Replaces any earlier activity and view references and registers this object as the click
     * listener for both buttons; the views are null until this has run.
     */
    public void init(Activity act) {
        mAct = act;
        left_back = (ImageButton) mAct.findViewById(R.id.ib_home_title_left);
        tv_title = (TextView) mAct.findViewById(R.id.ib_home_title_text);
        right_btn = (ImageButton) mAct.findViewById(R.id.ib_home_title_right);
        onRegisterListener();
    }

    /**
     * Replaces the previous listener; with none set, button clicks are ignored.
     */
    public void setOnTitleButtonClickCallBack(OnTitleButtonClickCallBack listener) {
        this.mListener = listener;
    }
    
    /**
     * Returns null until init has run.
     */
    public View getRightView(){
    	return right_btn;
    }

    private void onRegisterListener() {
        left_back.setOnClickListener(this);
        right_btn.setOnClickListener(this);
    }

    /**
     * Base variant used by every other layout method: it shows top_layout, sets the back and
     * search icons, and sets the title from bundle. The other methods then hide the right button
     * or swap its icon.
     */
    private void onShowGeneralTitleLayout() {
        mAct.findViewById(R.id.top_layout).setVisibility(View.VISIBLE);
        left_back.setImageResource(R.drawable.btn_back_white_normal);
        
        Log.d("TAG", "VALUE:" + bundle.getString(VALUE));
        tv_title.setText(bundle.getString(VALUE));
        right_btn.setImageResource(R.drawable.btn_search_bg);
    }

    private void onShowNoRightButtonTitleLayout() {
        onShowGeneralTitleLayout();
        // None of the variants set the right button visible again, so once hidden it stays hidden
        // until other code shows it.
        right_btn.setVisibility(View.GONE);
    }

    private void onShowChatTitleLayout() {
        onShowGeneralTitleLayout();
        right_btn.setImageResource(R.drawable.btn_personal_info);
    }

    private void onEditPersonalInfoTitleLayout() {
        onShowGeneralTitleLayout();
        right_btn.setImageResource(R.drawable.img_save);
    }

    private void onShowSchoolMateAndColleagueTitleLayout() {
        onShowNoRightButtonTitleLayout();
    }

    private void onShowMedicineToolTitleLayout() {
        onShowGeneralTitleLayout();
    }

    private void onShowGrowingExperienceTitleLayout() {
        onShowNoRightButtonTitleLayout();
    }

    private void onShowMedicineDetailTitleLayout() {
        onShowGeneralTitleLayout();
    }

    private void onShowAddTongDaoTitleLayout() {
        onShowNoRightButtonTitleLayout();
    }

    private void onSettingTitleLayout() {
        onShowNoRightButtonTitleLayout();
    }

    private void onIknowodoctorSchoolTitleLayout() {
        onShowNoRightButtonTitleLayout();
    }

    private void onEditWorkAndEduInfoTitleLayout() {
        onShowGeneralTitleLayout();
        right_btn.setImageResource(R.drawable.img_delete);
    }

    private void onAddHospitalTitleLayout() {
        onShowGeneralTitleLayout();
        right_btn.setImageResource(R.drawable.img_delete);
    }

    private void onSelectInfoTitleLayout() {
        Log.d("TAG", "onSelectInfoTitleLayout");
        onShowGeneralTitleLayout();
    }

    private void onDocWarehouseTitleLayout() {
        onShowNoRightButtonTitleLayout();
    }
    private void onAdDetailTitleLayout(){
    	onShowNoRightButtonTitleLayout();
    }

    private void changeTitle(String title) {
        Log.d("TAG", "title" + title);
        tv_title.setText(title);
    }

    @Override
    public void update(Observable observable, Object val) {
        if (val != null) {
            // Only Bundle payloads are accepted; a non-null value of any other type, such as the
            // Integer from updateUI(int), fails this cast.
            bundle = (Bundle) val;
            // A missing ID key reads as 0 from getInt; an id that matches no case leaves the
            // layout as it was.
            changeLayout(bundle.getInt(ID));
            // The title is set again after changeLayout, so ids without a case still get their
            // title updated.
            changeTitle(bundle.getString(VALUE));
        }
    }

    private void changeLayout(int id) {
        // For example, CHAT_TITLE_LAYOUT_INDEX runs the general layout and then swaps the right
        // icon to the personal info image. SETTING_TITLE_LAYOUT_INDEX runs the general layout and
        // then hides the right button.
        switch (id) {
            case Contants.TitleLayoutStyle.CHAT_TITLE_LAYOUT_INDEX:// ChatRoot的标头
                onShowChatTitleLayout();
                break;
            case Contants.TitleLayoutStyle.SCHOOLMATE_AND_COLLEAGUE_TITLE_LAYOUT_INDEX:
                onShowSchoolMateAndColleagueTitleLayout();
                break;
            case Contants.TitleLayoutStyle.GROWING_EXPERIENCE_TITLE_LAYOUT_INDEX:
                onShowGrowingExperienceTitleLayout();
                break;
            case Contants.TitleLayoutStyle.MEDICINE_TOOL_TITLE_LAYOUT_INDEX:// 工具的标头
                onShowMedicineToolTitleLayout();
                break;
            case Contants.TitleLayoutStyle.MEDICINE_DETAIL_TITLE_LAYOUT_INDEX:// Item上的标头
                onShowMedicineDetailTitleLayout();
                break;
            case Contants.TitleLayoutStyle.ADD_TONGDAO_TITLE_LAYOUT_INDEX:// 添加同道好友
                onShowAddTongDaoTitleLayout();
                break;
            case Contants.TitleLayoutStyle.SETTING_TITLE_LAYOUT_INDEX:// 设置界面
                onSettingTitleLayout();
                break;
            case Contants.TitleLayoutStyle.EDIT_PERSONAO_INFO_LAYOUT_INDEX:// 个人资料
                onEditPersonalInfoTitleLayout();
                break;
            case Contants.TitleLayoutStyle.IKNOWODOCTOR_SCHOOL_TITLE_LAYOUT_INDEX:// 名医大学
                onIknowodoctorSchoolTitleLayout();
                break;
            case Contants.TitleLayoutStyle.EDIT_WORK_EDU_TITLE_LAYOUT_INDEX:
                onEditWorkAndEduInfoTitleLayout();
                break;
            case Contants.TitleLayoutStyle.ADD_HOSPITAL_TITLE_LAYOUT_INDEX:// 添加医院
                onAddHospitalTitleLayout();
                break;
            case Contants.TitleLayoutStyle.SELECTOR_INFO_TITLE_LAYOUT_INDEX:// 筛选个人信息
                onSelectInfoTitleLayout();
                break;
            case Contants.TitleLayoutStyle.DOC_WAREHOUSE_TITLE_LAYOUT_INDEX:
                onDocWarehouseTitleLayout();
                break;
            case Contants.TitleLayoutStyle.AD_DETAIL_TITLE_LAYOUT_INDEX:// 广告详情
            	onAdDetailTitleLayout();
            	break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_home_title_left:
                // Both the log line and the callback are skipped when no listener is set.
                if (mListener != null) {
                    Log.d("left", "on click left button");
                }
                if (mListener != null)
                    mListener.onLeftButtonClick(v);
                break;
            case R.id.ib_home_title_right:
                if (mListener != null) {
                    mListener.onRightButtonClick(v);
                }
                break;
            default:
                break;
        }

    }
}

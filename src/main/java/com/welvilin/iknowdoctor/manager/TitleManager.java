package com.welvilin.iknowdoctor.manager;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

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
    private Bundle bundle = null;

    private static TitleManager instance = new TitleManager();

    private TitleManager() {

    }

    public static TitleManager getInstance() {
        return instance;
    }

    public void init(Activity act) {
        mAct = act;
        left_back = (ImageButton) mAct.findViewById(R.id.ib_home_title_left);
        tv_title = (TextView) mAct.findViewById(R.id.ib_home_title_text);
        right_btn = (ImageButton) mAct.findViewById(R.id.ib_home_title_right);
        onRegisterListener();
    }

    public void setOnTitleButtonClickCallBack(OnTitleButtonClickCallBack listener) {
        this.mListener = listener;
    }
    
    public View getRightView(){
    	return right_btn;
    }

    private void onRegisterListener() {
        left_back.setOnClickListener(this);
        right_btn.setOnClickListener(this);
    }

    private void onShowGeneralTitleLayout() {
        mAct.findViewById(R.id.top_layout).setVisibility(View.VISIBLE);
        left_back.setImageResource(R.drawable.btn_back_white_normal);
        
        Log.d("TAG", "VALUE:" + bundle.getString(VALUE));
        tv_title.setText(bundle.getString(VALUE));
        right_btn.setImageResource(R.drawable.btn_search_bg);
    }

    private void onShowNoRightButtonTitleLayout() {
        onShowGeneralTitleLayout();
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
            bundle = (Bundle) val;
            changeLayout(bundle.getInt(ID));
            changeTitle(bundle.getString(VALUE));
        }
    }

    private void changeLayout(int id) {
        switch (id) {
            case 10001:// ChatRoot的标头
                onShowChatTitleLayout();
                break;
            case 10002:
                onShowSchoolMateAndColleagueTitleLayout();
                break;
            case 10003:
                onShowGrowingExperienceTitleLayout();
                break;
            case 10004:// 工具的标头
                onShowMedicineToolTitleLayout();
                break;
            case 10005:// Item上的标头
                onShowMedicineDetailTitleLayout();
                break;
            case 10006:// 添加同道好友
                onShowAddTongDaoTitleLayout();
                break;
            case 10007:// 设置界面
                onSettingTitleLayout();
                break;
            case 10008:// 个人资料
                onEditPersonalInfoTitleLayout();
                break;
            case 10009:// 名医大学
                onIknowodoctorSchoolTitleLayout();
                break;
            case 10010:
                onEditWorkAndEduInfoTitleLayout();
                break;
            case 10011:// 添加医院
                onAddHospitalTitleLayout();
                break;
            case 10012:// 筛选个人信息
                onSelectInfoTitleLayout();
                break;
            case 10013:
                onDocWarehouseTitleLayout();
                break;
            case 10014:// 广告详情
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

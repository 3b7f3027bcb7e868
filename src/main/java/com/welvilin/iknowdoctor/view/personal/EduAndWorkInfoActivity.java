/*
 * Shows a user's education and work history as two lists of rows loaded from a server by GET.
 * onBuild starts the load, and processData uses Gson to turn the JSON reply into two bean lists,
 * each of which rebuilds its container. Tapping a row or an add button opens
 * EduAndWorkInfoDetailActivity for a result, and an alter or delete result reloads everything. The
 * title bar is set up through TitleManager and ObserverManager when onTitleLayoutChange is called.
 */
package com.welvilin.iknowdoctor.view.personal;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.welvilin.iknowdoctor.Contants;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.base.BaseActivity;
import com.welvilin.iknowdoctor.callback.OnTitleButtonClickCallBack;
import com.welvilin.iknowdoctor.entity.EduAndWorkBean;
import com.welvilin.iknowdoctor.entity.EduAndWorkBean.EduInfoBean;
import com.welvilin.iknowdoctor.entity.EduAndWorkBean.WorkInfoBean;
import com.welvilin.iknowdoctor.manager.ObserverManager;
import com.welvilin.iknowdoctor.manager.TitleManager;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.gui_edu_and_work_info)
public class EduAndWorkInfoActivity extends BaseActivity implements View.OnClickListener, OnTitleButtonClickCallBack {
    /**
     * Replaced whole by processData on each successful load, and emptied in onDestroy.
     */
    private List<EduInfoBean> eduData = new ArrayList<>();
    private List<WorkInfoBean> workData = new ArrayList<>();
    @ViewInject(R.id.edu_layout)
    private LinearLayout eduContainer;
    @ViewInject(R.id.work_layout)
    private LinearLayout workContainer;

    /**
     * Only ALTER and DEL are matched in onActivityResult, where they trigger a reload.
     */
    public static final int DEL_INFO_RESULT_CODE = 1001;// 删除教育 或 工作经历
    public static final int ADD_INFO_RESULT_CODE = 1002;// 添加教育 或 工作经历
    public static final int ALTER_INFO_RESULT_CODE = 1003;// 修改教育 或 工作经历

    @Override
    protected void onBuild(Bundle savedInstanceState) {
        onLoadData();
    }

    @Override
    public void onTitleLayoutChange() {
        changeTitleLayout();
    }

    private void changeTitleLayout() {
        Bundle bundle = new Bundle();
        // The style index and title text travel together in one bundle, which goes out through
        // ObserverManager after TitleManager is initialised and given this activity as its button
        // callback.
        bundle.putInt("key", Contants.TitleLayoutStyle.GROWING_EXPERIENCE_TITLE_LAYOUT_INDEX);
        bundle.putString("value", getString(R.string.str_grow_experience));

        TitleManager.getInstance().init(this);
        TitleManager.getInstance().setOnTitleButtonClickCallBack(this);

        ObserverManager.getInstance().updateUI(bundle);
    }

    private void onLoadData() {
        String url = "https://api.example/user/experience/geteduworklist" + getparams();
        // Only a successful request is acted on; on failure the rows already shown stay as they
        // are.
        HttpUtil.sendGet(this, url, new HttpUtil.onComplete() {
            @Override
            public void onResult(boolean isSuccess, Object result) {
                if (isSuccess) {
                    processData(result.toString());
                }
            }
        });
    }

    private void processData(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // A code of "1" means success; any other code shows the server's message as a toast. A
            // missing key throws JSONException, which is only printed, so the screen keeps its old
            // rows.
            if (jsonObject.getString("code").equals("1")) {
                // The cast requires "data" to be a JSON object.
                JSONObject dataObject = (JSONObject) jsonObject.get("data");
                Gson gson = new Gson();
                // getString returns the field's JSON text, which Gson parses into a typed list;
                // the anonymous TypeToken keeps the generic element type.
                eduData = gson.fromJson(dataObject.getString("edu"), new TypeToken<List<EduInfoBean>>() {
                }.getType());

                workData = gson.fromJson(dataObject.getString("work"), new TypeToken<List<WorkInfoBean>>() {
                }.getType());

                initEduData(eduData);
                initWorkData(workData);
            } else {
                ToastUtil.showShort(this, jsonObject.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Query string: user id, device fingerprint and current timestamp
    private String getparams() {
        StringBuffer sb = new StringBuffer();
        // Builds "?uid=…&device_token=…&timestamp=…", using the stored uid, the build fingerprint
        // and the current time in milliseconds.
        sb.append("?").append("uid").append("=").append(ICommonUtil.getUserInfo(this, "uid")).append("&")
                .append("device_token").append("=").append(Build.FINGERPRINT).append("&").append("timestamp")
                .append("=").append(String.valueOf(System.currentTimeMillis()));
        return sb.toString();
    }

    private void initEduData(List<EduInfoBean> data) {
        // Clearing first keeps a reload from duplicating rows; a null or empty list leaves the
        // section empty.
        eduContainer.removeAllViews();
        if (data != null && data.size() > 0) {
            for (EduInfoBean eduInfoBean : data) {
                addItem(eduInfoBean);
            }
        }
    }

    private void initWorkData(List<WorkInfoBean> data) {
        workContainer.removeAllViews();
        if (data != null && data.size() > 0) {
            for (WorkInfoBean workInfoBean : data) {
                addItem(workInfoBean);
            }
        }
    }

    /**
     * Shared by both addItem overloads and never reset. Because edu rows are built before work
     * rows, two edu items and three work items get tags 0,1 then 2,3,4, and a reload continues
     * from 5.
     */
    private int childTag = 0;

    private void addItem(WorkInfoBean data) {
        View view = View.inflate(this, R.layout.gui_edu_and_work_info_item, null);
        // The click listener captures childTag before the increment below, so it carries the same
        // value as the view's tag.
        setOnItemClick(view, data, EduAndWorkInfoDetailActivity.WORK_TYPE, childTag);
        TextView name = (TextView) view.findViewById(R.id.tv_place_name);
        TextView depart = (TextView) view.findViewById(R.id.tv_depart);
        TextView dynamicTwo = (TextView) view.findViewById(R.id.tv_dynamic_one);
        TextView tvNum = (TextView) view.findViewById(R.id.tv_num);

        name.setText(data.hospital_name);
        depart.setText(data.category);

        setDynamicUI(tvNum, data.num, data.num + "个同事");
        dynamicTwo.setText(data.title_name);
        view.setTag(childTag++);
        // Inserting at index 0 shows rows in reverse list order, with the last item on top.
        workContainer.addView(view, 0);
    }

    private void addItem(EduInfoBean data) {
        View view = View.inflate(this, R.layout.gui_edu_and_work_info_item, null);
        setOnItemClick(view, data, EduAndWorkInfoDetailActivity.EDU_TYPE, childTag);
        TextView name = (TextView) view.findViewById(R.id.tv_place_name);
        TextView depart = (TextView) view.findViewById(R.id.tv_depart);
        TextView dynamicTwo = (TextView) view.findViewById(R.id.tv_dynamic_one);
        TextView tvNum = (TextView) view.findViewById(R.id.tv_num);
        name.setText(data.school_name);
        depart.setText(data.subject);

        setDynamicUI(tvNum, data.num, data.num + "个校友");
        // Keeps the first four characters, e.g. "2010-09" becomes "2010级". A bgn_year shorter than
        // four characters or null throws here.
        dynamicTwo.setText(data.bgn_year.substring(0, 4) + "级");
        view.setTag(childTag++);
        eduContainer.addView(view, 0);
    }

    /**
     * A count of zero or less hides the label instead of showing "0个…".
     */
    private void setDynamicUI(TextView tv, int num, String text) {
        if (num > 0) {
            tv.setText(text);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * Rows always open the detail screen in alter/delete mode, passing their own bean, type and
     * tag.
     */
    private void setOnItemClick(View view, final EduAndWorkBean data, final int objType, final int tag) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterDetailUI(data, objType, EduAndWorkInfoDetailActivity.ALTER_AND_DEL_TYPE, tag);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result intent is ignored even if the result code matches.
        if (data != null) {
            switch (resultCode) {
                case ALTER_INFO_RESULT_CODE:
                case DEL_INFO_RESULT_CODE:
                    onLoadData();
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    @OnClick({R.id.add_wrok_info, R.id.add_edu_info})
    public void onClick(View v) {
        // Both add buttons open the detail screen in add mode with no data and tag -1; any id
        // other than add_edu_info is treated as work.
        enterDetailUI(null, v.getId() == R.id.add_edu_info ? EduAndWorkInfoDetailActivity.EDU_TYPE
                : EduAndWorkInfoDetailActivity.WORK_TYPE, EduAndWorkInfoDetailActivity.ADD_TYPE, -1);
    }

    private void enterDetailUI(EduAndWorkBean data, int objType, int operate_type, int tag) {
        Intent intent = new Intent(this, EduAndWorkInfoDetailActivity.class);
        intent.putExtra("sourceData", data);
        intent.putExtra("dataType", objType);
        intent.putExtra("tag", tag);
        intent.putExtra("operateType", operate_type);
        // Request code 9999 is not checked in onActivityResult; only the result code decides what
        // happens.
        startActivityForResult(intent, 9999);
    }

    @Override
    protected void onDestroy() {
        // Lists and containers are emptied before the base class finishes destroying the activity.
        eduData.clear();
        workData.clear();
        eduContainer.removeAllViews();
        workContainer.removeAllViews();
        super.onDestroy();
    }

    @Override
    public void onLeftButtonClick(View view) {
        this.finish();
    }

    @Override
    public void onRightButtonClick(View view) {

    }
}

/*
 * Lists contacts as maps holding name, status and user_id, where the status picks one of three
 * labels. Only status-0 rows have an enabled status button. Tapping one sends an add-relation
 * request, marks the row as pending right away, disables the button and records an analytics
 * event. The server's message is shown as a toast when the reply arrives.
 */
package com.welvilin.iknowdoctor.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.util.HttpUtil;
import com.welvilin.iknowdoctor.util.ICommonUtil;
import com.welvilin.iknowdoctor_lib.adapter.CommonAdapter;
import com.welvilin.iknowdoctor_lib.adapter.CommonViewHolder;
import com.welvilin.iknowdoctor_lib.utils.ToastUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RelationAdapter extends CommonAdapter<Map<String, Object>> {

	Context context;
	private int mChannel;

	public RelationAdapter(Context c, List<Map<String, Object>> list, int channel) {
		super(c, list);
		this.context = c;
		this.mChannel = channel;
	}

	/**
	 * Indexed directly by the integer status, so status must be 0, 1 or 2.
	 */
	public static final String[] STATUS = { "添加", "等待验证", "已添加" };

	@Override
	public int[] getResId() {
		return new int[] { R.id.tv_friend_name, R.id.tv_friend_status };
	}

	@Override
	public void setTag(CommonViewHolder holder) {

	}

	@Override
	public void bindData(int position, CommonViewHolder holder) {

		final Map<String, Object> bean = (Map<String, Object>) getItem(position);
		final TextView tvStauts = holder.getView(TextView.class, R.id.tv_friend_status);
		TextView tvName = holder.getView(TextView.class, R.id.tv_friend_name);
		// The status is parsed from its string form, so a non-numeric value throws
		// NumberFormatException.
		final int status = Integer.parseInt(bean.get("status").toString());
		// Only status 0 can be added, so the button is enabled only for it.
		if (status == 0) {
			tvStauts.setEnabled(true);
		} else {
			tvStauts.setEnabled(false);
		}
		tvStauts.setText(STATUS[status]);
		tvName.setText(bean.get("name").toString());
		tvStauts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (status == 0) {
					addRelativeRequest(bean.get("user_id").toString());
					// The map is set to 1 before any reply comes back, so rebinding this row shows
					// the pending label even if the request later fails.
					bean.put("status", 1);
					tvStauts.setText(STATUS[1]);
					tvStauts.setEnabled(false);
					Map<String, String> map = new HashMap<String, String>();
					map.put("user_id", bean.get("user_id").toString());
					MobclickAgent.onEvent(context,"click_alumnifriend", map);
				}
			}
		});
	}

	protected void addRelativeRequest(String tid) {
		// Uses mContext, inherited from CommonAdapter, to send the request and show its toast.
		HttpUtil.sendPost(mContext, "https://m.service-host.example/user/person/addrelation", getParams(tid), new HttpUtil.onComplete() {

			@Override
			public void onResult(boolean isSuccess, Object result) {
				if (isSuccess) {
					JSONObject JSON;
					try {

						JSON = new JSONObject(result.toString());

						// Shows the reply's "message" field. A JSON parse error is only printed.
						ToastUtil.show(mContext, JSON.get("message").toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		});

	}

	private RequestParams getParams(String tid) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", ICommonUtil.getUserInfo(context, "uid"));
		params.addBodyParameter("tid", tid);
		// The channel passed to the constructor is sent with every add request.
		params.addBodyParameter("channel", String.valueOf(mChannel));

		return params;
	}

	@Override
	public View getLayout(int position, CommonViewHolder holder) {
		return getContentView(R.layout.gui_friend_list_item);
	}
}

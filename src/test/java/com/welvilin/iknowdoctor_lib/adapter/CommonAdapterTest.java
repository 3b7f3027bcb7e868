package com.welvilin.iknowdoctor_lib.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.adapter.HospitalAndDepartmentAndJobAdapter;
import com.welvilin.iknowdoctor.entity.TempBean;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The base of the picker lists' adapters: refreshed with the list it holds, emptied and filled again, in a list on screen. */
@RunWith(RobolectricTestRunner.class)
public class CommonAdapterTest {

	private static List<TempBean> values(String... values) {
		List<TempBean> list = new ArrayList<TempBean>();
		for (String value : values) {
			TempBean bean = new TempBean();
			bean.setValue(value);
			list.add(bean);
		}
		return list;
	}

	/** The rows the list shows once laid out, e.g. "[北京, 上海]". */
	private static String shown(ListView list) {
		// The list lays out its rows only when the looper runs, so it idles before the children
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> rows = new ArrayList<String>();
		// Only rows on screen are children, which holds all of them at these sizes.
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.provicesName)).getText().toString());
		}
		return rows.toString();
	}

	@Test
	public void theListShowsItsRowsAfterARefreshAClearAndANewList() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ListView list = new ListView(activity);
		activity.setContentView(list);
		// Built with null, so the rows come only from reSetData.
		HospitalAndDepartmentAndJobAdapter adapter = new HospitalAndDepartmentAndJobAdapter(activity, null);
		list.setAdapter(adapter);
		List<TempBean> items = values("北京", "上海");
		adapter.reSetData(items);
		assertEquals("[北京, 上海]", shown(list));
		items.add(values("广州").get(0)); // changed in place and handed back
		adapter.reSetData(items);
		assertEquals("[北京, 上海, 广州]", shown(list));
		adapter.clear();
		adapter.reSetData(values("天津", "深圳", "重庆")); // emptied and filled again before the list is drawn: its rows are reused
		assertEquals("[天津, 深圳, 重庆]", shown(list));
		adapter.clear();
		// A clear alone must empty the rows on screen.
		assertEquals("[]", shown(list));

		HospitalAndDepartmentAndJobAdapter unshown = new HospitalAndDepartmentAndJobAdapter(activity, values("重庆"));
		unshown.clear(); // before any row was drawn
		// A clear before any row was drawn still empties the count.
		assertEquals(0, unshown.getCount());
	}
}

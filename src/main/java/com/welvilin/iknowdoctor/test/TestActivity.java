/*
 * Opens the xUtils database for the test context, queries HospitalBean rows whose city matches the
 * LIKE pattern "同济", and logs each hospital name. The pattern has no wildcards, so it matches only
 * that exact text. A DbException fails the test; otherwise it passes whatever rows come back,
 * including none.
 */
package com.welvilin.iknowdoctor.test;

import android.test.AndroidTestCase;
import android.util.Log;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.welvilin.iknowdoctor.entity.HospitalBean;

import java.util.List;

public class TestActivity extends AndroidTestCase{

	public void testSearch() {
		DbUtils db = DbUtils.create(getContext());
		try {
			final List<HospitalBean> lists = db.findAll(Selector.from(HospitalBean.class)
					.and(WhereBuilder.b("city", "LIKE", "同济")));
			if (lists != null) {
				if (lists.size() > 0) {
					for (HospitalBean bean : lists) {
						Log.d("TAG", bean.getHospital_name());
					}
				}
			}
		} catch (DbException e) {
			fail(e.getMessage());
		}
		
	}
}

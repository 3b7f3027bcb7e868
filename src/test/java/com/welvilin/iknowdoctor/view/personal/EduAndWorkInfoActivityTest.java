/*
 * Exercises the education and work history screen and its detail screen in Robolectric, with the
 * logged-in user's entries kept in the shared server store. Each step taps a view, builds the
 * activity Robolectric recorded as started, and returns results by hand: open() builds the detail
 * screen, pick() walks SelectorInfoActivity level by level, pickDate(), scroll() and popupView()
 * drive the wheel popups, and returnTo() waits for the detail screen to finish before giving its
 * result to the history screen. Entries are checked both in the history layout's rows and in the
 * user's work list in the store.
 */
package com.welvilin.iknowdoctor.view.personal;

import static com.welvilin.iknowdoctor.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.TestSupport;
import com.welvilin.iknowdoctor.app.MyApplication;
import com.welvilin.iknowdoctor.entity.DepartBean;
import com.welvilin.iknowdoctor.entity.TempBean;
import com.welvilin.iknowdoctor.view.SelectorInfoActivity;
import com.welvilin.iknowdoctor.widget.weel.WheelView;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

/** My education and work history, and adding, editing and deleting an entry. */
@RunWith(RobolectricTestRunner.class)
public class EduAndWorkInfoActivityTest {

	@Test
	public void workEntryIsAddedShownEditedAndDeleted() throws Exception {
		Store.User me = TestSupport.loggedIn("孙丽");
		Activity history = Robolectric.buildActivity(EduAndWorkInfoActivity.class).setup().get();
		ViewGroup work = (ViewGroup) history.findViewById(R.id.work_layout);
		// The add button opens an empty detail screen for a new work entry.
		Activity detail = open(history, history.findViewById(R.id.add_wrok_info));
		// Three levels are walked: province, city, then hospital.
		pick(detail, R.id.layout_add_name, "北京", "北京", "北京市中医医院");
		pick(detail, R.id.layout_add_major, "内科", "消化内科");
		// On the work form this row carries the title, which the history row shows as
		// tv_dynamic_one.
		pick(detail, R.id.layout_add_time, "主治医师");
		// On the work form this row holds the start date, set a year before the day offered.
		pickDate(detail, R.id.layout_add_end_time, -1);
		// Marks the entry as the current job.
		detail.findViewById(R.id.cb_now_work).performClick();
		detail.findViewById(R.id.btn_add_finish).performClick();
		returnTo(history, detail);
		idleUntil(() -> work.getChildCount() == 1);
		assertEquals("北京市中医医院", text(work, R.id.tv_place_name));
		assertEquals("消化内科", text(work, R.id.tv_depart));
		assertEquals("主治医师", text(work, R.id.tv_dynamic_one));

		// the current job cannot be deleted; once it has an end date after the start, it can
		View current = work.getChildAt(0);
		detail = open(history, current);
		// The title's right button deletes; on a current job it only shows a toast.
		detail.findViewById(R.id.ib_home_title_right).performClick();
		assertEquals("不能删除的当前工作", ShadowToast.getTextOfLatestToast());
		// Unchecks the current job so that an end date can be set.
		detail.findViewById(R.id.cb_now_work).performClick();
		// On the work form this row holds the end date; today is after the start picked a year
		// earlier, so it is accepted.
		pickDate(detail, R.id.layout_add_degree, 0);
		detail.findViewById(R.id.btn_add_finish).performClick();
		returnTo(history, detail);
		// The history rebuilds its rows on return, so a different child at index 0 marks the
		// refresh.
		idleUntil(() -> work.getChildAt(0) != current);
		// The store keeps is_working as 0 once the entry has an end.
		assertEquals(0, me.work.get(0).get("is_working"));

		detail = open(history, work.getChildAt(0));
		// Without a current job the same button deletes, and the screen finishes.
		detail.findViewById(R.id.ib_home_title_right).performClick();
		returnTo(history, detail);
		idleUntil(() -> work.getChildCount() == 0);
		assertTrue(me.work.isEmpty());
	}

	@Test
	public void educationEntryKeepsTheSchoolSubjectYearAndDegreePicked() throws Exception {
		TestSupport.loggedIn("周敏");
		Activity history = Robolectric.buildActivity(EduAndWorkInfoActivity.class).setup().get();
		ViewGroup edu = (ViewGroup) history.findViewById(R.id.edu_layout);
		Activity detail = open(history, history.findViewById(R.id.add_edu_info));
		pick(detail, R.id.layout_add_name, "湖北", "武汉", "武汉医学院");
		pick(detail, R.id.layout_add_major, "临床医学", "外科学");
		// On the education form this row holds the year, which the history row shows as
		// tv_dynamic_one.
		pickDate(detail, R.id.layout_add_time, 0);
		String year = ((TextView) detail.findViewById(R.id.tv_add_time)).getText().toString();
		// Accepts whatever degree the wheel starts on; the test reads it back rather than choosing
		// one.
		detail.findViewById(R.id.layout_add_degree).performClick();
		popupView(R.id.btn_pop_ok).performClick();
		String degree = ((TextView) detail.findViewById(R.id.tv_add_degree)).getText().toString();
		detail.findViewById(R.id.btn_add_finish).performClick();
		returnTo(history, detail);
		idleUntil(() -> edu.getChildCount() == 1);
		assertEquals("武汉医学院", text(edu, R.id.tv_place_name));
		assertEquals("外科学", text(edu, R.id.tv_depart));
		assertEquals(year, text(edu, R.id.tv_dynamic_one));

		detail = open(history, edu.getChildAt(0));
		// The reopened entry shows the degree that was saved.
		assertEquals(degree, ((TextView) detail.findViewById(R.id.tv_add_degree)).getText().toString());
	}

	@Test
	public void emptyRowsAndAnEndDateNotAfterTheStartAreRefused() throws Exception {
		TestSupport.loggedIn("吴刚");
		Activity history = Robolectric.buildActivity(EduAndWorkInfoActivity.class).setup().get();
		Activity detail = open(history, history.findViewById(R.id.add_wrok_info));
		// Finishing with nothing filled in is refused.
		detail.findViewById(R.id.btn_add_finish).performClick();
		assertEquals("请填入所有信息", ShadowToast.getTextOfLatestToast());

		pickDate(detail, R.id.layout_add_end_time, 0); // with no date set, the picker offers today
		LocalDate today = LocalDate.now();
		// The date text is year-month-day with no zero padding.
		assertEquals(today.getYear() + "-" + today.getMonthValue() + "-" + today.getDayOfMonth(),
				((TextView) detail.findViewById(R.id.tv_add_end_time)).getText().toString());
		// The end date equals the start, which is not after it, so it is refused and the end stays
		// empty.
		pickDate(detail, R.id.layout_add_degree, 0);
		assertEquals("结束时间必须大于起始时间", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) detail.findViewById(R.id.tv_add_degree)).getText().toString());
		assertFalse(detail.isFinishing());
	}

	@Test
	public void aChangeTheServerRefusesKeepsTheScreenOpen() throws Exception {
		Store.User me = TestSupport.loggedIn("陈静");
		Activity history = Robolectric.buildActivity(EduAndWorkInfoActivity.class).setup().get();
		ViewGroup work = (ViewGroup) history.findViewById(R.id.work_layout);
		Activity detail = open(history, history.findViewById(R.id.add_wrok_info));
		pick(detail, R.id.layout_add_name, "上海", "上海", "上海市第六人民医院");
		pick(detail, R.id.layout_add_major, "外科", "骨科");
		pick(detail, R.id.layout_add_time, "住院医师");
		detail.findViewById(R.id.cb_now_work).performClick();
		detail.findViewById(R.id.btn_add_finish).performClick();
		returnTo(history, detail);
		idleUntil(() -> work.getChildCount() == 1);

		// the entry is removed elsewhere (another phone) while it is open here
		Activity open = open(history, work.getChildAt(0));
		// The store's lock is held while the entry list is cleared.
		synchronized (StubServer.STORE) {
			me.work.clear();
		}
		// Saving an entry that no longer exists is refused with a toast, and the screen stays
		// open.
		open.findViewById(R.id.btn_add_finish).performClick();
		idleUntil(() -> "该经历不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(open.isFinishing());
	}

	@Test
	public void pickerRowsWithoutAValueEndThePick() throws Exception {
		TestSupport.loggedIn("钱芳");
		// Two extra department rows: one with a first level only, the other with an empty first
		// level, saved later.
		DepartBean noSub = new DepartBean(), none = new DepartBean();
		noSub.category_one = "儿科"; // beside the row whose category_two is ''
		none.category_one = "";
		MyApplication.dbUtils.saveBindingId(noSub);
		try {
			Activity history = Robolectric.buildActivity(EduAndWorkInfoActivity.class).setup().get();
			Activity detail = open(history, history.findViewById(R.id.add_wrok_info));
			// The pick ends at the first level because that row's second level has no value.
			pick(detail, R.id.layout_add_major, "儿科");
			assertEquals("儿科", ((TextView) detail.findViewById(R.id.tv_add_major)).getText().toString());

			MyApplication.dbUtils.saveBindingId(none); // an empty first level: nothing to pick
			detail.findViewById(R.id.layout_add_major).performClick();
			Activity selector = Robolectric.buildActivity(SelectorInfoActivity.class,
					shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();
			// With an empty first level the selector finishes at once and returns no data extra.
			assertTrue(selector.isFinishing());
			assertNull(shadowOf(selector).getResultIntent().getSerializableExtra("data"));
		} finally {
			// Cleanup takes the rows out again for the other tests; none is deleted only if saving
			// gave it a non-zero id.
			MyApplication.dbUtils.delete(noSub);
			if (none.id != 0) {
				MyApplication.dbUtils.delete(none);
			}
		}
	}

	@Test
	public void pickersReportTheDegreeAndTheDayTheyShow() throws Exception {
		TestSupport.loggedIn("郑华");
		Activity history = Robolectric.buildActivity(EduAndWorkInfoActivity.class).setup().get();
		Activity detail = open(history, history.findViewById(R.id.add_edu_info));
		detail.findViewById(R.id.layout_add_degree).performClick();
		((WheelView) popupView(R.id.weel)).setCurrentItem(5); // the middle row, where the wheel wraps, shows 专科
		popupView(R.id.btn_pop_ok).performClick();
		TextView degree = (TextView) detail.findViewById(R.id.tv_add_degree);
		// The label shows the degree and the tag keeps its index, 0.
		assertEquals("专科 0", degree.getText() + " " + degree.getTag());

		// January 31st is picked; a later popup turns its month to February and is closed; the next one still offers the 31st
		detail.findViewById(R.id.layout_add_time).performClick();
		scroll(R.id.weel_month, 11); // January
		((WheelView) popupView(R.id.weel_day)).setCurrentItem(29); // the 31st
		popupView(R.id.btn_pop_ok).performClick();
		TextView time = (TextView) detail.findViewById(R.id.tv_add_time);
		// The tag holds year-month-day without padding, in the current year.
		String picked = LocalDate.now().getYear() + "-1-31";
		assertEquals(picked, time.getTag());
		detail.findViewById(R.id.layout_add_time).performClick();
		// The closed popup's February must not overwrite the stored January 31st; the next popup,
		// confirmed untouched, gives back the same tag.
		scroll(R.id.weel_month, 0); // February
		popupView(R.id.btn_pop_close).performClick();
		detail.findViewById(R.id.layout_add_time).performClick();
		popupView(R.id.btn_pop_ok).performClick();
		assertEquals(picked, time.getTag());
	}

	/** Turns a wheel of the latest popup to the item as a finger would, the wheel coming to rest. */
	private static void scroll(int wheel, int item) {
		((WheelView) popupView(wheel)).setCurrentItem(item, true);
		// Two seconds of main-looper time let the animated scroll end on the item.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Taps the row, picks the values level by level in the selector it opens (each listed once) and hands the pick back. */
	private static void pick(Activity detail, int row, String... values) {
		// Each row starts the selector for a result.
		detail.findViewById(row).performClick();
		IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
		Activity selector = Robolectric.buildActivity(SelectorInfoActivity.class, started.intent).setup().get();
		ListView list = (ListView) selector.findViewById(R.id.provinces_listview);
		for (String value : values) {
			List<String> shown = new ArrayList<>();
			// Collects the values shown at this level from the adapter's TempBean items.
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				shown.add(((TempBean) list.getAdapter().getItem(i)).getValue());
			}
			// Fails when any value appears twice at one level.
			assertEquals("each choice is listed once: " + shown, new HashSet<>(shown).size(), shown.size());
			// Clicks the first row holding the wanted value, position and id both its index; the
			// loop then reads the same list again for the next level.
			list.performItemClick(null, shown.indexOf(value), shown.indexOf(value));
		}
		// The selector's result is handed to the detail screen by hand.
		shadowOf(detail).receiveResult(started.intent, shadowOf(selector).getResultCode(),
				shadowOf(selector).getResultIntent());
	}

	/** Taps the row and picks the date the popup offers, moved by whole years. */
	private static void pickDate(Activity detail, int row, int years) {
		detail.findViewById(row).performClick();
		WheelView year = (WheelView) popupView(R.id.weel_year);
		// Moves the year wheel relative to the item it opened on; the month and day wheels keep
		// the values offered.
		year.setCurrentItem(year.getCurrentItem() + years);
		popupView(R.id.btn_pop_ok).performClick();
	}

	private static View popupView(int id) {
		// Always the latest popup the application has shown, so each call reads whichever popup
		// the last tap opened.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup.getContentView().findViewById(id);
	}

	/** Taps the view and opens the detail screen that the history starts for a result. */
	private static Activity open(Activity history, View tapped) {
		tapped.performClick();
		// Builds the detail screen from the very intent the history started for a result, so it
		// sees the same extras.
		return Robolectric.buildActivity(EduAndWorkInfoDetailActivity.class,
				shadowOf(history).getNextStartedActivityForResult().intent).setup().get();
	}

	/** Waits for the detail screen to close after the stand-in answered and hands its result to the history. */
	private static void returnTo(Activity history, Activity detail) throws Exception {
		// The detail screen finishes only once the server has answered.
		idleUntil(detail::isFinishing);
		// receiveResult matches the pending request by the detail screen's starting intent.
		shadowOf(history).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(),
				shadowOf(detail).getResultIntent());
	}

	private static String text(ViewGroup list, int id) {
		// Reads from the first row only.
		return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
	}
}

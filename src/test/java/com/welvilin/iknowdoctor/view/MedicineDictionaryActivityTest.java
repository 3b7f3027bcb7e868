/*
 * Walks the drug dictionary's two levels in a single ListView: the list of drug classes, and after
 * a tap the drugs of one class. The test checks the row texts at each level and that tapping a
 * drug starts the detail page with its id and name. It also checks that the title bar's left
 * button and the back key go up a level before they close the page, and that the right button
 * opens search.
 */
package com.welvilin.iknowdoctor.view;

import static com.welvilin.iknowdoctor.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.welvilin.iknowdoctor.R;
import com.welvilin.iknowdoctor.TestSupport;
import com.welvilin.iknowdoctor.manager.ObserverManager;
import com.welvilin.iknowdoctor.manager.TitleManager;
import com.welvilin.iknowdoctor.view.search.SearchActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The drug dictionary, its classes, the drugs of one and back; search from its title bar. */
@RunWith(RobolectricTestRunner.class)
public class MedicineDictionaryActivityTest {

	/**
	 * Builds each row with a null convertView, so each is a fresh row, and reads its provicesName
	 * text.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.provicesName)).getText().toString());
		}
		return names;
	}

	@Test
	public void classesThenDrugsOfOneThenBackAndSearch() throws Exception {
		TestSupport.loggedIn("孙悦");
		ObserverManager.getInstance().addObserver(TitleManager.getInstance()); // as the launcher does
		MedicineDictionaryActivity dictionary = Robolectric.buildActivity(MedicineDictionaryActivity.class).setup().get();
		assertEquals("药物宝典", ((TextView) dictionary.findViewById(R.id.ib_home_title_text)).getText().toString());
		ListView list = (ListView) dictionary.findViewById(R.id.medicine_listview);
		idleUntil(() -> list.getAdapter() != null);
		List<String> classes = List.of("心血管系统用药", "抗感染药", "消化系统用药");
		assertEquals(classes, names(list));

		// Position 1 is the second class, 抗感染药, and the same list switches to that class's two
		// drugs.
		list.performItemClick(null, 1, 1);
		assertEquals(List.of("阿莫西林胶囊", "左氧氟沙星片"), names(list));
		// Position 1 is now the second drug; the started intent must carry its name and id 107.
		list.performItemClick(null, 1, 1);
		Intent drug = shadowOf(dictionary).getNextStartedActivity();
		assertEquals(MedicineDetialActivity.class.getName(), drug.getComponent().getClassName());
		assertEquals("左氧氟沙星片", drug.getStringExtra("drug_title"));
		assertEquals("107", drug.getStringExtra("detail_id"));

		// At the drug level the left button goes back to the classes instead of finishing the
		// page.
		dictionary.findViewById(R.id.ib_home_title_left).performClick();
		assertEquals(classes, names(list));
		assertTrue(!dictionary.isFinishing());
		dictionary.findViewById(R.id.ib_home_title_right).performClick();
		Intent search = shadowOf(dictionary).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		// Search is opened with entrance 2; getIntExtra's default of 0 would make a missing extra
		// fail.
		assertEquals(2, search.getIntExtra("entrance", 0));
		// At the class level the back key finishes the dictionary.
		dictionary.onBackPressed();
		assertTrue(dictionary.isFinishing());
	}
}

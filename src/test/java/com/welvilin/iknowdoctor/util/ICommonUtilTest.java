/*
 * Pins down ICommonUtil rules by example: the phone number and password checks, the empty-field
 * check with its toast, reading the code field from server answers, and the relative and chat date
 * texts. The last test covers the storage helpers of SysComUtil and FileUtil.
 */
package com.welvilin.iknowdoctor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Rules of ICommonUtil that login, sign-up, the profile forms, the server answers and the lists rest on. */
@RunWith(RobolectricTestRunner.class)
public class ICommonUtilTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void inputChecks() {
		assertTrue(ICommonUtil.isTel("13800138000"));
		// A number beginning with 12 is refused, and so is the ten-digit number on the next line.
		assertFalse(ICommonUtil.isTel("12800138000"));
		assertFalse(ICommonUtil.isTel("1380013800"));
		// 6-20 characters of at least two kinds among letters, digits and symbols
		assertTrue(ICommonUtil.isPwd("abc123"));
		// A digit-and-symbol mix passes. Six letters or six digits fail because they hold only one
		// kind, "ab12" is too short, and the 21-character string is too long.
		assertTrue(ICommonUtil.isPwd("12345!"));
		assertFalse(ICommonUtil.isPwd("abcdef"));
		assertFalse(ICommonUtil.isPwd("123456"));
		assertFalse(ICommonUtil.isPwd("ab12"));
		assertFalse(ICommonUtil.isPwd("abcdefghij1234567890x"));

		EditText name = new EditText(context);
		EditText hospital = new EditText(context);
		name.setText("张三");
		// With the hospital field still empty the check fails and shows the fill-everything toast;
		// filling the field makes the same call pass.
		assertFalse(ICommonUtil.checkInputDataisNull(context, name, hospital));
		assertEquals("信息不能为空，请填写完整！", ShadowToast.getTextOfLatestToast());
		hospital.setText("协和医院");
		assertTrue(ICommonUtil.checkInputDataisNull(context, name, hospital));
	}

	@Test
	public void jsonCodeAsStringOrNumber() {
		// The code is read whether it is a quoted string or a number.
		assertEquals(1, ICommonUtil.getJsonCode(context, "{\"code\":\"1\",\"message\":\"ok\"}"));
		assertEquals(-99, ICommonUtil.getJsonCode(context, "{\"code\":-99,\"message\":\"请重新登录\"}"));
		// An HTML error page and an answer without a code field both give 0.
		assertEquals(0, ICommonUtil.getJsonCode(context, "<html>502 Bad Gateway</html>"));
		assertEquals(0, ICommonUtil.getJsonCode(context, "{\"message\":\"ok\"}"));
	}

	@Test
	public void dateFormats() {
		long now = System.currentTimeMillis();
		// longToDateStr yields "yyyy-MM-dd HH:mm:ss", the shape that getDataInterval and
		// getChatDateFromat parse back.
		String nowStr = ICommonUtil.longToDateStr(now);
		assertTrue(nowStr.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));

		// Under a minute reads as "just now", and 5 minutes or 3 hours back read as counts. An
		// older date falls back to the date alone, and null gives an empty string.
		assertEquals("刚刚", ICommonUtil.getDataInterval(nowStr));
		assertEquals("5分钟前", ICommonUtil.getDataInterval(ICommonUtil.longToDateStr(now - 5 * 60000)));
		assertEquals("3小时前", ICommonUtil.getDataInterval(ICommonUtil.longToDateStr(now - 3 * 3600000)));
		assertEquals("2014-03-05", ICommonUtil.getDataInterval("2014-03-05 10:00:00"));
		assertEquals("", ICommonUtil.getDataInterval(null));

		// For a time today the chat format keeps only HH:mm, which is characters 11 to 16. Another
		// day keeps the date and the minutes, and an empty input stays empty.
		assertEquals(nowStr.substring(11, 16), ICommonUtil.getChatDateFromat(nowStr));
		assertEquals("2014-03-05 10:00", ICommonUtil.getChatDateFromat("2014-03-05 10:00:00"));
		assertEquals("", ICommonUtil.getChatDateFromat(""));

		// the date picker gives unpadded dates; an end not after the start is refused
		assertFalse(ICommonUtil.compare(ICommonUtil.strToShortDate("2010-9-1"), ICommonUtil.strToShortDate("2014-07-01")));
		// compare is true when the first date is not before the second. 2010-9-1 against
		// 2014-07-01 gives false, while the same day given unpadded and padded gives true.
		assertTrue(ICommonUtil.compare(ICommonUtil.strToShortDate("2014-7-1"), ICommonUtil.strToShortDate("2014-07-01")));
	}

	/** The storage helpers of SysComUtil and FileUtil beside it: no card here, a folder made when asked for. */
	@Test
	public void storageChecks() {
		assertFalse(SysComUtil.isSdCardExist());
		// The nanoTime suffix keeps the folder name new, so the check sees a folder that
		// createTmpDir made rather than one left by an earlier run.
		String tmp = "/tmp" + System.nanoTime();
		assertTrue(FileUtil.createTmpDir(tmp));
		assertTrue(new File(SysComUtil.getInnStorage() + tmp).isDirectory());
	}
}

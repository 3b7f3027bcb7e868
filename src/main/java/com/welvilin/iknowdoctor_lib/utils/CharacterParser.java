/*
 * Turns Chinese text into pinyin through pinyin4j, using one shared output format: lowercase, no
 * tone marks, and ü written as v.
 */
package com.welvilin.iknowdoctor_lib.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音工具，联系人按拼音首字母排序和索引时使用
 */
public class CharacterParser {

	/**
	 * Created eagerly, so every caller shares this one instance and its format.
	 */
	private static CharacterParser characterParser = new CharacterParser();

	private HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	private CharacterParser() {
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static CharacterParser getInstance() {
		return characterParser;
	}

	/**
	 * 将一段文字转成拼音：汉字取其第一个读音(小写，无声调)，其他字符原样保留
	 * @param chs 要转换的文字
	 * @return 拼音
	 */
	public String getSelling(String chs) {
		StringBuilder buffer = new StringBuilder();
		// Each char is looked up on its own; characters without a reading come back null and are
		// copied as they are. Example: "张3" gives "zhang3". chs must not be null.
		for (char c : chs.toCharArray()) {
			String[] pinyins = null;
			try {
				pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			if (pinyins != null && pinyins.length > 0) {
				// A character with several readings takes only the first one pinyin4j lists.
				buffer.append(pinyins[0]);
			} else {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}
}

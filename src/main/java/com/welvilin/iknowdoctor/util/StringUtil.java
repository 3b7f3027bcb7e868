package com.welvilin.iknowdoctor.util;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * 文字列のUtilityクラス
 */
public final class StringUtil {

	private static Logger logger = Logger.getLogger(StringUtil.class);

	public final static String ENCODE="UTF-8";
	/**
	 * コンストラクタ
	 */
	private StringUtil() {
	}

	/**
	 * 先頭にZeroを付け足す
	 * @param lngval 対象文字列
	 * @param length 最大長
	 * @return 変換した文字
	 */
	public static String addPreZero(int lngval, int length) {
		String result = Integer.toString(lngval);
		return addPreZero(result, length);
	}

	/**
	 * 先頭にZeroを付け足す
	 * @param lngval 対象文字列
	 * @param length 最大長
	 * @return 変換した文字
	 */
	public static String addPreZero(String lngval, int length) {
		// The input is trimmed first, and longer input is never truncated. addPreZero(42, 5) gives
		// "00042", addPreZero("123456", 3) gives "123456", and -5 with length 4 gives "00-5".
		StringBuilder result = new StringBuilder();

		// 元の文線列
		String s = "";
		if (lngval == null) {
			s = "";
		} else {
			s = lngval.trim();
		}
		// ０の長さ
		int len = length - s.length();

		// ０を追加する
		for (int i = 0; i < len; i++) {
			result.append(0);
		}
		result.append(s);
		return result.toString();
	}
	
	/**
	 * 先頭に半角スペースを足す
	 * @param str 対象文字列
	 * @param length 最大長
	 * @return 変換した文字
	 */
	public static String addPreSpace(String str, int length) {
		StringBuilder result = new StringBuilder();

		// 元の文線列
		String s = "";
		if (str == null) {
			s = "";
		} else {
			s = str.trim();
		}
		// 文字の長さ
		int len = length - s.length();

		// 文字を追加する
		for (int i = 0; i < len; i++) {
			result.append(" ");
		}
		result.append(s);
		return result.toString();
	}

	/**
	 * 後ろに全角スペースを足す
	 * @param str 対象文字列
	 * @param length 最大長
	 * @return 変換した文字
	 */
	public static String addPostSpace(String str, int length) {
		// Unlike addPreSpace, this does not trim and pads with the full-width space U+3000. Length
		// counts chars, not display width.
		StringBuilder result = new StringBuilder();

		// 元の文字列
		if (str == null) {
			str = "";
		}
		result.append(str);
		// 文字の長さ
		int len = length - str.length();

		// 全角スペースを追加する
		for (int i = 0; i < len; i++) {
			result.append("　");
		}
		return result.toString();
	}

	/**
	 * 先頭に指定文字を足す
	 * @param str 対象文字列
	 * @param length 最大長
	 * @param addChar 足す文字
	 * @return 変換した文字
	 */
	public static String addPreChar(String str, int length, String addChar) {
		StringBuilder result = new StringBuilder();

		// 元の文字列
		if (str == null) {
			str = "";
		}

		// 文字の長さ
		int len = length - str.length();

		// 指定文字を追加する
		for (int i = 0; i < len; i++) {
			result.append(addChar);
		}
		result.append(str);
		return result.toString();
	}

	/**
	 * Stringの本からint型へ変換
	 * 変換失敗の場合、例外処理をせず 0を返す
	 * @param str 変換前文字列
	 * @return int
	 */
	public static int parseInt(String str) {
		return parseInt(str, 0);
	}

	/**
	 * Stringの本からint型へ変換
	 * 変換失敗の場合、例外処理をせず defaultValueを返す
	 * @param str 変換前文字列
	 * @param defaultValue デフォルト値
	 * @return int
	 */
	public static int parseInt(String str, int defaultValue) {
		int value = defaultValue;

		// null, blank or unparsable input returns defaultValue, and surrounding whitespace is
		// allowed. "2147483648" overflows int and also returns defaultValue.
		if (str == null) return value;

		// 文字列のトリム
		String s = str.trim();
		if (s.length() == 0) return value;

		// int型へ変換
		try {
			value = Integer.parseInt(s);
		} catch (NumberFormatException nfe) {
			logger.error(s, nfe);
		}

		return value;
	}

	/**
	 * Stringの本からlong型へ変換
	 * 変換失敗の場合、例外処理をせず 0を返す
	 * @param str 変換前文字列
	 * @return long
	 */
	public static long parseLong(String str) {
		return parseLong(str, 0);
	}

	/**
	 * Stringの本からlong型へ変換
	 * 変換失敗の場合、例外処理をせず defaultValueを返す
	 * @param str 変換前文字列
	 * @param defaultValue デフォルト値
	 * @return long
	 */
	public static long parseLong(String str, long defaultValue) {
		long value = defaultValue;

		if (str == null) return value;

		// 文字列のトリム
		String s = str.trim();
		if (s.length() == 0) return value;

		try {
			// 指定された文字列はlong型の値として解析する
			value = Long.parseLong(s);
		} catch (NumberFormatException e) {
			// 変換失敗の場合、警告を表示する
			logger.error("StringUtil.parseLong() failed. str=" + s);
		}
		return value;
	}

	/**
	 * Stringの本からdouble型へ変換
	 * 変換失敗の場合、例外処理をせず 0を返す
	 * @param str 変換前文字列
	 * @return double
	 */
	public static double parseDouble(String str) {
		return parseDouble(str, 0f);
	}

	/**
	 * Stringの本からdouble型へ変換
	 * 変換失敗の場合、例外処理をせず defaultValueを返す
	 * @param str 変換前文字列
	 * @param defaultValue デフォルト値
	 * @return double
	 */
	public static double parseDouble(String str, double defaultValue) {
		double value = defaultValue;

		if (str == null) return value;

		// 文図列のトリム
		String s = str.trim();
		if (s.length() == 0) return value;

		// double型へ変換
		try {
			// Double.parseDouble also accepts forms such as "NaN", "1e3" and "2d".
			value = Double.parseDouble(s);
		} catch (Exception ex) {
			logger.error(s, ex);
		}
		return value;
	}

	/** 空の場合""を返す。*/
	public static String NVL(String value) {
		// A non-null value is trimmed too, so "  a " becomes "a".
		return (value == null) ? "" : value.trim();
	}

	/** 空の場合0を返す。*/
	public static String Zero(String value) {
		String s = NVL(value);
		return ("".equals(s)) ? "0" : s;
	}

	/** 元の文字列がnull または空の場合、true を返す。 */
	public static boolean isEmpty(String str) {
		// Does not trim, unlike isBlank: " " is not empty but is blank.
		return str == null || str.length() == 0;
	}

	/**
	 * テータを分割する
	 * 
	 * @param str 対象文字列
	 * @param separatorChar 区切り文字
	 * @return String[]
	 */
	public static String[] split(String str, char separatorChar) {
		// Empty fields are kept: "a,,b" gives ["a","","b"] and "a," gives ["a",""]. "" gives an
		// empty array and null gives null.
		if (str == null) return null;

		int len = str.length();
		if (len == 0) return new String[0];

		ArrayList<String> list = new ArrayList<String>();
		int i = 0, start = 0;

		for (i = 0; i < len; i++) {
			if (str.charAt(i) == separatorChar) {
				list.add(str.substring(start, i));
				start = i + 1;
			}
		}
		// Always true here, because start never exceeds len; this adds the final field, even when
		// it is empty.
		if (start <= i) list.add(str.substring(start, i));

		return list.toArray(new String[list.size()]);
	}
	
	/***
	 *	　msgの中の{0}　{1}……　{n}を paramsの内容で置き換えて返す。
	 *　@param msg 対象文字列
	 *　@param params 置き換える文字列
	 */
	public static String format(String msg, String... params) {
		// Placeholders are replaced in index order, so text inserted for {0} that contains "{1}"
		// is replaced again: ("{0}", "{1}", "x") gives "x". A null msg with non-empty params
		// becomes "".
		if (params == null || params.length == 0) {
			return (msg);
		}

		int lens = params.length;

		for (int i = 0; i < lens; i++) {
			msg = replace(msg, "{" + i + "}", params[i]);
		}
		return msg;
	}

	/***
	 *　文字列の置換
	 */
	public static String replace(String val, String find, String rep) {

		// find must be non-empty; with "" the match position never advances and the loop does not
		// end.
		if (val == null || "".equals(val)) {

			return "";
		} else {

			StringBuilder ret = new StringBuilder();
			int end = val.indexOf(find);
			int start = 0;

			while (end >= 0) {
				ret.append(val.substring(start, end));
				ret.append(rep);
				start = end + find.length();
				end = val.indexOf(find, start);
			}
			ret.append(val.substring(start));
			return ret.toString();
		}
	}

	/***
	 *　空白削除
	 */
	public static String trimSpace(String val) {
		if (val != null) {
			// "  あーいーうー   " →"あーいーうー"
			val = val.trim();
			// 前の半角・全角スペースを削除する
			int iHead = 0;
			for (int i = 0; i < val.length() && (val.charAt(i) == ' ' || val.charAt(i) == '　'); i++) {
				iHead++;
			}
			String valUse = val.substring(iHead);
			if (valUse != null) {
				// 後ろの半角・全角スペースを削除する
				int iEnd = valUse.length();
				for (int i = valUse.length() - 1; i >= 0 && (valUse.charAt(i) == ' ' || valUse.charAt(i) == '　'); i--) {
					iEnd--;
				}
				valUse = valUse.substring(0, iEnd);
			}
			return valUse;
		} else {
			return "";
		}
	}

	/**
	 * 説明：
	 *    double型の値を文字列に変換する
	 *    printfと同様の書式で指定する。
	 *
	 * パラメータ：
	 *    dTmp 数字
	 * 
	 */
	public static String format10f(double dTmp){
		// Width 10, no decimals, rounded half-up: 1234.5 gives "      1235".
		return String.format("%10.0f", dTmp);
	}
	/**
	 * 説明：
	 *    double型の値を文字列に変換する
	 *    printfと同様の書式で指定する。
	 *
	 * パラメータ：
	 *    dTmp 数字
	 * 
	 */
	public static String formatDouble2Str(double dTmp){
		// Same text as Double.toString: 10000000.0 gives "1.0E7".
		return String.format("%s", dTmp);
	}
	/**
	 * 説明：
	 *    int型の専用計算メソッド
	 *
	 * パラメータ：
	 *    iTmpA　int値
	 *    strB　String値
	 * @return integer
	 * 
	 */
	public static int iSum(int iTmpA,String strB){
		int iTmpB = 0;
		// A non-numeric strB adds 0, because parseInt falls back to its default.
		if(strB!=null&&!strB.equals(""))iTmpB = StringUtil.parseInt(strB);
		return iTmpA+iTmpB;
	}
	/**
	 * 説明：
	 *    double型の専用計算メソッド
	 *
	 * パラメータ：
	 *    dTmpA　double値
	 *    strB　String値
	 * @return double	
	 * 
	 */
	public static double dSum(double dTmpA,String strB){
		double dTmpB = 0;
		// Unlike iSum, a non-numeric strB throws NumberFormatException here.
		if(strB!=null&&!strB.equals(""))dTmpB = Double.parseDouble(strB);
		return dTmpA+dTmpB;
	}
	
	/**
	 *
	 * String 空判定.
	 * 
	 * 説明：
	 *    String 空判定
	 *    Stringの値がnull　または　空白のみ の場合はtrue
	 *　　上記以外の場合はfalseを返す。
	 *
	 * パラメータ：
	 *    str　String値
	 * 
	 */
	public static boolean isBlank(String str){
		if(str==null){
			return true;
		}else{
			int   strLen   =   str.trim().length();  
			if(strLen ==0){
				return true;
			}else{
				return false;
			}
		}
	}
	
	/**
	 *
	 * 数字のみ判定
	 * 
	 * 説明：
	 *        int型とlong型
	 * 
	 * パラメータ：
	 *    number　String値
	 * 
	 */
	public static boolean isDigit(String number){
		boolean bRst = false;
		if(number!=null){
			String strNumber = number.trim();
			int   strLen   =   strNumber.length();  
			if(strLen ==0){
				return bRst;
			}else{
				int nChar = 0;
				for(int i=0;i<strLen;i++){
					nChar = strNumber.charAt(i);
					// Only ASCII '0' (48) to '9' (57) pass, with no sign and no length limit, so
					// "99999999999999999999" passes but does not fit a long.
					if(nChar<=57&&nChar>=48){
					}else{
						return bRst;
					}
				}
				return true;
			}
		}else{
			return bRst;
		}
	}

	/**
	 *
	 * 数字のみ判定
	 * 
	 * 説明：
	 * 　　float型とdouble型
	 * 
	 * パラメータ：
	 *    number　String値
	 * 
	 */
	public static boolean isNumric(String number){
		boolean bRst = false;
		if(number!=null){
			String strNumber = number.trim();
			int   strLen   =   strNumber.length();  
			boolean bDot = false;
			if(strLen ==0){
				return bRst;
			}else{
				int nChar = 0;
				for(int i=0;i<strLen;i++){
					nChar = strNumber.charAt(i);
					// A '-' is allowed only at index 0, with at most one '.'. No digit is
					// required, so "-", "." and "-." all return true.
					if(nChar!='-'||i!=0){
						if(nChar!='-'||i==0){
						if(nChar<=57&&nChar>=48||nChar=='.'){
						}else{
							return bRst;
						}
						if(nChar=='.'){
							if(bDot){
								return bRst;
							}
							bDot = true;
						}}else return bRst;
					}
				}
				return true;
			}
		}else{
			return bRst;
		}
	}
	
	/**
	 * 计算输入的字符长度(一个汉字算两个长度)
	 * @param s
	 */
	public static int getWordCount(String s) {
		// Each char outside U+0000 to U+00FF counts as 2: "ab中" gives 4. null input throws.
		int length = s.replaceAll("[^\\x00-\\xff]", "**").length();
		return length;
	}
}

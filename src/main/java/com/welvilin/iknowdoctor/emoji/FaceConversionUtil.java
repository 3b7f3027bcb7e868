/*
 * Scans text with a regex. For each emoji code whose captured name matches an existing drawable,
 * it sets an ImageSpan over the whole bracketed code. Codes with no such drawable stay as text.
 */
package com.welvilin.iknowdoctor.emoji;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情转换：把文字中的表情代码 [emoji_N] 换成 drawable emoji_N 的图片
 */
public class FaceConversionUtil {

	private static final Pattern FACE_PATTERN = Pattern.compile("\\[(emoji_\\d+)\\]");

	/**
	 * @param context
	 * @param str 含表情代码的文字，可为null
	 * @return 表情代码已换成图片的文字
	 */
	public static SpannableString getExpressionString(Context context, String str) {
		if (str == null) {
			return new SpannableString("");
		}
		SpannableString spannableString = new SpannableString(str);
		Matcher matcher = FACE_PATTERN.matcher(str);
		while (matcher.find()) {
			// getIdentifier looks the name up at runtime and returns 0 when no drawable has that
			// name. For example, [emoji_999] with no emoji_999 drawable is left as written.
			int resId = context.getResources().getIdentifier(matcher.group(1), "drawable",
					context.getPackageName());
			if (resId != 0) {
				spannableString.setSpan(new ImageSpan(context, resId), matcher.start(), matcher.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannableString;
	}
}

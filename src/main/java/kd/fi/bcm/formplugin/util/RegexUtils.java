/*
 * Recognises two text input formats and splits them into their parts: a bracketed form containing
 * "!" whose body is split on ";", and a form containing code@code tokens that is split on ",". The
 * isMatches overloads test a whole string against a pattern, while regexMatch collects trimmed
 * partial matches.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class RegexUtils {

	public static final String INPUT_REGEX = "^\\[[\\s\\S]+\\]$";
	public static final String NEW_INPUT_REGEX = "[A-Za-z0-9]+@[A-Za-z0-9\\\\._$]+";
	public static final String FORMAT_REGEX = "[\u4e00-\\u9fa5\\w\\-.]+![\u4e00-\\u9fa5\\w\\-.]+";
	public static final String SPLIT_FLAG = "!";
	public static final String NEW_SPLIT_FLAG = "@";
	public static final String SPLIT_FLAG_END = ";";
	public static final String NEW_SPLIT_FLAG_END = ",";

	/**
	 * 输入字符串是否匹配 [000000000000000003;/AW.ICT082;]
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isMatches(String str) {
		return isMatches(INPUT_REGEX, str);
	}

	/**
	 * 输入字符串是否匹配
	 * 
	 * @param regex
	 * @param str
	 * @return
	 */
	public static boolean isMatches(String regex, String str) {
		// Pattern.matches succeeds only if the entire string matches, unlike regexMatch, which
		// uses find.
		return Pattern.matches(regex, str);
	}

	/**
	 * 空数组
	 */
	private static final String[] _EMPTY_STR_ARRAY = {};

	/**
	 * 处理输入内容
	 * 
	 * @param input
	 * @return
	 */
	public static String[] resolveInput(String input) {
		// 不是空
		if (StringUtils.isNotEmpty(input)) {
			// 包含!
			if (input.indexOf(SPLIT_FLAG.charAt(0)) > -1 && isMatches(input)) {
				// Drops the first and last characters, which the bracket pattern guarantees are
				// "[" and "]"; for example, "[a!b;c!d]" yields "a!b" and "c!d".
				String content = input.substring(1, input.length() - 1);
				return content.split(SPLIT_FLAG_END);
			}
			// 符合新的业务输入规则
			else if (!regexMatch(input, NEW_INPUT_REGEX).isEmpty()) {
				return input.split(NEW_SPLIT_FLAG_END);
			}
		}
		// Null, empty or unmatched input yields a shared zero-length array.
		return _EMPTY_STR_ARRAY;
	}

	/**
	 * 获取正则匹配的值群
	 * 
	 * @param content
	 * @param regex
	 * @return
	 */
	public static List<String> regexMatch(String content, String regex) {
		List<String> values = new ArrayList<String>();
		Pattern pattern = Pattern.compile(regex);
		Matcher m = pattern.matcher(content);
		while (m.find()) {
			values.add(m.group().trim());
		}
		return values;
	}

	/**
	 * 判断字符串是否只包含数字和字母
	 *
	 * @param input 需要判断的字符串
	 * @return 如果字符串只包含数字和字母返回true，否则返回false
	 */
	public static boolean isOnlyNumberAndString(String input) {
		String regex = "^[A-Za-z0-9]+$";
		// The plus quantifier makes an empty string return false.
		return Pattern.matches(regex, input);
	}
}

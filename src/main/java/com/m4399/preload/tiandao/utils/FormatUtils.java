/*
 * Static text and number formatting helpers. They convert between comma-separated strings and
 * lists, check strings against regular expressions, and strip line breaks, punctuation and
 * full-width forms. They render byte counts with 1024-based unit letters and render large counts
 * with 万, k or w suffixes. They space out or mask 11-digit numbers that start with 1, and read a
 * whole file as text. The methods do not call one another, except that formatPhone and
 * getAsteriskPhoneNum gate on isPhoneNum before indexing fixed positions, and the file-size
 * methods share the units table and the DecimalFormat fields.
 */
package com.m4399.preload.tiandao.utils;

import android.content.Context;
import android.text.TextUtils;

import com.framework.utils.StringHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatUtils extends StringHelper {

	/**
	 * Null or empty input gives a new ArrayList; otherwise the result is the fixed-size
	 * Arrays.asList view, so callers cannot add to it. split drops trailing empty pieces: "a,,b,"
	 * gives [a, "", b].
	 */
	public static List<String> String2List(String origin) {
		if (TextUtils.isEmpty(origin)) {
			return new ArrayList<String>();
		}
		return Arrays.asList(origin.split(","));
	}
	
	/**
	 * Null or zero-length input returns null, not an empty list.
	 */
	public static ArrayList<Integer> arrayAs(int[] sourceValue) {
		ArrayList<Integer> value = null;
		if(sourceValue != null && sourceValue.length > 0){
			value = new ArrayList<Integer>();
			for(int i = 0; i< sourceValue.length; i++){
				value.add(sourceValue[i]);
			}
		}
		return value;
	}
	/**
	 * 数组转换为字符串
	 * @param array
	 * @return
	 */
	public static String arrayList2String(ArrayList array){
		String str = "";
		// Null or empty input returns ""; each element goes through string concatenation, so a
		// null element becomes "null".
		if(array != null && array.size() > 0){
			for (Object object: array) {
				str = str + object +",";
			}
			// Drops the comma appended after the last element.
			str = str.substring(0, str.length()-1);
		}
		return str;
	}
	
	public static boolean checkStrByRegular(String regEx, String target) {
		if (TextUtils.isEmpty(regEx) || TextUtils.isEmpty(target))
			return false;
		// matches() requires the whole target to fit the pattern, not just a substring; the
		// pattern is recompiled on every call.
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(target);
		return m.matches();
	}

	/**
	 * 分辨率字符转为整形数据
	 * 
	 * @param data
	 * @return
	 */
	public static int[] convertStrArrToIntArr(String[] data) {
		int[] size = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			// Keeps only the text before the first 'x', so "1920x1080" gives 1920; a non-numeric
			// prefix throws NumberFormatException.
			size[i] = Integer.valueOf(data[i].split("x")[0]);
		}
		return size;
	}

	/**
	 * 过滤指定回车换行符
	 * 
	 * @param str
	 * @return
	 */
	public static String escapeChar(String str) {
		if(TextUtils.isEmpty(str)){
			return "";
		}
        String[] escapeChars = {
                "\u2028", // \u2028是新的回车換行字符 Line break char
                "\u2029",
                "\r",
                "\n"};
        StringBuilder sb = new StringBuilder();
        // 逐个比较每一个字符
        for( int i = 0 ; i < escapeChars.length; i++){
            // Only characters actually present join the alternation, so "a\r\nb" yields the quoted
            // \r, then |, then the quoted \n, then |; the trailing | adds an empty alternative
            // that matches zero-length text and removes nothing extra.
            if (str.contains(escapeChars[i])) {
            	sb.append(Pattern.quote(escapeChars[i]));
            	sb.append("|");
            }
        }
		// When no listed character occurs, the string is returned without running a regex.
		return sb.length() > 0 ? str.replaceAll(sb.toString(), "") : str;
	}

	/**
	 * 过滤特殊字符串
	 * 
	 * @param str
	 * @return
	 */
	public static String filtration(String str) {
		// A single character class of ASCII and full-width punctuation; every match is deleted and
		// the remainder trimmed.
		String str2 = "[`~!@#$%^&*()+=|{}:;\\\\[\\\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？']";
		Pattern pattern = Pattern.compile(str2);
		Matcher matcher = pattern.matcher(str);
		return matcher.replaceAll("").trim();
	}

	/**
	 * DecimalFormat rounds HALF_EVEN and the # digits drop trailing zeros, so 1.50 prints as
	 * "1.5".
	 */
	private static final DecimalFormat sizeFormat = new DecimalFormat("###0.##"); // 小数点后最多两位
	private static final DecimalFormat oneDecimalFormat = new DecimalFormat("###0.#"); // 小数点后一位
	private static final DecimalFormat twoDecimalFormat2 = new DecimalFormat("###0.00"); // 固定保留小数点后两位
	private static final DecimalFormat integerFormat = new DecimalFormat("###0"); // 取整
	
	public static final DecimalFormat SIZE_FORMATE_3 = new DecimalFormat("###0.0");
	public static final DecimalFormat SIZE_FORMATE_4 = new DecimalFormat("###0");
	/**
	 * 格式化float类型，小数点后1位。
	 * @param value
	 * @return
	 */
	public static String formatFloat(double value) {
		// Whole values print without a decimal ("3"); others keep one digit, so 2.96 still prints
		// "3.0".
		if (value % 1 == 0) {
			 return SIZE_FORMATE_4.format(value);
		 } else {
			 return SIZE_FORMATE_3.format(value);
		 }
	}

	/**
	 * The index into this table is the power of 1024, capped at the last entry.
	 */
	private static final String[] units = { "B", "K", "M", "G", "T", "P" };
	/**
	 * 格式化文件大小, 保留小数点后两位
	 * 
	 * @param fileSize 文件大小，单位：字节
	 */
	public static String formatFileSize(long fileSize) {
		if (fileSize <= 0)
			return "0";
		// Unit index is floor(log base 1024): 1536 gives about 1.058, so 1, and 1536/1024 prints
		// "1.5K". Sizes of zero or less return early because the logarithm is undefined there.
		int digitGroup = (int) (Math.log10(fileSize) / Math.log10(1024));
		if (digitGroup >= units.length)
			digitGroup = units.length - 1;
		return sizeFormat.format(fileSize / Math.pow(1024, digitGroup)) + units[digitGroup];
	}
	
	/**
	 * 格式化文件大小, 用于显示在按钮上
	 * 
	 * @param fileSize 文件大小，单位：字节
	 */
	public static String formatFileSizeForButton(long fileSize) {
		return formatFileSizeForButton(fileSize, false);
	}
	
	/**
	 * 格式化文件大小, 用于显示在按钮上
	 * 
	 * @param fileSize 文件大小，单位：字节
	 * @param needOneDecimal 多大后保留一位小数位
	 */
	public static String formatFileSizeForButton(long fileSize, boolean needOneDecimal) {
		if (fileSize <= 0)
			return "0M";
		int digitGroup = (int) (Math.log10(fileSize) / Math.log10(1024));		
		if (digitGroup >= units.length)
			digitGroup = units.length - 1;
		
		double dvalue = fileSize / Math.pow(1024, digitGroup);
		
		// Values from 1000M to just under 1024M are promoted to G so four-digit megabyte labels do
		// not appear.
		if (digitGroup == 2 && dvalue >= 1000) {
			digitGroup = 3;
		} 
		
		// K and M are rounded to integers: 1536 bytes is 1.5K, which HALF_EVEN prints as "2K".
		if (units[digitGroup].equals("K") || units[digitGroup].equals("M")) {
			return integerFormat.format(dvalue) + units[digitGroup];
		} else if (units[digitGroup].equals("G")) {
			// Recomputes from fileSize because dvalue may still be in M after promotion:
			// 1,048,576,000 bytes gives 0.9765625, which prints "0.98G", or "1G" when
			// needOneDecimal is set.
			return (needOneDecimal ? oneDecimalFormat : sizeFormat).format(fileSize / Math.pow(1024, digitGroup)) + units[digitGroup];
		} else {
			// Covers bytes, T and P; needOneDecimal switches the number of decimals from two to
			// one.
			return (needOneDecimal ? oneDecimalFormat : sizeFormat).format(dvalue) + units[digitGroup];
		}
	}
	
	/**
	 * 格式化文件大小, 保留小数点后两位
	 * 
	 * @param fileSize 文件大小，单位：字节
	 */
	public static String formatFileSizeTwoScale(long fileSize) {
		if (fileSize <= 0)
			return "0";
		int digitGroup = (int) (Math.log10(fileSize) / Math.log10(1024));
		if (digitGroup >= units.length)
			digitGroup = units.length - 1;
		// Always two decimals, so 1536 bytes prints "1.50K".
		return twoDecimalFormat2.format(1.0 * fileSize / Math.pow(1024, digitGroup)) + units[digitGroup];
	}

	/**
	 * 格式化文件大小，并抛弃小数部分
	 * 
	 * @param fileSize 文件大小，单位：字节
	 * @return
	 */
	public static String formatFileSizeWithInteger(long fileSize) {
		if (fileSize <= 0)
			return "0";
		int digitGroup = (int) (Math.log10(fileSize) / Math.log10(1024));
		if (digitGroup >= units.length)
			digitGroup = units.length - 1;
		// Truncates before formatting: 1945 bytes is about 1.9K and prints "1K".
		return sizeFormat.format((int) (fileSize / Math.pow(1024, digitGroup))) + units[digitGroup];
	}
	
	/**
	 * 格式化文件大小
	 * 
	 * @param fileSize 文件大小，单位：字节
	 * @return
	 */
	public static String formatFileSizeWithIntegerBelowG(long fileSize) {
		if (fileSize <= 0)
			return "0";
		int digitGroup = (int) (Math.log10(fileSize) / Math.log10(1024));
		if (digitGroup >= units.length)
			digitGroup = units.length - 1;
		//小于1G时保留整数，大于1G时保留小数点后两位
		if(fileSize < 1024*1024*1024){
			return sizeFormat.format((int) (fileSize / Math.pow(1024, digitGroup))) + units[digitGroup];
		} else {
			return sizeFormat.format(fileSize / Math.pow(1024, digitGroup)) + units[digitGroup];
		}
	}

	/**
	 * 格式化手机号码, 中间加空格
	 */
	public static String formatPhone(String num) {
		if (TextUtils.isEmpty(num) || !isPhoneNum(num)) {
			return num;
		}
		// isPhoneNum guarantees exactly 11 characters, so the 13-char target and fixed indexes are
		// in range.
		char[] source = num.toCharArray();
		char[] target = new char[source.length + 2];
		for (int i = 0; i < 3; i++) {
			target[i] = source[i];
		}
		target[3] = ' ';
		// This loop also copies source[7] into target[8]; the space assigned next must come after
		// it, and the third loop rewrites source[7] at target[9]. "13812345678" becomes "138 1234
		// 5678".
		for (int i = 3; i < 8; i++) {
			target[i + 1] = source[i];
		}
		target[8] = ' ';
		for (int i = 7; i < source.length; i++) {
			target[i + 2] = source[i];
		}
		return new String(target);
	}
	/**
	 * number>=10000 显示 x.x万+
	 * @param count
	 * @return
	 */
	public static String formatToMillionWithOneDecimal(int count){
		String result;
		float num = (float) count;
		if (num >= 10000) {
			// 12345 gives "1.2万+"; String.format uses the default locale's decimal separator.
			result = String.format("%.1f万+", num / 10000);
		} else {
			result = String.valueOf(count);
		}
		return result;
	}
	//判断一个字符串是否全为数字
	 public static boolean isNumeric(String str){
		 // The * quantifier lets the empty string count as numeric.
		 Pattern pattern = Pattern.compile("[0-9]*"); 
		  return pattern.matcher(str).matches();  
    }
	
	/**
	 * Both branches pass one string argument to the given resource format. When num reaches
	 * divisor and needDivid is set, integer division truncates: 25000 with divisor 10000 gives
	 * "2". This differs from formatNumByLimitCount only in rejecting a null context.
	 */
	public static String formatNumber(Context context, long num, long divisor, int lowIntegerLevel, int moreIntegerLevel, boolean needDivid) {
		if (context == null) {
			throw new IllegalArgumentException("Context can't be null");
		}
		if (num < divisor) {
			return context.getResources().getString(lowIntegerLevel, String.valueOf(num));
		} else {
			String integer = String.valueOf(num);
			if (needDivid) {
				integer = String.valueOf(num / divisor);
			}
			return context.getResources().getString(moreIntegerLevel, integer);
		}
	}
	
	public static String formatNumByLimitCount(Context context, long num, long divisor, int lowIntegerLevel, int moreIntegerLevel, boolean needDivid) {
		if (num < divisor) {
			return context.getResources().getString(lowIntegerLevel, String.valueOf(num));
		} else {
			String integer = String.valueOf(num);
			if (needDivid) {
				integer = String.valueOf(num / divisor);
			}
			return context.getResources().getString(moreIntegerLevel, integer);
		}
	}
	
	public static boolean isPhoneNum(String num){
    	// Eleven ASCII digits with a leading 1; \d matches only ASCII digits by default.
    	Pattern pattern = Pattern.compile("^1\\d{10}$");
    	Matcher matcher = pattern.matcher(num);
    	return matcher.matches()?true:false;
    }
	
	public static String formatNumberToThousand(long num) {
		String integer = String.valueOf(num);
		float number = (float) num;
		// 12345 gives "1.2w" and 1500 gives "1.5k"; 9999 rounds to "10.0k"; zero and negatives
		// give "".
		if (number >= 10000) {
			integer = String.format("%.1fw", number / 10000);
		} else if (number >= 1000){
			integer = String.format("%.1fk", number / 1000);
		} else if (num <= 0) {
			integer = "";
		}
		return integer;
	}
	
	public static String formatNumberToMillion(long num) {
		String integer = String.valueOf(num);
		float number = (float) num;
		// Below 10000 the plain digits are returned.
		if (number >= 10000) {
			integer = String.format("%.1f万", number / 10000);
		}
		return integer;
	}
	
	public static String formatNumberToMillionNew(long num) {
		String integer = String.valueOf(num);
		float number = (float) num;
		if (number >= 10000) {
			integer = String.format("%.1f万", number / 10000);
		}
		// Turns "2.0万" into "2万", while "2.5万" is kept.
		if(!TextUtils.isEmpty(integer) && integer.endsWith(".0万")){
			integer = integer.replace(".0万", "万");
		}
		return integer;
	}
	
	public static String formatMillion(Context context, long num) {
		String result;
		float number = (float) num;
		if (number >= 10000) {
			// %.0f rounds HALF_UP, so 15000 gives "2万+".
			result = String.format("%.0f万+", number / 10000);
		} else {
			result = String.valueOf(num);
		}
		return result;
	}
	 /**
     * 将List<String>转为String字符串
     */
	public static String list2String(List<String> list) {
	    if (list == null) {
	      return "";
	    }
	    StringBuilder result = new StringBuilder("");
	    for (String item : list) {
	      // Null or empty items are skipped, so ["a", "", "b"] gives "a,b".
	      if(!TextUtils.isEmpty(item)) {
	    	  result.append(item).append(",");
	      }
	    }
	    //去掉最后的","
	    if (result.length() > 0)
	      result.delete(result.length() - 1, result.length());
	    return result.toString();
   }
	
	 /**
     * 去掉String字符串前后空格
     */
	public static String trimToEmpty(String string){
		if(string==null){
			return "";
		}else{
			return string.trim();
		}
	}
	
	/**
	 * 将字符串中的全角字符转为半角
	 * 
	 * @param str
	 *            要处理的字符串
	 * @return 半角字符串
	 */
	public static String str2HalfWidth(String str) {
		if(str == null){
			return null;
		}
		char[] c = str.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// U+3000, the ideographic space, maps to an ASCII space.
			if (c[i] == 12288) { // 全角空格
				c[i] = (char) 32;
				continue;
			}

			// U+FF01 to U+FF5E shift down to ASCII 33 to 126: full-width 'Ａ' (65313) becomes 'A'
			// (65).
			if (c[i] > 65280 && c[i] < 65375){
				// 全角与半角相差（除空格外）：65248（十六进制fee0）
				c[i] = (char) (c[i] - 65248);
			}
		}
		return new String(c);
	}
	
	public static String generateRandomCharAndNumber(int length)  
	{         
	    StringBuffer sb=new StringBuffer();  
	    String str="abcdefghijklmnopqrstuvwxyz0123456789";  
	    for(int i=0;i<length;i++)  
	    {  
	        // Math.random() is below 1, so the index stays within 0 to 35 of the 36-character
	        // alphabet; a length of zero or less gives "".
	        sb.append(str.charAt((int) (Math.random() * 36)));  
	    }  
	    return sb.toString();  
	}
	
	/**
	 * 获取中间四位以星号隐藏的手机号码
	 * 
	 * @param num
	 * @return 
	 */
	public static String getAsteriskPhoneNum(String num) {
		if (TextUtils.isEmpty(num) || !isPhoneNum(num)) {
			return num;
		}
		char[] source = num.toCharArray();
		// Masks the fourth to seventh digits: "13812345678" becomes "138****5678". Input failing
		// isPhoneNum is returned unchanged.
		source[3] = '*';
		source[4] = '*';
		source[5] = '*';
		source[6] = '*';
		return new String(source);
	}
		
	/**
	 * 获取字符串的字节数。一个英文字符占一个字节，中文字符占两个字节。
	 * @param content
	 * @return
	 */
	public static int getStringByteNum(String content){
		if(content == null){
			return 0;
		}
		char[] chars = content.toCharArray();
		int num = 0;
		for(char c: chars){
			// Each char above 127 adds one extra to the length, so "ab中" counts 4.
			if(c>127){  //中文字符
				num++;
			}
		}
		return content.length() + num;//英文字符一个字
	}
	
	/**
	 * 读取文件中全部内容
	 * @param file
	 * @return
	 */
	public static String readFile(File file) {
		StringBuilder sb = new StringBuilder();
		try {
			// FileReader decodes with the platform default charset.
			BufferedReader br = new BufferedReader(new FileReader(file));
			char[] buff = new char[1024];
			int length;
			while ((length = br.read(buff)) != -1) {
				sb.append(String.valueOf(buff, 0, length));
			}
			br.close();
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	// 将从右到左标记替换为从左到右标记
	public static String getLTRString(String str) {
		if (str == null) {
			return "";
		} else {
			char[] chars = str.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				// 8207 is U+200F and 8206 is U+200E.
				if (chars[i] == (char) 8207) {
					chars[i] = (char) 8206;
				}
			}
			return new String(chars);
		}
	}
	
	public static String getChineseStyleNum(int num) {
		String chineseNum = "";
		// Only 0 to 10 have mappings; any other value returns "".
		switch (num) {
		case 0:
			chineseNum = "零";
			break;
		case 1:
			chineseNum = "一";
			break;
		case 2:
			chineseNum = "二";
			break;
		case 3:
			chineseNum = "三";
			break;
		case 4:
			chineseNum = "四";
			break;
		case 5:
			chineseNum = "五";
			break;
		case 6:
			chineseNum = "六";
			break;
		case 7:
			chineseNum = "七";
			break;
		case 8:
			chineseNum = "八";
			break;
		case 9:
			chineseNum = "九";
			break;
		case 10:
			chineseNum = "十";
			break;
		}
		return chineseNum;
	}
}

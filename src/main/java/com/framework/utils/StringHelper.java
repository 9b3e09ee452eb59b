/*
 * String helpers: strip HTML tags, format byte counts in 1024-based units, produce an MD5 hex
 * digest, and test prefixes. startsWith delegates to the private regionMatches, which uses
 * String.regionMatches when both arguments are Strings and otherwise compares char by char. The
 * two DecimalFormat instances and the unit table are static and shared by every call.
 */
package com.framework.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

public class StringHelper {

    
    //小数
    private static final DecimalFormat shortFormat = new DecimalFormat("###0.##");
    /**
     * Always two fraction digits, whereas shortFormat drops trailing zeros.
     */
    private static final DecimalFormat twoDecimalFormat = new DecimalFormat("###0.00");
    /**
     * Index equals the number of 1024 steps; "P" is the largest unit, and bigger values stay in
     * it.
     */
    private static final String[] sizeUnits = {"B", "K", "M", "G", "T","P"};

    
	/**
	 * Callers must keep thisStart+length and start+length within both sequences; startsWith does
	 * this by checking lengths first.
	 */
	private static boolean regionMatches(CharSequence cs, boolean ignoreCase, int thisStart,
			CharSequence substring, int start, int length) {
		if (cs instanceof String && substring instanceof String) {
			return ((String) cs).regionMatches(ignoreCase, thisStart,
					(String) substring, start, length);
		}
		int index1 = thisStart;
		int index2 = start;
		int tmpLen = length;

		while (tmpLen-- > 0) {
			char c1 = cs.charAt(index1++);
			char c2 = substring.charAt(index2++);

			if (c1 == c2) {
				continue;
			}

			// Only reached when the raw chars differ; without ignoreCase any difference fails at
			// once.
			if (ignoreCase) {
				// If characters don't match but case may be ignored,
				// try converting both characters to uppercase.
				// If the results match, then the comparison scan should
				// continue.
				char u1 = Character.toUpperCase(c1);
				char u2 = Character.toUpperCase(c2);
				if (u1 == u2) {
					continue;
				}
				// Last check: compare the lowercase forms.
				if (Character.toLowerCase(c1) == Character.toLowerCase(c2)) {
					continue;
				}
			}

			return false;
		}

		return true;
	}

    /**
     * 过滤Html标签
     */
    public static String filterHtml(String input) {
        // Removes every tag except those whose name starts with br or img, but removes
        // self-closing <br/> and <br />; e.g. "<p>a<br>b<br/></p>" becomes "a<br>b".
        String regex = "<(?!br|img)[^>]+>|<br\\s*/>";
        String output = input.replaceAll(regex, "");
        return output.trim();
    }

    public static String formatByteSize(long size) {
        // Zero or negative sizes give "0" with no unit.
        if (size <= 0) return "0";
        // Counts whole 1024 steps: 1536 gives log10(1536)/log10(1024)≈1.06, so 1, then 1536/1024
        // formats as "1.5K"; 1024 gives "1K".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        digitGroups = (digitGroups >= sizeUnits.length) ? sizeUnits.length - 1 : digitGroups;
        return shortFormat.format(size / Math.pow(1024, digitGroups)) + sizeUnits[digitGroups];
    }


    /**
     * Same scaling with two fixed decimals: 1536 gives "1.50K", 500 gives "500.00B".
     */
    public static String formatByteSizeWithTowScale(long size) {
        if (size <= 0) return "0";
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        digitGroups = (digitGroups >= sizeUnits.length) ? sizeUnits.length - 1 : digitGroups;
        return twoDecimalFormat.format(size / Math.pow(1024, digitGroups)) + sizeUnits[digitGroups];
    }

    /**
     * 计算MD5摘要（十六进制）
     */
    public static String md5(String data) {
        // Null input gives an empty string instead of a digest.
        if (data == null) return "";
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
        // getBytes uses the platform default charset, so non-ASCII text hashes according to that
        // charset.
        byte[] digest = messageDigest.digest(data.getBytes());
        StringBuilder lastMD5 = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            // Bytes below 0x10 get a leading zero so each byte yields two hex chars and the digest
            // is 32 chars; e.g. 0x0a becomes "0a".
            if ((digest[i] & 0xFF) < 0x10)
                lastMD5.append("0" + Integer.toHexString(digest[i] & 0xFF));
            else
                lastMD5.append(Integer.toHexString(digest[i] & 0xFF));
        }
        return lastMD5.toString();
    }
    
    public static boolean startsWith(CharSequence cs, CharSequence prefix) {
		return startsWith(cs, prefix, false);
	}
    
	public static boolean startsWith(CharSequence cs, CharSequence prefix,
			boolean ignoreCase) {
		// Two nulls count as a match; one null alone does not.
		if (cs == null || prefix == null) {
			return (cs == null && prefix == null);
		}
		// A prefix longer than the text fails here, which also keeps regionMatches within bounds.
		if (prefix.length() > cs.length()) {
			return false;
		}
		return regionMatches(cs, ignoreCase, 0, prefix, 0, prefix.length());
	}
    
    
}

/*
 * Regex checks for email addresses, 11-char phone numbers starting with 1, and 5-to-11-digit
 * numbers, plus an argument assertion. Each check compiles its pattern on every call and uses
 * matches(), so the whole string must fit.
 */
package com.framework.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validators {

    public static boolean isEmail(String email) {
        // Needs word characters, an '@', and at least one dot-separated part after the domain
        // start.
        String str = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    public static boolean isPhoneNum(String phoneNum) {
        String str = "^(1[3,4,5,7,8])\\d{9}$";
        Pattern p = Pattern.compile(str);
        // A null argument throws from matcher() instead of returning false.
        Matcher m = p.matcher(phoneNum);
        return m.matches();
    }

    public static boolean isQQNumber(String qqNumber) {
        String str = "^\\d{5,11}$";
        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(qqNumber);
        return m.matches();
    }


    /**
     * 测试某个语句是为真,否则抛出错误。
     * ex:Validators.isTrue(i > 1, "The i must be positive integer");
     */
    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            // The message goes through String.format, so a literal percent sign must be written as
            // %%.
            throw new IllegalArgumentException(String.format(message));
        }
    }
}

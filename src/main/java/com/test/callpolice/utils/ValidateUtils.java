package com.test.callpolice.utils;

/**
 * Input rules of the sign-up and password forms.
 */
public class ValidateUtils {

    /**
     * A mainland mobile number: 1 and ten more digits.
     */
    public static boolean isValidUsername(String username) {
        return username != null && username.matches("1\\d{10}");
    }

    /**
     * 6 to 16 characters.
     */
    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= 6 && password.length() <= 16;
    }

    /**
     * 2 to 15 Chinese characters, letters or the name separator "·".
     */
    public static boolean isValidRealName(String name) {
        return name != null && name.matches("[\\u4e00-\\u9fa5A-Za-z·]{2,15}");
    }

    /**
     * 18 characters: 17 digits, then a digit or X.
     */
    public static boolean isValidIdCardNo(String idCardNo) {
        return idCardNo != null && idCardNo.matches("\\d{17}[\\dXx]");
    }
}

/*
 * Checks ValidateUtils' rules with values just inside and just outside each limit.
 */
package com.test.callpolice.utils;

import static com.test.callpolice.utils.ValidateUtils.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ValidateUtilsTest {
    @Test
    public void rules() {
        // Accepted numbers are 11 digits starting with 1, while 10 digits or a leading 2 fail.
        assertTrue(isValidUsername("13912345678"));
        assertFalse(isValidUsername("1391234567"));
        assertFalse(isValidUsername("23912345678"));
        // Lengths 6 and 16 pass and 5 and 17 fail, so both ends are inclusive.
        assertTrue(isValidPassword("123456") && isValidPassword("1234567890123456"));
        assertFalse(isValidPassword("12345") || isValidPassword("12345678901234567"));
        assertTrue(isValidRealName("张三") && isValidRealName("阿依·木拉提") && isValidRealName("Tom"));
        assertFalse(isValidRealName("张") || isValidRealName("张3") || isValidRealName(""));
        // A final X is accepted, while 17 characters or a letter inside fail.
        assertTrue(isValidIdCardNo("11010519491231002X") && isValidIdCardNo("110105194912310021"));
        assertFalse(isValidIdCardNo("11010519491231002") || isValidIdCardNo("1101051949123100A1"));
    }
}

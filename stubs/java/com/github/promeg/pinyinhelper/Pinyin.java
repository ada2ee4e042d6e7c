/*
 * Stand-in for TinyPinyin (com.github.promeg:tinypinyin), which is not served here. It has only
 * the members the app calls and hands on to pinyin4j (com.belerweb:pinyin4j).
 */
package com.github.promeg.pinyinhelper;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public final class Pinyin {
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * True for a CJK ideograph that has a pinyin reading.
     */
    public static boolean isChinese(char c) {
        return c >= '\u4E00' && c <= '\u9FA5' && PinyinHelper.toHanyuPinyinStringArray(c) != null;
    }

    /**
     * The first reading in upper case without tone, "中" giving "ZHONG" and "绿" giving "LV". Any
     * other character is returned as it is.
     */
    public static String toPinyin(char c) {
        if (!isChinese(c)) {
            return String.valueOf(c);
        }
        try {
            return PinyinHelper.toHanyuPinyinStringArray(c, FORMAT)[0];
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // Only a tone mark combined with a v or u: spelling is refused, and FORMAT has none.
            throw new IllegalStateException(e);
        }
    }
}

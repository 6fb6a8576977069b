package com.sec.pcw.util;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageUtilTest {

    /** The index letter a list files each name under (index_char column, document headers). */
    @Test
    public void namesGetTheLetterOfTheirScript() {
        String[] names = { "apple", "Banana", "Éclair", "42nd Street", "がむ", "サクラ", "中国", "北京" };
        String letters = "";
        for (String name : names) {
            letters += LanguageUtil.getSectionLetter(name);
        }
        assertEquals("ABE#カサZB", letters);
    }

    /** No name, no header: a null title gives 0 (DocumentListFragment shows no separator for it). */
    @Test
    public void nullNameHasNoLetter() {
        assertEquals(0, LanguageUtil.getSectionLetter(null));
        assertEquals('#', LanguageUtil.getSectionLetter(""));
    }
}

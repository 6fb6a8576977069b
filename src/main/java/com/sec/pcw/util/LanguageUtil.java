/*
 * Assigns each title a single index letter for section headers and orders cursor rows into script
 * groups. getSectionLetter and getSectionLetterTrimmed classify the title's first character by
 * Unicode block and hand it to a script helper: getNordicLetter for Latin, getKoreanInitial,
 * getPinyinInitial or getKanaRowLetter; the trimmed variant also weighs the script of the device's
 * default language. getSortedPositions buckets cursor positions by the script of each row's
 * section letter. getGroupedPositions splits that sequence into runs of equal key values, and
 * sortGroupPositions buckets each run again by its title column. The pinyin table is shared static
 * state, loaded lazily under pinyinLock and dropped by a Timer task after ten idle minutes.
 */
package com.sec.pcw.util;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.bridatix.asp.IASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.common.util.AspLogLevels;

import java.io.IOException;
import java.io.InputStream;
import java.lang.Character.UnicodeBlock;
import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;

/**
 * Holds only static members; the static maps below are built once when the class initializes and
 * are only read afterwards.
 */
public final class LanguageUtil {
    private static final String LOG_TAG = "mfl_" + LanguageBlock.class.getSimpleName();
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * Script groups that language codes and Unicode blocks map to. DEFAULT stands for anything
     * unmapped. HAF is only produced for HALFWIDTH_AND_FULLWIDTH_FORMS and never from a language
     * code, so the device block is never HAF.
     */
    private enum LanguageBlock {
        DEFAULT,
        LATIN,
        CYRILLIC,
        GREEK,
        HANGUL,
        CJK,
        JAPANESE,
        ARABIC,
        HEBREW,
        HAF,
    }

    // Map languages to their language blocks
    private static HashMap<String, LanguageBlock> languageBlocksByCode = createLanguageMap();

    /**
     * Both maps are filled by static initializers at class load. The nested table classes they
     * read are initialized on first access from the builder methods, so their later position in
     * the source does not matter.
     */
    private static HashMap<UnicodeBlock, LanguageBlock> blocksByUnicode = createUnicodeBlockMap();

    // For each language block, the languages and Unicode blocks it contains
    private static final class LatinTables {
        private static final String[] languages = {
                "cs", "da", "de", "en", "es", "et", "fi", "fr", "ga", "hr", "hu", "is", "it",
                "lt", "lv", "nb", "nl", "pl", "pt", "ro", "sk", "sl", "sr", "sv", "tr", "vi",
        };
        private static final UnicodeBlock[] blocks = {
                UnicodeBlock.BASIC_LATIN, UnicodeBlock.LATIN_1_SUPPLEMENT,
                UnicodeBlock.LATIN_EXTENDED_A, UnicodeBlock.LATIN_EXTENDED_B,
                UnicodeBlock.LATIN_EXTENDED_ADDITIONAL,
        };
    }

    private static final class CyrillicTables {
        private static final String[] languages = { "bg", "kk", "mk", "ru", "uk", };
        private static final UnicodeBlock[] blocks = {
                UnicodeBlock.CYRILLIC, UnicodeBlock.CYRILLIC_SUPPLEMENTARY
        };

    }

    private static final class GreekTables {
        private static final String[] languages = { "el", };
        private static final UnicodeBlock[] blocks = {
                UnicodeBlock.GREEK, UnicodeBlock.GREEK_EXTENDED,
        };
    }

    private static final class HangulTables {
        private static final String[] languages = { "ko", };
        private static final UnicodeBlock[] blocks = {
                UnicodeBlock.HANGUL_JAMO, UnicodeBlock.HANGUL_COMPATIBILITY_JAMO,
                UnicodeBlock.HANGUL_SYLLABLES,
        };
    }

    private static final class CjkTables {
        private static final String[] languages = { "zh", };
        private static final UnicodeBlock[] blocks = {
                UnicodeBlock.CJK_COMPATIBILITY, UnicodeBlock.CJK_COMPATIBILITY_FORMS,
                UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS,
                UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT,
                UnicodeBlock.CJK_RADICALS_SUPPLEMENT, UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION,
                UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS,
                UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A,
                UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B,
        };
    }

    private static final class JapaneseTables {
        private static final String[] languages = { "ja", };
        private static final UnicodeBlock[] blocks = {
                UnicodeBlock.HIRAGANA, UnicodeBlock.KATAKANA,
                UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS,
        };
    }

    private static final class ArabicTables {
        private static final String[] languages = { "ar", "fa", };
        private static final UnicodeBlock[] blocks = {
                UnicodeBlock.ARABIC, UnicodeBlock.ARABIC_PRESENTATION_FORMS_A,
                UnicodeBlock.ARABIC_PRESENTATION_FORMS_B,
        };
    }

    private static final class HebrewTables {
        private static final String[] languages = { "he", };
        private static final UnicodeBlock[] blocks = {
                UnicodeBlock.HEBREW,
        };
    }

    // Construct the maps from UnicodeBlocks and language codes to language blocks
    private static HashMap<String, LanguageBlock> createLanguageMap() {
        // Every code appears in exactly one table, so no put overwrites another and the loop order
        // does not matter.
        HashMap<String, LanguageBlock> map = new HashMap<String, LanguageBlock>();
        for (String l : LatinTables.languages) map.put(l, LanguageBlock.LATIN);
        for (String l : CyrillicTables.languages) map.put(l, LanguageBlock.CYRILLIC);
        for (String l : GreekTables.languages) map.put(l, LanguageBlock.GREEK);
        for (String l : HangulTables.languages) map.put(l, LanguageBlock.HANGUL);
        for (String l : CjkTables.languages) map.put(l, LanguageBlock.CJK);
        for (String l : JapaneseTables.languages) map.put(l, LanguageBlock.JAPANESE);
        for (String l : ArabicTables.languages) map.put(l, LanguageBlock.ARABIC);
        for (String l : HebrewTables.languages) map.put(l, LanguageBlock.HEBREW);
        return map;
    }

    private static HashMap<UnicodeBlock, LanguageBlock> createUnicodeBlockMap() {
        // Same construction for Unicode blocks; no block is listed in two tables, and the only
        // entry outside the tables is the HAF one added last.
        HashMap<UnicodeBlock, LanguageBlock> map = new HashMap<UnicodeBlock, LanguageBlock>();
        for (UnicodeBlock b : LatinTables.blocks) map.put(b, LanguageBlock.LATIN);
        for (UnicodeBlock b : CyrillicTables.blocks) map.put(b, LanguageBlock.CYRILLIC);
        for (UnicodeBlock b : GreekTables.blocks) map.put(b, LanguageBlock.GREEK);
        for (UnicodeBlock b : HangulTables.blocks) map.put(b, LanguageBlock.HANGUL);
        for (UnicodeBlock b : CjkTables.blocks) map.put(b, LanguageBlock.CJK);
        for (UnicodeBlock b : JapaneseTables.blocks) map.put(b, LanguageBlock.JAPANESE);
        for (UnicodeBlock b : ArabicTables.blocks) map.put(b, LanguageBlock.ARABIC);
        for (UnicodeBlock b : HebrewTables.blocks) map.put(b, LanguageBlock.HEBREW);
        // This gets singled out for special treatment in getSectionLetterTrimmed()
        map.put(UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS, LanguageBlock.HAF);
        return map;
    }

    /**
     * Maps one char to its script group through blocksByUnicode; unlisted blocks such as
     * DEVANAGARI give DEFAULT. '#', the digits and the char 0 all lie in BASIC_LATIN and so come
     * back as LATIN.
     */
    private static LanguageBlock getLanguageBlockOfChar(char firstChar) {
        UnicodeBlock charBlock = UnicodeBlock.of(firstChar);
        LanguageBlock charLangBlock = blocksByUnicode.get(charBlock);
        if (charLangBlock == null) charLangBlock = LanguageBlock.DEFAULT;
        return charLangBlock;
    }

    /**
     * Uses only the language part of the default locale, so region variants share a group: zh_CN
     * and zh_TW both give CJK, and a language missing from the tables gives DEFAULT.
     */
    private static LanguageBlock getDeviceLanguageBlock() {
        String deviceLang = Locale.getDefault().getLanguage();
        LanguageBlock deviceLangBlock = languageBlocksByCode.get(deviceLang);
        if (deviceLangBlock == null) deviceLangBlock = LanguageBlock.DEFAULT;
        return deviceLangBlock;
    }

    // Returns the section letter of the title: the (Nordic aware) first Latin letter, the Hangul
    // initial consonant, the pinyin initial or the kana row; '#' for anything else.
    public static char getSectionLetter(String title) {
        // A null title keeps 0 as the result. An empty title leaves firstChar at 0, which lies in
        // BASIC_LATIN, and comparing "a" with "" is positive, so an empty title gives '#'.
        char firstChar = 0;
        if (title == null) {
            firstChar = 0;
        } else {
            String firstTitle = Normalizer.normalize(title, Normalizer.Form.NFD);
            if (firstTitle == null) firstTitle = title;
            if (firstTitle.length() > 0) {
                firstChar = firstTitle.toUpperCase().charAt(0);
            }
            // Replacing the text with "#" makes the English comparison below come out positive, so
            // a title starting with DEL (0x7F) always gets '#'.
            if (0x7F == firstChar) {
                firstTitle = "#";
            }

            Collator eCollator = Collator.getInstance(Locale.ENGLISH);
            UnicodeBlock block = UnicodeBlock.of(firstChar);
            // Only the first char's block picks the branch. The helpers then receive the original
            // title, not the NFD form, so precomposed letters such as Å still reach
            // getNordicLetter intact.
            if ((block == UnicodeBlock.BASIC_LATIN) || (block == UnicodeBlock.LATIN_1_SUPPLEMENT)
                    || (block == UnicodeBlock.LATIN_EXTENDED_A)
                    || (block == UnicodeBlock.LATIN_EXTENDED_B)
                    || (block == UnicodeBlock.LATIN_EXTENDED_ADDITIONAL)) {
                // Digits and punctuation collate before "a", so only titles starting with a letter
                // pass. Example: "École" normalizes to E plus a combining accent, passes, and
                // getNordicLetter returns 'E'; "123" fails and gives '#'.
                if (eCollator.compare("a", firstTitle) <= 0) {
                    return getNordicLetter(title);
                } else {
                    firstChar = '#';
                }
            } else if ((block == UnicodeBlock.HANGUL_JAMO)
                    || (block == UnicodeBlock.HANGUL_COMPATIBILITY_JAMO)
                    || (block == UnicodeBlock.HANGUL_SYLLABLES)) {
                return getKoreanInitial(title);
            } else if ((block == UnicodeBlock.CJK_COMPATIBILITY)
                    || (block == UnicodeBlock.CJK_COMPATIBILITY_FORMS)
                    || (block == UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS)
                    || (block == UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT)
                    || (block == UnicodeBlock.CJK_RADICALS_SUPPLEMENT)
                    || (block == UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION)
                    || (block == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS)
                    || (block == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A)
                    || (block == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B)) {
                // May return 0 when the pinyin table has no entry for the char or cannot be read.
                return getPinyinInitial(title);
            } else if ((block == UnicodeBlock.HIRAGANA) || (block == UnicodeBlock.KATAKANA)
                    || (block == UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS)) {
                return getKanaRowLetter(title);
            } else {
                firstChar = '#';
            }
        }
        return firstChar;
    }

    /**
     * Unlike getSectionLetter, trims the title first and lets the device language decide. Titles
     * in the device's own script get that script's letter, Latin titles get their upper-case first
     * letter, and everything else gets '#'. A null title gives 0.
     */
    public static char getSectionLetterTrimmed(String title) {
        char firstChar = 0;
        LanguageBlock deviceLangBlock = LanguageUtil.getDeviceLanguageBlock();

        if (title != null) {
            // Trimming lets the first non-space char decide; without it a leading space would
            // always select the BASIC_LATIN group, whatever script follows.
            title = title.trim();
            String fixedTitle = Normalizer.normalize(title, Normalizer.Form.NFD);
            if (fixedTitle == null) fixedTitle = title;
            if (fixedTitle.length() > 0) {
                // English case rules keep the result independent of the device locale; a Turkish
                // default locale would otherwise turn i into dotted İ.
                firstChar = fixedTitle.toUpperCase(Locale.ENGLISH).charAt(0);
            }

            Collator eCollator = Collator.getInstance(Locale.ENGLISH);
            LanguageBlock titleLangBlock = getLanguageBlockOfChar(firstChar);

            // This is a special case. HAF contains characters that are either
            // Latin, Japanese, or Korean; treat them as the script they collate with.
            if (titleLangBlock.equals(LanguageBlock.HAF)) {
                // Japanese
                if (eCollator.compare("ア", fixedTitle) <= 0
                        && eCollator.compare("ワ", fixedTitle) > 0) {
                    // A HAF title that collates from ア up to but not including ワ is treated as
                    // Japanese, and one between ㄱ and ㅎ as Hangul. Any other HAF char, such as a
                    // fullwidth Latin letter, digit or symbol, is handled as Latin.
                    titleLangBlock = LanguageBlock.JAPANESE;
                    // Korean
                } else if (eCollator.compare("ㄱ", fixedTitle) <= 0
                        && eCollator.compare("ㅎ", fixedTitle) > 0) {
                    titleLangBlock = LanguageBlock.HANGUL;
                    // Latin
                } else {
                    titleLangBlock = LanguageBlock.LATIN;
                }
            }

            // DEFAULT has no case, so it skips the switch and reaches the '#' below. On a device
            // whose language is not in the tables, every non-null title gets '#'.
            switch (deviceLangBlock) {
                case HANGUL:
                    if (deviceLangBlock.equals(titleLangBlock)) {
                        // fixedTitle is the NFD form, so a precomposed Hangul syllable arrives as
                        // its leading conjoining jamo.
                        return getKoreanInitial(fixedTitle);
                    } else if (LanguageBlock.LATIN.equals(titleLangBlock)) {
                        // The same letter test as in getSectionLetter: a Latin title that collates
                        // before "a", such as one starting with a digit, gets '#'.
                        if (eCollator.compare("a", fixedTitle) <= 0) {
                            return firstChar;
                        } else
                            return '#';
                    } else
                        return '#';
                case CJK:
                    if (deviceLangBlock.equals(titleLangBlock)) {
                        return getPinyinInitial(fixedTitle);
                    } else if (LanguageBlock.LATIN.equals(titleLangBlock)) {
                        if (eCollator.compare("a", fixedTitle) <= 0) {
                            return firstChar;
                        } else
                            return '#';
                    } else
                        return '#';
                case JAPANESE:
                    if (deviceLangBlock.equals(titleLangBlock)) {
                        return getKanaRowLetter(fixedTitle);
                    } else if (LanguageBlock.LATIN.equals(titleLangBlock)) {
                        if (eCollator.compare("a", fixedTitle) <= 0) {
                            return firstChar;
                        } else
                            return '#';
                    } else
                        return '#';
                case LATIN:
                    if (deviceLangBlock.equals(titleLangBlock)) {
                        if (eCollator.compare("a", fixedTitle) <= 0) {
                            // Passes the trimmed but not normalized title. NFD splits Å, Ä and Ö
                            // into a base letter and a combining mark, and the Nordic checks
                            // compare precomposed chars.
                            return getNordicLetter(title);
                        }
                        // And this falls through to "return '#'" below.
                        break;
                    } else
                        return '#';
                case CYRILLIC:
                case GREEK:
                case ARABIC:
                case HEBREW:
                    // These scripts have no helper. A title in the device's own script yields its
                    // first char upper-cased under English rules, e.g. "мир" on a Russian device
                    // gives 'М'.
                    if (deviceLangBlock.equals(titleLangBlock)) {
                        return firstChar;
                    } else if (LanguageBlock.LATIN.equals(titleLangBlock)) {
                        if (eCollator.compare("a", fixedTitle) <= 0) {
                            return firstChar;
                        } else {
                            return '#';
                        }
                    } else
                        return '#';
            }
            // Reached from the LATIN case's break and from a DEFAULT device.
            firstChar = '#';
        }
        return firstChar;
    }

    // NordicSupport
    private static char getNordicLetter(String title) {
        // Callers only call this after the title passed the "a" comparison, which an empty title
        // fails, so charAt(0) always has a char to read.
        char titleCode = title.charAt(0);
        char firstchar = 0;
        String deviceLang = Locale.getDefault().getLanguage();

        // Danish and Norwegian
        if ("da".equalsIgnoreCase(deviceLang) || "nb".equalsIgnoreCase(deviceLang)) {
            // On Danish and Norwegian devices Ä and Ö are grouped under Æ and Ø; e.g. "ärlig"
            // gives 'Æ' and "åben" gives 'Å'.
            if ('Å' == titleCode || 'å' == titleCode) {
                return '\u00c5';
            } else if ('Ä' == titleCode || 'ä' == titleCode) {
                return '\u00c6';
            } else if ('Ö' == titleCode || 'ö' == titleCode) {
                return '\u00d8';
            }
            // Finnish and Swedish
        } else if ("fi".equalsIgnoreCase(deviceLang) || "sv".equalsIgnoreCase(deviceLang)) {

            // On Finnish and Swedish devices the three letters keep their own upper-case forms,
            // e.g. "öl" gives 'Ö'.
            if ('Å' == titleCode || 'å' == titleCode) {
                return '\u00c5';
            } else if ('Ä' == titleCode || 'ä' == titleCode) {
                return '\u00c4';
            } else if ('Ö' == titleCode || 'ö' == titleCode) {
                return '\u00d6';
            }
        }
        if (firstchar == 0) {
            // In every other case, including other device languages, NFD drops the accents and the
            // result is upper-cased. "Åland" on an English device gives 'A', while "øst" gives
            // 'Ø', since Ø has no decomposition.
            String firstTitle = Normalizer.normalize(title, Normalizer.Form.NFD);
            if (firstTitle == null) firstTitle = title;
            if (firstTitle.length() > 0) {
                return firstTitle.toUpperCase().charAt(0);
            }
        }
        return firstchar;
    }

    // Order of the Korean (Hangul) alphabet
    // ㄱ (g), ㄲ (kk), ㄴ (n), ㄷ (d), ㄸ (tt), ㄹ (r/l), ㅁ (m), ㅂ (b), ㅃ (pp), ㅅ (s), ㅆ (ss), ㅈ (j), ㅉ (jj), ㅊ (ch), ㅋ (k), ㅌ (t), ㅍ (p), ㅎ (h)
    // Initial Unicode: [U+3131, U+3134, U+3137, U+3139, U+3141, U+3142, U+3145, U+3147, U+3148, U+314A, U+314B, U+314C, U+314D, U+314E]
    //
    private static char getKoreanInitial(String title) {
        // Tests consecutive consonant ranges in Korean collation order: a title that collates at
        // or after one consonant and before the next belongs to the first. No doubled consonant
        // such as ㄲ is ever returned by a range test.
        Collator kCollator = Collator.getInstance(Locale.KOREAN);
        if (kCollator.compare("ㄱ", title) <= 0 && kCollator.compare("ㄴ", title) > 0)
            return 'ㄱ';
        if (kCollator.compare("ㄴ", title) <= 0 && kCollator.compare("ㄷ", title) > 0)
            return 'ㄴ';
        if (kCollator.compare("ㄷ", title) <= 0 && kCollator.compare("ㄹ", title) > 0)
            return 'ㄷ';
        if (kCollator.compare("ㄹ", title) <= 0 && kCollator.compare("ㅁ", title) > 0)
            return 'ㄹ';
        if (kCollator.compare("ㅁ", title) <= 0 && kCollator.compare("ㅂ", title) > 0)
            return 'ㅁ';
        if (kCollator.compare("ㅂ", title) <= 0 && kCollator.compare("ㅅ", title) > 0)
            return 'ㅂ';
        if (kCollator.compare("ㅅ", title) <= 0 && kCollator.compare("ㅇ", title) > 0)
            return 'ㅅ';
        if (kCollator.compare("ㅇ", title) <= 0 && kCollator.compare("ㅈ", title) > 0)
            return 'ㅇ';
        if (kCollator.compare("ㅈ", title) <= 0 && kCollator.compare("ㅊ", title) > 0)
            return 'ㅈ';
        if (kCollator.compare("ㅊ", title) <= 0 && kCollator.compare("ㅋ", title) > 0)
            return 'ㅊ';
        if (kCollator.compare("ㅋ", title) <= 0 && kCollator.compare("ㅌ", title) > 0)
            return 'ㅋ';
        if (kCollator.compare("ㅌ", title) <= 0 && kCollator.compare("ㅍ", title) > 0)
            return 'ㅌ';
        if (kCollator.compare("ㅍ", title) <= 0 && kCollator.compare("ㅎ", title) > 0)
            return 'ㅍ';
        // The last range ends at the vowel ㅏ rather than at another consonant.
        if (kCollator.compare("ㅎ", title) <= 0 && kCollator.compare("ㅏ", title) > 0)
            return 'ㅎ';
        // Titles collating before ㄱ, or at or after ㅏ, keep their own first char.
        return title.charAt(0);
    }

    // Chinese support, via a pinyin lookup table loaded from the assets.

    private static final Object pinyinLock = new Object();
    /**
     * Time at which the table may be released. It is pushed forward on every load and read by
     * PinyinReleaseTask. Like the three fields below, it is guarded by pinyinLock.
     */
    private static long pinyinExpiryMillis = 0;
    /**
     * The loaded table; null when it was never loaded, after a failed load, or after release.
     */
    private static Properties pinyinTable = null;
    /**
     * The Timer is cancelled on release, and a new one is created by the next load.
     */
    private static Timer releaseTimer = null;
    /**
     * The single pending release task. null means none is scheduled, which loadPinyinTable checks
     * so that only one task is queued at a time.
     */
    private static TimerTask releaseTask = null;

    /**
     * Checks the expiry rather than releasing at once, because later loads extend
     * pinyinExpiryMillis without rescheduling. Example: loaded at t=0 (expiry 600000 ms) and used
     * again at t=300000 (expiry 900000): the task fires at 600000, reschedules itself for 300000
     * ms, and releases the table at 900000.
     */
    private final static class PinyinReleaseTask extends TimerTask {
        @Override
        public final void run() {
            synchronized (pinyinLock) {
                long now = System.currentTimeMillis();
                if (now >= pinyinExpiryMillis) {
                    // Release the table and stop the timer.
                    releaseTask = null;
                    pinyinTable = null;
                    // Cancelling from inside its own task is allowed and makes this run the
                    // Timer's last. releaseTimer is then set to null, so the next load creates a
                    // new Timer.
                    releaseTimer.cancel();
                    releaseTimer = null;
                } else {
                    // The table was used again after this task was scheduled;
                    // schedule the release for the new expiry time.
                    releaseTask = new PinyinReleaseTask();
                    releaseTimer.schedule(releaseTask, pinyinExpiryMillis - now);
                }
            }
        }
    }

    // The table is keyed by the character's code in upper-case hex. The value holds the
    // pinyin readings in parentheses, separated by commas; "none0" means no reading.
    //
    private static char getPinyinInitial(String title) {
        // Returns 0 when the char has no entry or the table can't be read, and '#' when the first
        // reading is none0.
        char index = 0;
        // The assets are read through the application context obtained from ServiceLocator.
        Context context = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication");
        try {
            // Every call refreshes the ten-minute expiry, even when the table is already in
            // memory.
            Properties table = loadPinyinTable(context);
            int c = title.charAt(0);
            // The key is the first char's UTF-16 code unit in upper-case hex, e.g. 0x4E00 gives
            // "4E00". Only the first char is looked up; the rest of the title is ignored.
            String key = Integer.toHexString(c).toUpperCase();
            String value = table.getProperty(key);
            if (value != null) {
                // Takes the text between the first '(' and the first ')', splits it on commas and
                // uses only the first reading: a value "(ma1,ma3)" yields "ma1" and so 'M'.
                int begin = value.indexOf("(") + 1;
                int end = value.indexOf(")");
                value = value.substring(begin, end);
                String[] pinyin = value.split(",");
                index = "none0".equals(pinyin[0]) ? '#' : pinyin[0].toUpperCase().charAt(0);
            }
        } catch (IOException ioe) {
            if (logLevel.value() <= Log.ERROR) {
                // The failure is not reported; no letter is returned.
            }
            // An unreadable table yields 0, the same as a missing entry.
            index = 0;
        }
        return index;
    }

    /*
     * Loads the pinyin table from the assets and schedules its release.
     */
    private static Properties loadPinyinTable(Context inContext) throws IOException {
        // One lock covers both the load and the timer bookkeeping. Concurrent callers load the
        // file only while pinyinTable is null and share one release task.
        synchronized (pinyinLock) {
            if (pinyinTable == null) {
                // This is not cheap
                Properties table = new Properties();
                InputStream tableIo = null;
                try {
                    tableIo = inContext.getAssets().open("unicode-to-pinyin.txt");
                    table.load(tableIo);
                    // Assigned only after load succeeds. On an IOException the stream is still
                    // closed and the exception leaves before the expiry and timer lines.
                    // pinyinTable stays null, so the next call retries.
                    pinyinTable = table;
                } finally {
                    IOUtils.closeQuietly(tableIo);
                }
            }
            // Keep the table for ten more minutes
            pinyinExpiryMillis = System.currentTimeMillis() + (10 * 60 * 1000L);
            // A task already pending will see the new expiry when it fires, so no second task is
            // added.
            if (releaseTask == null) {
                if (releaseTimer == null) {
                    releaseTimer = new Timer("PinyinTableRelease");
                }
                releaseTask = new PinyinReleaseTask();
                // Scheduled for an absolute Date, while the rescheduling in PinyinReleaseTask uses
                // a relative delay; both target pinyinExpiryMillis.
                releaseTimer.schedule(releaseTask, new Date(pinyinExpiryMillis));
            }
        }
        return pinyinTable;
    }

    // Japanese support: the katakana row of the first character.

    private static char getKanaRowLetter(String title) {
        char firstchar = 0;
        // Same range scheme as getKoreanInitial, over the katakana row heads ア, カ, サ, タ, ナ, ハ, マ,
        // ヤ, ラ and ワ. For example, a title starting with キ collates from カ up to before サ and maps
        // to カ.
        Collator jCollator = Collator.getInstance(Locale.JAPANESE);

        if (jCollator.compare("ア", title) <= 0 && jCollator.compare("カ", title) > 0)
            return 'ア';
        if (jCollator.compare("カ", title) <= 0 && jCollator.compare("サ", title) > 0)
            return 'カ';
        if (jCollator.compare("サ", title) <= 0 && jCollator.compare("タ", title) > 0)
            return 'サ';
        if (jCollator.compare("タ", title) <= 0 && jCollator.compare("ナ", title) > 0)
            return 'タ';
        if (jCollator.compare("ナ", title) <= 0 && jCollator.compare("ハ", title) > 0)
            return 'ナ';
        if (jCollator.compare("ハ", title) <= 0 && jCollator.compare("マ", title) > 0)
            return 'ハ';
        if (jCollator.compare("マ", title) <= 0 && jCollator.compare("ヤ", title) > 0)
            return 'マ';
        if (jCollator.compare("ヤ", title) <= 0 && jCollator.compare("ラ", title) > 0)
            return 'ヤ';
        if (jCollator.compare("ラ", title) <= 0 && jCollator.compare("ワ", title) > 0)
            return 'ラ';
        // The ワ row is open-ended: everything collating at or after ワ lands here.
        if (jCollator.compare("ワ", title) <= 0)
            return 'ワ';
        // Only titles collating before ア reach this and get 0.
        return firstchar;

    }

    // Orders the cursor positions by the script of each row's section letter:
    // other scripts and symbols, the device language, Latin letters, and Hangul past ㅎ.
    public static ArrayList<Integer> getSortedPositions(Cursor cursor, String sortOrder) {
        // The four lists are buckets filled in cursor order. Rows keep their cursor order within a
        // bucket, so this reorders rows only by group, not by value.
        ArrayList<Integer> allSortedPositions = new ArrayList<Integer>();
        ArrayList<Integer> singleByteList = new ArrayList<Integer>();
        ArrayList<Integer> doubleByteList = new ArrayList<Integer>();
        ArrayList<Integer> hangulList = new ArrayList<Integer>();
        ArrayList<Integer> someOtherList = new ArrayList<Integer>();

        char firstChar;
        LanguageBlock deviceLang = getDeviceLanguageBlock();
        Collator eCollator = Collator.getInstance(Locale.ENGLISH);

        // sortOrder must contain a space. The key is the text before the first space and the
        // direction is the word after the last one, e.g. "title COLLATE LOCALIZED ASC" gives
        // "title" and "ASC".
        String sortkey = sortOrder.substring(0, sortOrder.indexOf(" "));
        String order = sortOrder.substring(sortOrder.lastIndexOf(" ") + 1);
        int idx = 0;

        if (cursor.moveToFirst()) {
            while (cursor.isAfterLast() == false) {
                idx = cursor.getPosition();

                String value = cursor.getString(cursor.getColumnIndex(sortkey));
                // Each row's section letter, not its raw first char, decides the bucket. As a
                // result, the '#' returned for digits, symbols and other scripts lands in the
                // other bucket below.
                firstChar = getSectionLetterTrimmed(value);
                LanguageBlock titleLangBlock = getLanguageBlockOfChar(firstChar);
                // '#' lies in BASIC_LATIN and collates before "a", which sends it to
                // someOtherList; Latin letters go to singleByteList.
                if (LanguageBlock.LATIN.equals(titleLangBlock)) {
                    if (eCollator.compare("a", Character.toString(firstChar)) > 0) {
                        someOtherList.add(idx);
                    } else {
                        singleByteList.add(idx);
                    }
                } else if (deviceLang.equals(titleLangBlock)) {
                    // On Korean devices, a Hangul letter collating after ㅎ under English rules
                    // gets its own bucket, which is placed last.
                    if (deviceLang.equals(LanguageBlock.HANGUL)
                            && eCollator.compare("ㅎ", Character.toString(firstChar)) < 0) {
                        hangulList.add(idx);
                    } else {
                        doubleByteList.add(idx);
                    }
                } else {
                    someOtherList.add(idx);
                }
                cursor.moveToNext();
            }
            // Ascending order is: other, device script, Latin, Hangul past ㅎ. Any other order
            // reverses the buckets but not the rows inside them. Example on a Russian device with
            // rows 0 "Abba", 1 "123" and 2 "мир": ascending gives [1, 2, 0] and descending gives
            // [0, 2, 1].
            if ("ASC".equalsIgnoreCase(order)) {
                allSortedPositions.addAll(0, someOtherList); // Other scripts and symbols placed first
                allSortedPositions.addAll(allSortedPositions.size(), doubleByteList);
                allSortedPositions.addAll(allSortedPositions.size(), singleByteList);
                allSortedPositions.addAll(allSortedPositions.size(), hangulList);
            } else {
                allSortedPositions.addAll(0, hangulList);
                allSortedPositions.addAll(allSortedPositions.size(), singleByteList);
                allSortedPositions.addAll(allSortedPositions.size(), doubleByteList);
                allSortedPositions.addAll(allSortedPositions.size(), someOtherList);
            }
        }
        return allSortedPositions;
    }

    /**
     * Returns the same positions as getSortedPositions, but each run of consecutive rows with
     * equal key values is re-bucketed by title through sortGroupPositions. Equal keys form one run
     * only when they are adjacent in the sorted sequence, as when the cursor already comes ordered
     * by the key. The cursor is left at the last visited position.
     */
    public static ArrayList<Integer> getGroupedPositions(Cursor cursor, String sortOrder) {
        ArrayList<Integer> allGroupedPositions = new ArrayList<Integer>();
        ArrayList<Integer> singleGroupedPositions = new ArrayList<Integer>();
        ArrayList<Integer> sortedSingleGroupedPositions = new ArrayList<Integer>();
        int idx = 0;
        String sortkey = sortOrder.substring(0, sortOrder.indexOf(" "));
        String order = sortOrder.substring(sortOrder.lastIndexOf(" ") + 1);

        if (cursor.moveToFirst()) {
            String prevkeyValue = null;
            // getSortedPositions moves the cursor itself, so each returned position is revisited
            // with moveToPosition to read its key.
            ListIterator<Integer> iter = getSortedPositions(cursor, sortOrder).listIterator(0);
            while (iter.hasNext()) {
                idx = iter.next();
                cursor.moveToPosition(idx);
                String keyValue = cursor.getString(cursor.getColumnIndex(sortkey));

                if (singleGroupedPositions.isEmpty() == false) {
                    // Null keys compare equal to each other, so rows with a null key also form a
                    // run. A change of key flushes the run collected so far.
                    if ((prevkeyValue == null ? keyValue == null : prevkeyValue.equals(keyValue)) == false) {
                        sortedSingleGroupedPositions = sortGroupPositions(cursor,
                                singleGroupedPositions, order);
                        allGroupedPositions.addAll(sortedSingleGroupedPositions);
                        singleGroupedPositions.clear();
                    } else {
                        keyValue = prevkeyValue;
                    }
                }
                singleGroupedPositions.add(idx);
                prevkeyValue = keyValue;
            }
            // Flushes the final run, for which the loop never sees a key change.
            if (singleGroupedPositions.isEmpty() == false) {
                sortedSingleGroupedPositions = sortGroupPositions(cursor, singleGroupedPositions,
                        order);
                allGroupedPositions.addAll(sortedSingleGroupedPositions);
            }
        }
        return allGroupedPositions;
    }

    // Sorts the positions of one group whose key values are the same, by title
    private static ArrayList<Integer> sortGroupPositions(Cursor cursor,
            ArrayList<Integer> originalPosition, String order) {
        // Applies the bucketing of getSortedPositions to one run, but always reads the "title"
        // column, whatever key grouped the run.
        ArrayList<Integer> sortingPosition = new ArrayList<Integer>();
        ArrayList<Integer> singleBytePosition = new ArrayList<Integer>();
        ArrayList<Integer> doubleBytePosition = new ArrayList<Integer>();
        ArrayList<Integer> hangulBytePosition = new ArrayList<Integer>();
        ArrayList<Integer> someOtherPosition = new ArrayList<Integer>();

        char firstChar;
        LanguageBlock deviceLang = getDeviceLanguageBlock();
        Collator eCollator = Collator.getInstance(Locale.ENGLISH);

        ListIterator<Integer> iter = originalPosition.listIterator(0);
        while (iter.hasNext()) {
            int idx = iter.next();
            cursor.moveToPosition(idx);
            String titleValue = cursor.getString(cursor.getColumnIndex("title"));
            firstChar = getSectionLetterTrimmed(titleValue);
            LanguageBlock titleLangBlock = getLanguageBlockOfChar(firstChar);

            if (LanguageBlock.LATIN.equals(titleLangBlock)) {
                if (eCollator.compare("a", Character.toString(firstChar)) > 0) {
                    someOtherPosition.add(idx);
                } else {
                    singleBytePosition.add(idx);
                }
            } else if (deviceLang.equals(titleLangBlock)) {
                if (deviceLang.equals(LanguageBlock.HANGUL)
                        && eCollator.compare("ㅎ", Character.toString(firstChar)) < 0) {
                    hangulBytePosition.add(idx);
                } else {
                    doubleBytePosition.add(idx);
                }
            } else {
                someOtherPosition.add(idx);
            }
        }
        // Same bucket order as getSortedPositions for ascending and its reverse otherwise; rows
        // keep their run order inside each bucket.
        if ("ASC".equalsIgnoreCase(order)) {
            sortingPosition.addAll(0, someOtherPosition); // Other scripts and symbols placed first
            sortingPosition.addAll(sortingPosition.size(), doubleBytePosition);
            sortingPosition.addAll(sortingPosition.size(), singleBytePosition);
            sortingPosition.addAll(sortingPosition.size(), hangulBytePosition);
        } else {
            sortingPosition.addAll(0, hangulBytePosition);
            sortingPosition.addAll(sortingPosition.size(), singleBytePosition);
            sortingPosition.addAll(sortingPosition.size(), doubleBytePosition);
            sortingPosition.addAll(sortingPosition.size(), someOtherPosition);
        }
        return sortingPosition;
    }
}

/*
 * Simulates each edit on a copy of the field's current text and tests the full result with
 * matches(); the String constructor compiles the regex once and delegates to the Pattern
 * constructor.
 */
package jp.telrolix.vplayer.free.Control;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 入力後の文字列全体が指定の正規表現に一致する場合のみ入力を受け付けるインプットフィルターです.
 */
public class PatternInputFilter implements InputFilter {
    private final Pattern pattern;

    public PatternInputFilter(final String pattern){
        this(Pattern.compile(pattern));
    }

    public PatternInputFilter(final Pattern pattern){
        this.pattern = pattern;
    }

    @Override
    public CharSequence filter(final CharSequence src, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
        // Copying leaves dest untouched, and splicing src[start,end) over [dstart,dend) yields the
        // text as it would be after the edit, so deletions are checked too; with [0-9]{0,3}, a
        // fourth digit is rejected, and clearing the field works only if the empty string matches.
        final Editable buffer = Editable.Factory.getInstance().newEditable(dest);
        buffer.replace(dstart, dend, src, start, end);
        final Matcher m = pattern.matcher(buffer);
        // 一致すれば入力をそのまま受け付け、一致しなければ入力を破棄する
        return m.matches() ? null : "";
    }
}

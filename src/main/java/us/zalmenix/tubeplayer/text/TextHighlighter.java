/*
 * Colours the first place the query occurs in a text with the accent colour, which is read once at
 * construction. Plain text is set when there is nothing to mark.
 */
package us.zalmenix.tubeplayer.text;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.Locale;

import us.music.utils.Preferences;

/**
 * Shows a search result's text with the first match of the query in the accent colour. The query
 * comes upper-cased (SearchResultsAdapter.setHighlightQuery), so the match ignores case.
 */
public final class TextHighlighter {

    private final int color;

    public TextHighlighter(Context context) {
        color = Preferences.getInstance(context).getAccentColor();
    }

    public void highlight(TextView view, String text, char[] upperQuery) {
        if (text == null || upperQuery == null) {
            view.setText(text);
            return;
        }
        // The search runs on the text upper-cased in the default locale, and the index it finds is
        // then used on the original text; e.g. text "Hello" and query HEL give start 0 and end 3,
        // so "Hel" is coloured.
        int start = text.toUpperCase(Locale.getDefault()).indexOf(new String(upperQuery));
        int end = start + upperQuery.length;
        // No match gives start -1, and end is checked as well so the span never runs past the
        // original text.
        if (start < 0 || end > text.length()) {
            view.setText(text);
            return;
        }
        SpannableString span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(span);
    }
}

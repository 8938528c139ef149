// Stand-in for the outside HTML string builder that the app calls as com.d.a.a.a_2:
// a() opens a <font> tag (a(color), b(text), b() closes it), b(text) appends text, b() opens an
// underline tag; toString() closes what is still open and gives the HTML for Html.fromHtml.
package com.d.a.a;

import android.text.TextUtils;

import java.util.ArrayDeque;
import java.util.Deque;

public class a_2 {

    private final StringBuilder html = new StringBuilder();
    private final Deque<String> openTags = new ArrayDeque<>();

    /** Opens a font tag. */
    public Font a() {
        return new Font();
    }

    /** Appends text, HTML-escaped. */
    public a_2 b(String text) {
        html.append(TextUtils.htmlEncode(text));
        return this;
    }

    /** Opens an underline tag, closed by toString(). */
    public a_2 b() {
        html.append("<u>");
        openTags.push("u");
        return this;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(html);
        for (String tag : openTags) {
            result.append("</").append(tag).append('>');
        }
        return result.toString();
    }

    public class Font {

        private String color;
        private final StringBuilder text = new StringBuilder();

        /** Sets the colour. */
        public Font a(int color) {
            this.color = String.format("#%06X", color & 0xFFFFFF);
            return this;
        }

        /** Sets the text, HTML-escaped. */
        public Font b(String text) {
            this.text.append(TextUtils.htmlEncode(text));
            return this;
        }

        /** Closes the tag and returns to the builder. */
        public a_2 b() {
            html.append("<font");
            if (color != null) {
                html.append(" color=\"").append(color).append('"');
            }
            html.append('>').append(text).append("</font>");
            return a_2.this;
        }
    }
}

/*
 * Converts a Checklist to and from text, with one line per item joined by newlines and none after
 * the last line. The markdown, checkbox-symbol and plain forms differ only in the text built for
 * each item. toSpannedWith also copies each item's display spans to the matching offsets in the
 * joined text. parseChecklist goes the other way: it splits on newlines and drops empty lines
 * before calling Checklist.create.
 */
package checklist;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;

import app.support.AppUtils;

import com.quanedex.notepat.notes.checklist.Checklist;
import com.quanedex.notepat.notes.checklist.ChecklistItem;

import com.quanedex.notepat.utils.functional.Function;

import java.util.ArrayList;
import java.util.List;

public abstract class ChecklistText {

    public static String toMarkdown(Checklist checklist) {
        // A checked item "milk" becomes "- [x] milk", and an unchecked one becomes "- [ ] milk".
        return toPlainText(checklist,
                item -> String.format("- [%s] %s", item.isChecked() ? "x" : " ", item.getText()));
    }

    public static Spanned toSpanned(Checklist checklist) {
        return toSpannedWith(checklist, null);
    }

    public static Spanned toSpannedWith(Checklist checklist, Function<ChecklistItem, String> itemPrefixFunction) {
        // Each line is the prefix followed by the item's text; a null prefix function gives the
        // bare text.
        String plainText = toPlainText(checklist, itemPrefixFunction != null ? item -> itemPrefixFunction.apply(item) + item.getText() : item -> item.getText());
        SpannableString spannable = new SpannableString(plainText);
        List<ChecklistItem> items = checklist.getItems();
        int num = 0;
        // Copy the spans of each item's text, shifted past its prefix and the preceding lines
        for (int i = 0; i < items.size(); i++) {
            ChecklistItem item = items.get(i);
            CharSequence text = item.getDisplayText();
            // The prefix function is called again here, so it must return the same string for an
            // item as it did when the text was built.
            int prefixLength = itemPrefixFunction != null ? itemPrefixFunction.apply(item).length() : 0;
            int from = num + prefixLength;
            if (text instanceof Spanned) {
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, spannable, from);
            }
            // Take prefix "☐ " with items "ab" and "cde". Item 0's spans start at 2, and num
            // becomes 4, then 5 after the newline. Item 1's spans then start at 7, where "c" sits.
            // The offsets assume getDisplayText has the same length as getText.
            num = from + text.length();
            if (i < items.size() - 1) num++;
        }
        return new SpannedString(spannable);
    }

    public static String toPlainText(Checklist checklist, Function<ChecklistItem, String> itemPrefixFunction) {
        StringBuilder builder = new StringBuilder();
        List<ChecklistItem> items = checklist.getItems();
        for (int i = 0; i < items.size(); i++) {
            ChecklistItem item = items.get(i);
            // No newline follows the last item, and an empty checklist gives an empty string.
            builder.append(itemPrefixFunction == null ? item.getText() : itemPrefixFunction.apply(item));
            if (i < items.size() - 1) {
                builder.append('\n');
            }
        }
        return builder.toString();
    }

    public static Spanned toCheckboxSpanned(Checklist checklist) {
        return toSpannedWith(checklist, item -> item.isChecked() ? "☑ " : "☐ ");
    }
    public static Checklist parseChecklist(Spanned textSpanned) {
        // Empty lines are dropped, so "a", a blank line and "b" yield a two-item checklist.
        Spanned[] split = AppUtils.splitSpanned(textSpanned, "\n");
        List<Spanned> lines = new ArrayList<>();
        for (Spanned spanned : split) {
            if (!TextUtils.isEmpty(spanned)) {
                lines.add(spanned);
            }
        }
        return Checklist.create(lines.toArray(new Spanned[0]));
    }

    public static String toPlainCheckText(Checklist checklist) {
        List<String> lines = new ArrayList<>();
        // A null checklist or a null item list gives an empty string. Otherwise a checked "milk"
        // becomes "☑ milk".
        if (checklist != null && checklist.getItems() != null) {
            for (int i = 0; i < checklist.getItems().size(); i++) {
                ChecklistItem item = checklist.getItems().get(i);
                lines.add(String.format("%s %s", item.isChecked() ? "☑" : "☐", item.getText()));
            }
            return TextUtils.join("\n", lines);
        } else {
            return "";
        }
    }
}

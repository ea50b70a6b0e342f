/*
 * Holds the views of one note row and the metadata last bound to it. bind shows the title, else
 * the text preview, else the undefined string, plus a subtitle of the last-edit label and
 * formatted date; null metadata shows the error text instead. The adapter compares getNoteId with
 * the view model's selection to set the root view's selected and activated flags.
 */
package app.notelist;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.support.AppUtils;

import com.quanedex.notepat.R;
import com.quanedex.notepat.notes.NoteMetadata;

public class NoteViewHolder extends RecyclerView.ViewHolder
{
    public final View root;

    TextView titleView;
    TextView subtitleView;
    TextView idView;

    /**
     * Read by the adapter's click listeners; null after a failed bind.
     */
    NoteMetadata metadata;

    NoteViewHolder(View itemView)
    {
        super(itemView);
        this.root = itemView;

        idView = root.findViewById(R.id.itemNumber);
        titleView = root.findViewById(R.id.title);
        subtitleView = root.findViewById(R.id.subTitle);
    }

    /**
     * Never returns null, so callers can use equals directly; the fallback is the same literal
     * NotesViewModel uses when no note is selected.
     */
    String getNoteId()
    {
        if (metadata != null && metadata.getId() != null)
        {
            return metadata.getId();

        } else {

            // Placeholder id used while no note is bound
            return "#$@#@$undefined_id_&&(&(&&%%^";
        }
    }

    void setActivatedState(boolean isActivated)
    {
        root.setActivated(isActivated);
    }

    void bind(NoteMetadata metadata, Context context)
    {
        this.metadata = metadata;

        if (metadata != null)
        {
            String title = metadata.getTitle();
            if (title != null && !title.isEmpty())
            {
                titleView.setText(title);

            } else {

                if (!TextUtils.isEmpty(metadata.getTextPreview()))
                {
                    titleView.setText(metadata.getTextPreview());

                } else {

                    titleView.setText(R.string.undefined);
                }
            }

            // The label comes from the view's own context, while the date is formatted with the
            // passed context.
            String subtitle = root.getContext().getString(R.string.last_edit) +
                    AppUtils.formatDateTime(context, metadata.getLastEditDate());

            subtitleView.setText(subtitle);

        } else {

            titleView.setText(R.string.error_occured);
        }
    }

    void setSelectedState(boolean selected)
    {
        root.setSelected(selected);
    }

    @Override
    public String toString()
    {
        // Appends the title currently shown, in quotes.
        return super.toString() + " '" + titleView.getText() + "'";
    }
}

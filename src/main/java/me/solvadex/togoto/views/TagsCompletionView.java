/*
 * A token text field that shows each chosen Tag as an inflated chip with its name. For typed text,
 * it returns the known tag whose name matches exactly, case-sensitively. setAllTags must be called
 * before any completion, since defaultObject iterates that list.
 */
package me.solvadex.togoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import java.util.List;

import me.solvadex.togoto.R;
import me.solvadex.togoto.entity.Tag;

public class TagsCompletionView extends TokenCompleteTextView {
    private List<Tag> tags;

    public TagsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAllTags(List<Tag> tags)
    {
        this.tags = tags;
    }

    @Override
    protected View getViewForObject(Object object) {
        Tag tag = (Tag)object;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false: the parent only supplies layout parameters, and the returned view
        // is placed by the token field.
        View tokenView = inflater.inflate(R.layout.tag_token_editable, (ViewGroup) getParent(), false);
        ((TextView) tokenView.findViewById(R.id.name)).setText(tag.getName());
        return tokenView;
    }

    @Override
    protected Object defaultObject(String completionText) {
        for (Tag t : tags) {
            if (t.getName().equals(completionText))
                return t;
        }
        return null;
    }
}

/*
 * Builds one row per comment card question. A question of type "Free Form" shows a text field, and
 * any other type shows rating stars. What the guest enters is written straight back into the
 * question objects from the list passed in, so the caller reads its own list to get the answers.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.CommentCardQuestion;
import com.tornelia.icedroidplus.core.utility.listeners.SimpleTextWatcher;

import java.util.List;

/**
 * The comment card's questions, each with its answer field ("Free Form") or its rating stars; what the guest
 * enters is written into the question.
 */
public class CommentCardAdapter extends BaseIceAdapter {

    /**
     * The caller's list is kept as given, and answers and ratings are written into its elements.
     */
    private final List<CommentCardQuestion> questions;

    public CommentCardAdapter(Context context, List<CommentCardQuestion> questions) {
        super(context);
        this.questions = questions;
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public Object getItem(int position) {
        return questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Rows are not recycled: each keeps the listeners of its own question. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentCardQuestion question = questions.get(position);
        // A new row is inflated on every call and convertView is ignored, so a row never carries a
        // listener that writes into another question.
        View row = LayoutInflater.from(context).inflate(R.layout.comment_card_question_item, parent, false);
        ((TextView) row.findViewById(R.id.commentcardquestion_text)).setText(question.question);
        EditText answer = row.findViewById(R.id.commentcardquestion_answer);
        RatingBar rating = row.findViewById(R.id.commentcardquestion_rating);
        // The match is exact and case-sensitive; any other type, including null, gets the rating
        // bar.
        if ("Free Form".equals(question.type)) {
            rating.setVisibility(View.GONE);
            answer.setBackground(mTheme.fieldBgSelector(context));
            answer.setText(question.answer);
            answer.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Runs on every edit, so the question holds the current text without any
                    // separate save step.
                    question.answer = s.toString();
                }
            });
        } else {
            answer.setVisibility(View.GONE);
            if (question.rating != null) {
                // The rating is stored as text, so it is parsed back to a float here; a question
                // with no rating leaves the bar at its default.
                rating.setRating(Float.parseFloat(question.rating));
            }
            // The value is cut to a whole number before storing: a bar value of 3.5 is saved as
            // "3".
            rating.setOnRatingBarChangeListener((bar, value, fromUser) -> question.rating = String.valueOf((int) value));
        }
        return row;
    }
}

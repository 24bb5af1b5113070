package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.text.Editable;
import android.util.SparseArray;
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
 * The comment card's questions, where the guest answers them: a "Free Form" question has a text field that writes
 * {@code answer}, every other one a star rating that writes {@code rating} (1 to 5). Each question keeps its own row,
 * so what was entered stays with it while the list scrolls.
 */
public class CommentCardAdapter extends BaseIceAdapter {

    private final List<CommentCardQuestion> questions;
    private final SparseArray<View> rows = new SparseArray<>();

    public CommentCardAdapter(Context context, List<CommentCardQuestion> questions) {
        super(context);
        this.questions = questions;
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public CommentCardQuestion getItem(int position) {
        return questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = rows.get(position);
        if (row != null) {
            return row;
        }
        CommentCardQuestion question = questions.get(position);
        row = LayoutInflater.from(context).inflate(R.layout.comment_card_question_item, parent, false);
        ((TextView) row.findViewById(R.id.commentcardquestion_text)).setText(question.question);
        EditText answer = row.findViewById(R.id.commentcardquestion_answer);
        RatingBar rating = row.findViewById(R.id.commentcardquestion_rating);
        if ("Free Form".equals(question.type)) {
            rating.setVisibility(View.GONE);
            answer.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    question.answer = s.toString();
                }
            });
        } else {
            answer.setVisibility(View.GONE);
            rating.setOnRatingBarChangeListener((bar, value, fromUser) ->
                    question.rating = value > 0 ? String.valueOf(Math.round(value)) : null);
        }
        rows.put(position, row);
        return row;
    }
}

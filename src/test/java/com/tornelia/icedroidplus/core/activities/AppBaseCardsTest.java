/*
 * Opens the comment card and the postcard from the main menu of the activity that the base class
 * sets up against the IcsServer, fills them in, submits them, and checks what the server stored
 * under commentCardAnswers and sentPostcards in its data. The open helper finds a menu entry by
 * its title, clicks it, idles the main looper so the fragment transaction runs, and returns the
 * dialog of the fragment found under the tag. Adapters and views filled by background loads are
 * awaited with LooperWaits.waitFor before the tests touch them.
 */
package com.tornelia.icedroidplus.core.activities;

import static com.tornelia.icedroidplus.core.LooperWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tornelia.icedroidplus.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The comment card and the postcard, opened from the main menu, sent to the ICS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppBaseCardsTest extends AppBaseIcsTestBase {

    private Dialog open(String menuTitle, String tag) throws InterruptedException {
        ListView menu = activity.findViewById(R.id.mainactivity_menu);
        // The menu adapter is set after a background load; without this wait getAdapter() is null
        // and the loop below throws.
        waitFor(() -> menu.getAdapter() != null);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Items are matched by their toString(), so the title has to equal it exactly; with no
            // match nothing is clicked, the tag lookup finds no fragment and getDialog() throws a
            // NullPointerException.
            if (menuTitle.equals(menu.getAdapter().getItem(i).toString())) {
                menu.performItemClick(null, i, i);
            }
        }
        // The click only posts the fragment commit, so the looper must run before
        // findFragmentByTag can see the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void commentCardSendsItsAnswersOnlyOnceOneIsGiven() throws Exception {
        Dialog card = open("Comment Card", "CommentCardDialogFragment");
        ListView questions = card.findViewById(R.id.commentcarddialog_questions);
        waitFor(() -> questions.getAdapter() != null);
        // A submit with nothing answered must leave the card open and make its error view visible.
        card.findViewById(R.id.commentcarddialog_submit).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.commentcarddialog_error).getVisibility());

        ((RatingBar) questions.getAdapter().getView(0, null, questions).findViewById(R.id.commentcardquestion_rating)).setRating(4);
        ((TextView) questions.getAdapter().getView(2, null, questions).findViewById(R.id.commentcardquestion_answer)).setText("More towels");
        // With row 0 rated 4 and row 2 given text, the stored answers are expected as q1 "4", q2
        // "" and q3 "More towels", so an unanswered row is sent as an empty string.
        card.findViewById(R.id.commentcarddialog_submit).performClick();
        // The confirmation fragment appears only after the submit finishes, so waiting for it
        // makes the server's data ready to read.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("SubmitConfirmationDialogFragment") != null);
        // Index 0 is this card's entry, because setUp starts a new IcsServer for every test.
        JsonObject answers = ics.data.getAsJsonArray("commentCardAnswers").get(0).getAsJsonObject().getAsJsonObject("answers");
        assertEquals("4", answers.get("q1").getAsString());
        assertEquals("", answers.get("q2").getAsString());
        assertEquals("More towels", answers.get("q3").getAsString());
    }

    @Test
    public void postCardIsSentWithTheChosenPicture() throws Exception {
        Dialog postCard = open("Post Card", "CommentCardDialogFragment");
        waitFor(() -> postCard.findViewById(R.id.postcarddialog_content).getVisibility() == View.VISIBLE);
        String[][] fields = {{"recipientemail", "anna@example.com"}, {"useremail", "maja@example.com"},
            {"tofield", "Anna"}, {"fromfield", "Maja"}, {"messagebodyfield", "Greetings from the harbour"}};
        // Each view id is looked up by name at runtime from "postcarddialog_" plus the first
        // string of the pair.
        for (String[] field : fields) {
            ((TextView) postCard.findViewById(activity.getResources().getIdentifier("postcarddialog_" + field[0], "id",
                activity.getPackageName()))).setText(field[1]);
        }
        postCard.findViewById(R.id.postcarddialog_submit).performClick();
        waitFor(() -> postCard.findViewById(R.id.postcarddialog_responsemessagelayout).getVisibility() == View.VISIBLE);
        assertEquals("Your postcard has been sent.", ((TextView) postCard.findViewById(R.id.postcarddialog_responsemessage)).getText().toString());
        JsonObject sent = ics.data.getAsJsonArray("sentPostcards").get(0).getAsJsonObject();
        // Only the end of the image URL is checked, so whatever comes before images/harbour.png
        // does not matter.
        assertTrue(sent.get("imageUrl").getAsString().endsWith("images/harbour.png"));
        assertEquals("Anna", sent.get("toName").getAsString());
    }
}

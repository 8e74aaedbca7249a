/*
 * Collects free-text comments for a support request in a scrolling field limited to three visible
 * lines, with a running character counter. The text is kept in additionalDetails both by the text
 * watcher on every change and by a touch listener on Next, which runs before SupportActivity, the
 * Next click handler, reads it through getAdditionalDetails. Cancel closes the whole activity.
 */
package ca.dalvenia.teleporte.tabs.support;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Scroller;
import android.widget.TextView;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.activities.SupportActivity;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.tabs.TabFragment;

public class AdditionalDetailsTab extends TabFragment implements View.OnClickListener {

    private Button btnNext = null;
    private Button btnCancel = null;
    private SupportActivity sa = null;
    /**
     * Only the number of lines shown at once; longer text scrolls inside the field through the
     * scroller and movement method set below.
     */
    private static final int VISIBLELINES = 3;
    private TextView characterCount = null;

    //store the edit text property of our additional details field
    private EditText comments = null;
    //save the value entered in the text of comments
    private String additionalDetails = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view == null) {
            Logger.error(this, "View was null when creating the description tab");
            return null;
        }

        sa = (SupportActivity) getActivity();
        comments = (EditText) view.findViewById(R.id.edtAdditionalComments);
        btnNext = (Button) view.findViewById(R.id.btnAdditionalDetailsNext);
        btnCancel = (Button) view.findViewById(R.id.btnAdditionalDetailsCancel);
        characterCount = (TextView) view.findViewById(R.id.tvCharacterCount);

        btnNext.setOnClickListener(sa);
        // capture the comments before the activity handles the click
        btnNext.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                additionalDetails = comments.getText().toString();
                return false;
            }
        });

        btnCancel.setOnClickListener(this);

        //Rules and Description of Additional details field
        comments.setEnabled(true);
        comments.setScroller(new Scroller(getActivity()));
        comments.setMaxLines(VISIBLELINES);
        comments.setVerticalScrollBarEnabled(true);
        comments.setMovementMethod(new ScrollingMovementMethod());
        comments.addTextChangedListener(formWatcher);
        // A long press selects the entire comment text and consumes the event, so no other
        // long-press handling runs.
        comments.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                comments.selectAll();
                return true;
            }
        });
        // Starts the counter at zero with 300 shown as the second value of the
        // support_character_count format.
        characterCount.setText(getString(R.string.support_character_count, String.valueOf(0), String.valueOf(300)) );
        return view;
    }

    private TextWatcher formWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count){
            // Shows the current text length against 300; typing "hello" shows 5 and 300, and an
            // empty field shows 0.
            if (comments.getText().toString().length() > 0) {
                characterCount.setText(getString(R.string.support_character_count,
                        String.valueOf(comments.getText().toString().length()),
                        String.valueOf(300)));
            } else {
                characterCount.setText(getString(R.string.support_character_count,
                        String.valueOf(0),
                        String.valueOf(300)));
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Keeps the stored details in step with every edit, so getAdditionalDetails is current
            // even without a touch on Next.
            additionalDetails = editable.toString();
        }
    };

    @Override
    public void onClick(View view) {
        Activity activity = (SupportActivity) getActivity();

        if (activity == null) {
            Logger.error(this, "The SupportActivity was null in the AdditionalDetails tab onClick event");
            return;
        }
        // Only Cancel is handled here; Next is routed to SupportActivity, which is registered as
        // its own click listener.
        if (view == btnCancel) {
            activity.finish();
        }
    }

    /**
     * Holds the text as last entered in the comments field.
     */
    public String getAdditionalDetails() {
        return additionalDetails;
    }
}

/*
 * Runs the support-flow step where the user names the lock that has the problem. The radio list is
 * rebuilt each time the tab becomes visible, from up to six lock visits held by the activity's
 * LockVisitManager, plus a final "not shown" entry. Each radio button's id equals its index in the
 * locks list, so a checked id maps straight to an IssueLock. Picking "not shown" reveals a name
 * field, and the typed text replaces the selected lock. The Next button's clicks go to
 * SupportActivity, which can read the result through getLock.
 */
package ca.dalvenia.teleporte.tabs.support;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Scroller;
import android.widget.TextView;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.activities.SupportActivity;
import ca.dalvenia.teleporte.service.LockVisit;
import ca.dalvenia.teleporte.service.managers.LockVisitManager;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;
import ca.dalvenia.teleporte.tabs.TabFragment;

import java.util.ArrayList;

public class LockSelectTab extends TabFragment implements View.OnClickListener {

    private View view = null;
    private TextView enterLockName = null;
    private TextView characterCount = null;
    private Button btnNext = null;
    private Button btnCancel = null;
    private RadioGroup rdgLocks = null;
    private EditText edtEnterLockName = null;
    private SupportActivity sa = null;
    /**
     * Id of the checked radio button, which is also its index in locks; -1 until the user picks
     * one, and kept so the choice survives a rebuild of the list.
     */
    private int selectedIndex = -1;
    private ArrayList<IssueLock> locks;
    private IssueLock lock;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



           // If the base class gives no view, setup stops here and the tab has no content.
           view =  super.onCreateView(inflater, container, savedInstanceState);
           if(view == null)
           {
               Logger.error(this, "View was null when creating the lock select tab");
               return null;
           }


          sa = (SupportActivity)getActivity();
          locks = new ArrayList();
          btnNext = (Button)view.findViewById(R.id.btnLockSelectNext);
          btnCancel = (Button)view.findViewById(R.id.btnLockSelectCancel);
          rdgLocks = (RadioGroup) view.findViewById(R.id.rdgLockSelect);
          enterLockName = (TextView)view.findViewById(R.id.tvEnterLockName);
          edtEnterLockName = (EditText)view.findViewById(R.id.editOther);
          characterCount = (TextView) view.findViewById(R.id.tvLockSelectCharCount);
          characterCount.setVisibility(View.INVISIBLE);

          // Next stays disabled until a radio button is checked.
          btnNext.setEnabled(false);
          enterLockName.setVisibility(View.INVISIBLE);

          edtEnterLockName.setVisibility(View.INVISIBLE);
          // formWatcher only refreshes the "n of 30" counter; the second watcher added below sets
          // Next's enabled state.
          edtEnterLockName.addTextChangedListener(formWatcher);

          edtEnterLockName.setVisibility(View.INVISIBLE);

          // Make sure we have a 1 line edit text that is scrollable and highlights all text when you hold it down.
          edtEnterLockName.setScroller(new Scroller(getContext()));
          edtEnterLockName.setMaxLines(1);
          edtEnterLockName.setVerticalScrollBarEnabled(true);
          edtEnterLockName.setMovementMethod(new ScrollingMovementMethod());
          edtEnterLockName.setOnLongClickListener(new View.OnLongClickListener() {
              @Override
              public boolean onLongClick(View v) {
                  edtEnterLockName.selectAll();
                  return true;
              }
          });

          btnCancel.setOnClickListener(this);
          edtEnterLockName.setOnClickListener(this);
          // Starts the counter at 0 of 30; formWatcher updates the first number as the user types.
          characterCount.setText(getString(R.string.support_character_count, String.valueOf(0), String.valueOf(30)));

          rdgLocks.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
              @Override
              public void onCheckedChanged(RadioGroup group, int checkedId) {
                  btnNext.setEnabled(true);
                  RadioButton button = (RadioButton) view.findViewById(checkedId);

                  button.setChecked(true);
                  String buttonText = button.getText().toString();
                  // The checked id is the list index, because setUserVisibleHint gives each button
                  // the id of its position.
                  selectedIndex = checkedId;
                  // For the "not shown" entry, Next is enabled only once a name has been typed,
                  // and the name field with its counter is shown.
                  if(buttonText.equals(getString(R.string.support_lock_not_shown))){
                      if (edtEnterLockName.length() == 0) {
                          btnNext.setEnabled(false);
                      } else {
                          btnNext.setEnabled(true);
                      }
                      enterLockName.setVisibility(View.VISIBLE);

                      edtEnterLockName.setVisibility(View.VISIBLE);
                      characterCount.setVisibility(View.VISIBLE);
                      edtEnterLockName.setEnabled(true);

                  } else {
                      btnNext.setEnabled(true);
                      characterCount.setVisibility(View.INVISIBLE);
                      enterLockName.setVisibility(View.INVISIBLE);

                      edtEnterLockName.setVisibility(View.INVISIBLE);
                  }
                  // Runs for both branches. For "not shown" this stores the placeholder entry with
                  // no lock visit, until determineProblemLock replaces it with the typed name.
                  lock = locks.get(checkedId);
              }
          });



          edtEnterLockName.addTextChangedListener(new TextWatcher() {
              @Override
              public void beforeTextChanged(CharSequence s, int start, int count, int after) {

              }

              @Override
              public void onTextChanged(CharSequence s, int start, int before, int count) {
                  if (edtEnterLockName.getText().toString().length() > 0) {
                      btnNext.setEnabled(true);
                  } else {
                      btnNext.setEnabled(false);
                  }
              }

              @Override
              public void afterTextChanged(Editable s) {
                  determineProblemLock();
              }
          });

          btnNext.setOnClickListener(sa);

          // Touch events arrive before the click, so the typed name is turned into the lock before
          // the activity handles Next. Returning false lets the click still reach the activity.
          btnNext.setOnTouchListener(new View.OnTouchListener() {
              @Override
              public boolean onTouch(View v, MotionEvent event) {

                  determineProblemLock();
                  return false;
              }
          });

        // The earlier visibility call found rdgLocks null and skipped the list, so it is repeated
        // now that the views exist.
        if (getUserVisibleHint()) {
            setUserVisibleHint(true);
        }
        return view;
    }

    private TextWatcher formWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (edtEnterLockName.getText().toString().length() > 0) {
                characterCount.setText(getString(R.string.support_character_count,
                        String.valueOf(edtEnterLockName.getText().toString().length()),
                        String.valueOf(30)));
            } else {
                characterCount.setText(getString(R.string.support_character_count,
                        String.valueOf(0),
                        String.valueOf(30)));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {


        }
    };


    @Override
    public void setUserVisibleHint(boolean visible){
        super.setUserVisibleHint(visible);
        // Runs only once the views exist and the tab is shown, and rebuilds the list from scratch
        // each time. For example, three lock visits give ids 0, 1 and 2, and "not shown" gets id
        // 3.
        if(visible && rdgLocks != null){

            rdgLocks.removeAllViews();
            setupPossibleLocks();

            if (selectedIndex != -1) {
                btnNext.setEnabled(true);
            }

            Activity activity = getActivity();



            int index = 0;


            for(IssueLock lock:locks){

                RadioButton button = new RadioButton(activity);
                button.setId(index);
                button.setText(lock.getLabel());
                button.setPadding(0, 0, 0, 20);
                rdgLocks.addView(button);



                // check if we need to set the tab to checked because it was in a previous configuration
                if (selectedIndex != -1 && index == selectedIndex) {
                    button.setChecked(true);
                }

                index++;
            }

        }
    }


    private void determineProblemLock() {

        // Skips an empty field and text that matches the prompt string, so neither of these
        // becomes a lock name.
        if (!edtEnterLockName.getText().toString().equals("") && !edtEnterLockName.getText().toString().equals(getString(R.string.support_enter_lock_name_desc))) {
            RadioButton button = (RadioButton) view.findViewById(selectedIndex);
            // Acts only when the checked button is the "not shown" entry. If a listed lock is
            // selected, lock keeps that entry.
            if (button.getText().toString().equals(getString(R.string.support_lock_not_shown))) {
                Logger.debug(this, "User determined the issue lock is not listed");
                lock = new IssueLock(edtEnterLockName.getText(), null);


            }
        }
    }

@Override
public void onClick(View v) {
    SupportActivity sa = (SupportActivity)getActivity();
    if (sa == null) {
        Logger.error(this, "The SupportActivity was null in the LockSetupTab onClick event");
        return;
    }

    // Only Cancel does anything here, and it closes the whole support activity. Clicks on the name
    // field arrive here too but have no effect.
    if (v == btnCancel) {
        sa.finish();

    }


}

    private void setupPossibleLocks(){

        LockVisitManager lvm = sa.getLockVisitManager();
        // Clears the list first, so rebuilding never adds duplicates.
        locks.clear();
        if(lvm != null){

            int cnt = 0;
            for(LockVisit lock : lvm.getLockVisits())
            {

                // Caps the list at six listed locks, plus the "not shown" entry added after the
                // loop.
                if(cnt == 6){
                    break;
                }
                Spanned label;


                // The label shows the hardware ID in hex, followed by the lock name in bold when
                // the name adds something.
                if(hasDistinctLockName(lock)) {
                     label = Html.fromHtml(Utilities.decimalToHexString(lock.getHardwareID()) + "  |  <strong>" + lock.getLockName() + "</strong>");
                }else {
                     label = Html.fromHtml(Utilities.decimalToHexString(lock.getHardwareID()));
                }
                locks.add(new IssueLock(label, lock));
                cnt += 1;
            }
        }

        // Always appended last, even when there is no manager, so the user can always name an
        // unlisted lock.
        SpannedString ss = new SpannedString(getString(R.string.support_lock_not_shown));
        locks.add(new IssueLock(ss, null));

    }

    // true when the lock's name differs from its hardware ID in hex
    private boolean hasDistinctLockName(LockVisit lock){

        // Case-insensitive, so a name that differs from the hex ID only in letter case counts as
        // the same and is not shown.
        return !lock.getLockName().equalsIgnoreCase(Utilities.decimalToHexString(lock.getHardwareID()));
    }

    /**
     * Returns null until a radio button is checked. Once the "not shown" entry is chosen and a
     * name typed, it returns an IssueLock that has no lock visit.
     */
    public IssueLock getLock(){
        return lock;
    }


}

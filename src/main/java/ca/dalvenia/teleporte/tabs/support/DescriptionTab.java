/*
 * Lets the user choose a problem category for a support request from a radio group and turns the
 * chosen radio id into an IssueType. The check listener records the id and enables Next; a touch
 * listener on Next maps that id to the issue's name and ordinal before SupportActivity handles the
 * click and reads them through getDescription and getIssueType. The description defaults to
 * LOCK_NOT_FOUND, and the selection is restored whenever the tab becomes visible again.
 */
package ca.dalvenia.teleporte.tabs.support;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ca.dalvenia.teleporte.IssueType;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.activities.SupportActivity;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.tabs.TabFragment;

public class DescriptionTab extends TabFragment {
    private RadioGroup radioGroup = null;
    private View view = null;
    private Button btnNext = null;
    private Button btnCancel = null;
    private String problemType = null;
    /**
     * Radio id of the last checked option; determineProblemType maps it to an IssueType.
     */
    private int problem;
    /**
     * Stored as the enum ordinal and returned as text by getIssueType.
     */
    private int issueType = IssueType.LOCK_NOT_FOUND.ordinal();
    /**
     * -1 means nothing has been checked yet; otherwise it holds the checked radio id.
     */
    private int selectedIndex = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      view = super.onCreateView(inflater, container, savedInstanceState);
      if (view == null) {
        Logger.error(this, "View was null when creating the description tab");
        return null;
      }
      final SupportActivity sa = (SupportActivity) getActivity();
      btnNext = (Button) view.findViewById(R.id.btnProblemTypeNext);
      radioGroup = (RadioGroup)view.findViewById(R.id.rdgProblemType);
      btnCancel = (Button)view.findViewById(R.id.btnProblemTypeCancel);

      radioGroup.setOnCheckedChangeListener(
        new RadioGroup.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(RadioGroup group, int checkedId) {
            selectedIndex = checkedId;
            problem = checkedId;
            btnNext.setEnabled(true);
          }
        });

      btnCancel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if(sa != null) {
              sa.finish();
            }
          }
        });

      btnNext.setOnClickListener(sa);
      // Touch runs before the click, so problemType and issueType are updated before
      // SupportActivity handles Next; returning false lets the click continue.
      btnNext.setOnTouchListener(
        new View.OnTouchListener() {
          @Override
          public boolean onTouch(View view, MotionEvent motionEvent) {
            determineProblemType(problem);
            return false;
          }
        }
      );

      problemType = IssueType.LOCK_NOT_FOUND.toString();

      return view;
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);

    if( isVisibleToUser ) {
        // With no earlier choice Next stays disabled; otherwise the saved radio id is re-checked
        // and Next re-enabled when the user returns to this tab.
        if (selectedIndex == -1) {
            btnNext.setEnabled(false);
        } else {
            RadioButton rb = (RadioButton)view.findViewById(selectedIndex);
            rb.setChecked(true);
            btnNext.setEnabled(true);
        }
    }

  }

  private void determineProblemType(int issueId) {
    // Any id not listed falls to default and leaves the previous values, which start as
    // LOCK_NOT_FOUND.
    switch (issueId) {
        case R.id.rdLockNotFound:
          problemType = IssueType.LOCK_NOT_FOUND.toString();
          issueType = IssueType.LOCK_NOT_FOUND.ordinal();
          break;
        case R.id.rdLockWontConnect:
          problemType = IssueType.LOCK_WONT_CONNECT.toString();
          issueType = IssueType.LOCK_WONT_CONNECT.ordinal();
          break;
        case R.id.rdNoKey:
          problemType = IssueType.NO_KEY_AVAILABLE.toString();
          issueType = IssueType.NO_KEY_AVAILABLE.ordinal();
          break;
        case R.id.rdLockWontOpen:
          problemType = IssueType.LOCK_WONT_OPEN.toString();
          issueType = IssueType.LOCK_WONT_OPEN.ordinal();
          break;
        case R.id.rdAccountIssues:
          problemType = IssueType.ACCOUNT_ISSUES.toString();
          issueType = IssueType.ACCOUNT_ISSUES.ordinal();
          break;
        case R.id.rdOther:
            problemType = IssueType.OTHER.toString();
            issueType = IssueType.OTHER.ordinal();
            break;
        default:
            break;
    }
  }

  public String getDescription() {
    return problemType;
  }

  public String getIssueType() {
        // Returns the ordinal as a decimal string, such as "2" for an ordinal of 2.
        return String.valueOf(issueType);
    }

}

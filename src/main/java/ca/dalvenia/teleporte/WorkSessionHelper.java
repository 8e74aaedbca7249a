/*
 * Shows a floating action button that opens the work-session page for a result, and reports
 * whether a membership's work session exists but is inactive. setFab must run before the other
 * methods do anything useful: until then fab is null, so toggleFab returns early and onClick
 * matches no view. The manager is taken from the Teleporte singleton once, when the helper is
 * built.
 */
package ca.dalvenia.teleporte;

import android.app.Activity;
import android.view.View;

import ca.dalvenia.teleporte.activities.WorkSessionActivity;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.WorkSession;
import ca.dalvenia.teleporte.service.managers.WorkSessionManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class WorkSessionHelper implements View.OnClickListener {
  private WorkSessionManager workSessionManager = Teleporte.getInstance().getWorkSessionManager();
  private FloatingActionButton fab;
  private Activity activity;

  /**
   * Also shows the button at once and makes this helper its click listener, keeping the activity
   * for the later navigation.
   */
  public void setFab(FloatingActionButton fab, Activity activity) {
    this.fab = fab;
    this.activity = activity;

    fab.show();
    fab.setOnClickListener(this);
  }

  public void toggleFab(boolean show) {
    if (null == fab) {
      // we are not configured for work session fab
      return;
    }

    if (show) {
      fab.show();
    } else {
      fab.hide();
    }
  }

  /**
   * Returns true only when the manager has a session for the membership and that session is
   * inactive; a membership with no session gives false.
   */
  public boolean isWorkSessionRequired(TwsMembership twsMembership) {
    boolean required = false;

    // work session is required when there is a work session for this membership,
    // but it is not active.
    WorkSession workSession = workSessionManager.getWorkSession(twsMembership);

    if (null != workSession) {
      if (!workSession.isActive()) {
        required = true;
      }
    }

    return required;
  }

  @Override
  public void onClick(View view) {
    if (view == fab) {

      ((MainApplication) activity.getApplication()).pushPageForResult(WorkSessionActivity.class, activity, 1234);
    }
  }
}

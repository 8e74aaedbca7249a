package ca.dalvenia.teleporte.tabs.support;

import android.text.Spanned;

import ca.dalvenia.teleporte.service.LockVisit;
import ca.dalvenia.teleporte.service.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class to hold bits of information for an issue lock.
 */
public class IssueLock {
  // Contains a UI/user friendly name of the lock.
  private final Spanned label;

  // Contains an optional {@link LockVisit} model object, set if the user reported issues with a lock
  // that is currently displayed in the lock list.
  private final LockVisit lockVisit;

  public IssueLock(final Spanned label, final LockVisit lockVisit) {
    this.label = label;
    this.lockVisit = lockVisit;
  }

  public Spanned getLabel() {
    return label;
  }

  public LockVisit getLockVisit() {
    return lockVisit;
  }

  /**
   * A visit is serialized by the visit itself. Otherwise the result is {"user_provided": label}. A
   * JSONException gives an empty object instead of being thrown.
   */
  public JSONObject toJSON() {
    try {
      if (lockVisit != null) {
        return this.lockVisit.toJSON();
      } else {
        JSONObject json = new JSONObject();
        json.put("user_provided", label);
        return json;
      }
    } catch (JSONException jsonException) {
      Logger.error(this, "Failed to convert issue lock to JSON string: %s", jsonException);
      return new JSONObject();
    }
  }
}

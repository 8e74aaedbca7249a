/*
 * Feeds a ListView with one row per work session held by the WorkSessionManager, and reads the
 * manager's list again on every count, item and view request, so rows follow whatever the manager
 * holds at that moment. getView inflates a row once, keeps its child views in a
 * WorkSessionViewHolder stored as the view's tag, and finds the session's membership through the
 * signed-in user's account. It then hands the session, the membership and the active and previous
 * flags to the holder. refresh swaps the activity and posts notifyDataSetChanged onto that
 * activity's UI thread, so a caller on any thread can trigger a redraw.
 */
package ca.dalvenia.teleporte.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.adapters.viewholders.WorkSessionViewHolder;
import ca.dalvenia.teleporte.service.Teleporte;
import ca.dalvenia.teleporte.service.TwsAccount;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.User;
import ca.dalvenia.teleporte.service.WorkSession;
import ca.dalvenia.teleporte.service.managers.WorkSessionManager;
import ca.dalvenia.teleporte.service.utils.Logger;

public class WorkSessionAdapter extends BaseAdapter {

    /**
     * The inflater comes from the activity given here, while holders made later receive the
     * current activity field, which refresh can replace.
     */
    public WorkSessionAdapter(WorkSessionManager workSessionManager, Activity activity) {
        super();
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.workSessionManager = workSessionManager;
        this.activity = activity;
    }

    @Override
    public int getCount() {return workSessionManager.getAllWorkSessions().size();}

    /**
     * An out-of-range position gives null rather than throwing, and getView treats that null as a
     * missing session.
     */
    @Override
    public Object getItem(int position) {
        if (position >= 0 && position < getCount()) {
            return workSessionManager.getAllWorkSessions().get(position);
        }
        return null;
    }

    /**
     * Every row reports id 0, so item ids do not tell sessions apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * The count is held at 1 when there are no sessions, because ListView rejects a view type
     * count below 1; with 3 sessions it returns 3.
     */
    @Override
    public int getViewTypeCount(){
        if(workSessionManager.getAllWorkSessions().size()==0){return 1;}
        return workSessionManager.getAllWorkSessions().size();
    }

    @Override
    public int getItemViewType(int position) {
        // Rows are left out of recycling, so a row is never handed to another position and the
        // type stays valid whatever the type count was when the list was attached.
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    @Override
    public View getView(int position, View viewSlot, ViewGroup parent) {
        WorkSession sessionForRow = (WorkSession) getItem(position);

        // With no session the slot is returned as given, which is null when the list passed no
        // recycled view.
        if (sessionForRow == null) {
            Logger.error(this, "Failed to obtain work session for work session adapter");
            return viewSlot;
        }

        WorkSessionViewHolder viewHolder;

        // A null slot means a fresh row: it is inflated without attaching to the parent, because
        // the ListView attaches it, and each child is looked up once and stored in the tag so
        // later calls skip findViewById.
        if (viewSlot == null) {
            viewSlot = layoutInflater.inflate(R.layout.list_item_work_session, parent, false);
            viewHolder = new WorkSessionViewHolder(activity, workSessionManager);

            viewHolder.activeView = (RelativeLayout) viewSlot.findViewById(R.id.layoutActiveSession);
            viewHolder.inActiveView = (RelativeLayout) viewSlot.findViewById(R.id.layoutInActiveSession);

            viewHolder.tvTenantName = (TextView) viewSlot.findViewById(R.id.tvTenantName);
            viewHolder.tvTimeStarted = (TextView) viewSlot.findViewById(R.id.tvTimeStarted);
            viewHolder.tvTimeRemaining = (TextView) viewSlot.findViewById(R.id.tvTimeRemaining);
            viewHolder.tvOpenLockCount = (TextView) viewSlot.findViewById(R.id.tvOpenLockCount);
            viewHolder.imLockState = (ImageView) viewSlot.findViewById(R.id.imgLockState);

            viewHolder.btStartSession = (Button) viewSlot.findViewById(R.id.btnStartSession);
            viewHolder.btEndSession = (Button) viewSlot.findViewById(R.id.btnEndSession);

            viewSlot.setTag(viewHolder);
        } else {
            viewHolder = (WorkSessionViewHolder) viewSlot.getTag();
        }

        TwsMembership membership = getMembershipForSession(sessionForRow);

        // The holder is refreshed only when a membership is found; otherwise the row keeps what it
        // showed before, or the bare inflated layout.
        if (membership != null) {
            viewHolder.refresh(sessionForRow, membership);
            viewHolder.toggleView(isActiveWorkSession(sessionForRow), hasPreviousSession(sessionForRow));
        } else {
            Logger.error(this, "Cannot update work session view holder with null tws membership");
        }
        return viewSlot;
    }

    private boolean isActiveWorkSession(WorkSession workSession) {return workSession.isActive();}

    /**
     * An end time above zero counts as a finished earlier session, and 0 or a negative value means
     * none.
     */
    private boolean hasPreviousSession(WorkSession workSession) {return workSession.getEndedAtTime() > 0;}

    /**
     * Attempt to map from WorkSession objects to the TwsMembership that goes with it
     */
    public TwsMembership getMembershipForSession(WorkSession workSession) {
        // Returns null when no user is signed in, when the user has no account, or when no
        // membership id matches; ids are compared ignoring case and the first match wins, so with
        // "AB12" listed before "ab12" the earlier entry is returned.
        User user = Teleporte.getInstance().getUser();

        if (user == null) return null;

        TwsAccount twsAccount = user.getTwsAccount();

        if (twsAccount == null) return null;

        TwsMembership membership = null;

        for (TwsMembership m : twsAccount.getTwsMemberships()) {
            if (m.getId().equalsIgnoreCase(workSession.getMembershipId())) {
                membership = m;
                break;
            }
        }
        return membership;
    }

    /**
     * Stores the new activity for holders created afterwards, and posts notifyDataSetChanged to
     * its UI thread because list changes must reach the ListView on that thread.
     */
    public void refresh(Activity act) {
        activity = act;
        act.runOnUiThread(this::notifyDataSetChanged);
    }

    private final LayoutInflater layoutInflater;
    private WorkSessionManager workSessionManager;
    private Activity activity;
}

/*
 * Keeps at most ten lock visits, one per hardware id, in a synchronized list sorted newest update
 * first. Every insert, update and delete is written to persistence as well. init loads stored
 * visits and trims any beyond ten. newLockVisit then updates a visit with a matching hardware id,
 * or inserts the new one after evicting the oldest when the list is full. Multi-step changes hold
 * the list's lock so sorting and eviction stay consistent.
 */
package ca.dalvenia.teleporte.service.managers;

import ca.dalvenia.teleporte.service.LockVisit;
import ca.dalvenia.teleporte.service.interfaces.ResourceManager;
import ca.dalvenia.teleporte.service.persistence.Persistence;
import ca.dalvenia.teleporte.service.persistence.PersistenceException;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Unlike the setup manager, this class has no callbacks; callers read the cache through
 * getLockVisits or getReport.
 */
public class LockVisitManager implements ResourceManager{

    /**
     * The store that mirrors the cached list.
     */
    private final Persistence persistence;
    /**
     * Callers that iterate the list must synchronize on it, as the synchronizedList contract
     * requires.
     */
    private final List<LockVisit> allLockVisits = Collections.synchronizedList(new ArrayList<LockVisit>());

    /**
     * Leaves the list empty until init runs.
     */
    LockVisitManager(Persistence persistence) {
        this.persistence = persistence;
    }

    /**
     * Example: 13 stored visits are sorted, then indices 12, 11 and 10 are deleted, leaving the
     * newest 10.
     */
    public void init() {
        //Load the lock visits.
        allLockVisits.addAll(this.getAllLockVisits());
        // Sorting first puts the oldest visits at the end, where the trim loop removes them.
        Collections.sort(allLockVisits, new SortByUpdateDate());

        if (allLockVisits.size() > 10) {
            //Delete the extras out of the list
            for (int i = allLockVisits.size()-1; i >= 10; i--) {
                LockVisit lockVisit = allLockVisits.get(i);
                // deleteLockVisit already removes the entry from the list when persistence
                // succeeds. The remove below also drops it from the cache if persistence fails.
                this.deleteLockVisit(lockVisit);
                allLockVisits.remove(lockVisit);
                Logger.info(this, "[LockVisit list size = %s] Deleted lock visit for hardware id: %s on initialization", String.valueOf(i), String.valueOf(lockVisit.getHardwareID()));
            }
            Collections.sort(allLockVisits, new SortByUpdateDate());
        }

        // Logs the count left after any trim.
        Logger.info(this, "Loaded %s unique lock visits from database", String.valueOf(allLockVisits.size()));
    }

    /**
     * Holds the list lock across the lookup, eviction and insert, so two calls cannot both find
     * the list under ten and push it past ten.
     */
    public void newLockVisit(LockVisit lv) {
        synchronized (allLockVisits) {

            boolean insertLockVisit = false;

            //Find if there is a lock visit that exists already
            boolean found = false;
            for (LockVisit cachedVisit : allLockVisits) {

                // Visits are matched by hardware id, so each lock has at most one entry.
                if (cachedVisit.getHardwareID() == lv.getHardwareID()) {
                    // Writes the incoming object to persistence. The fields below then copy its
                    // data onto the cached object, which stays in the list.
                    updateLockVisit(lv);
                    found = true;

                    cachedVisit.setCurrentKey(lv.getCurrentKey()); //config info might have changed so update it here.
                    cachedVisit.setServerConfigurations(lv.getServerConfigurations());
                    cachedVisit.setUpdatedDate(lv.getUpdatedDate());
                    break;
                }

            }

            //No Lock Visit existed so a new one must be added
            if (!found && allLockVisits.size() < 10) {
                insertLockVisit = true;
            }
            else if (!found && allLockVisits.size() >= 10) {
                //Delete the oldest lock visit in the list to replace with a new visit
                LockVisit oldestLockVisit = allLockVisits.get(9);
                this.deleteLockVisit(oldestLockVisit);

                insertLockVisit = true;

            }

            // Runs for a new hardware id in both cases, whether or not an eviction happened.
            if (insertLockVisit) {
                insertLockVisit(lv);
            }

            // The new entry was appended at the end, and a changed update date can move an entry,
            // so this sort restores newest-first order.
            Collections.sort(allLockVisits, new SortByUpdateDate());
        }
    }

    /**
     * The visit reaches the cache only after persistence stores it, so a failed store leaves the
     * list unchanged.
     */
    private void insertLockVisit(LockVisit lv) {
        try {
            // Set only on first insert; later updates keep this created date.
            lv.setCreatedDate(lv.getUpdatedDate()); //Save the created date of this first visit
            persistence.storeLockVisit(lv);
            allLockVisits.add(lv);
            Logger.debug(this, lv.getHardwareID(), "Inserted a new lock visit: %s", lv.toDebugString());
        } catch (PersistenceException e) {
            Logger.error(this, lv.getHardwareID(), "Failed to insert a new lock visit. Error: %s", e.getMessage());

        }
    }

    /**
     * Persistence failures are only logged, and the reorder below still runs.
     */
    private void updateLockVisit(LockVisit lv) {
        try {
            persistence.updateLockVisit(lv);
            Logger.debug(this, lv.getHardwareID(), "Updated a lock visit: %s", lv.toDebugString());
        } catch (PersistenceException e) {
            Logger.error(this, lv.getHardwareID(), "Failed to update a new lock visit. Error: %s", e.getMessage());
        }

        //Move this visit to the end of the list.
        synchronized (allLockVisits) {
            final Iterator<LockVisit> iterator = allLockVisits.iterator();
            while (iterator.hasNext()) {
                final LockVisit listLV = iterator.next();
                if (listLV == lv) {
                    iterator.remove();
                    allLockVisits.add(lv);
                    break;
                }
            }
        }

    }

    /**
     * The cache entry is removed only if persistence removal succeeds.
     */
    private void deleteLockVisit(LockVisit lv) {
        try {
            persistence.removeLockVisit(lv);
            allLockVisits.remove(lv);
            String hwid = String.valueOf(lv.getHardwareID());
            // Converts the update time to a date only for the log message.
            String updateDate = Utilities.convertLongToDate(lv.getUpdatedDate());
            Logger.info(this, lv.getHardwareID(), "Deleted a lock visit for hardware id: %s with update date of: %s", hwid, updateDate);
        } catch (PersistenceException e) {
            Logger.error(this, lv.getHardwareID(), "Failed to delete a lock visit. Error: %s", e.getMessage());
        }
    }

    /**
     * Returns an empty list when the store fails, so init then loads nothing.
     */
    private ArrayList<LockVisit> getAllLockVisits() {
        ArrayList<LockVisit> allItems = new ArrayList<LockVisit>();
        try {
            allItems = persistence.getLockVisits();
        } catch (PersistenceException e) {
            Logger.error(this, "Failed to obtain all the lock visits. Error: %s", e.getMessage());
        }

        return allItems;
    }

    /**
     * Sorts under the lock, so the array lists visits newest first. JSONException from a visit's
     * toJSON reaches the caller.
     */
    public JSONArray getReport() throws JSONException {
        synchronized (allLockVisits) {
            Collections.sort(allLockVisits, new SortByUpdateDate());
            JSONArray arrayReport = new JSONArray();
            for (LockVisit lockVisit : allLockVisits) {
                arrayReport.put(lockVisit.toJSON());
            }

            return arrayReport;
        }
    }

    /**
     * Returns the live list rather than a copy, so caller changes affect the cache, and iterating
     * it needs the list lock.
     */
    public List<LockVisit> getLockVisits() {
        return allLockVisits;
    }

    /**
     * Reverses the natural order of update dates. Example: lhs 200 and rhs 100 give Long.compare
     * of 1, and Integer.compare(0, 1) gives -1, so lhs sorts first.
     */
    private class SortByUpdateDate implements Comparator<LockVisit> {
        @Override
        public int compare(LockVisit lhs, LockVisit rhs) {
            // Newest update date first.
            return Integer.compare(0, Long.compare(lhs.getUpdatedDate(), rhs.getUpdatedDate()));
        }
    }
}

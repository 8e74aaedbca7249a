/*
 * Shows one key in the keys list: its "name (0xID)" title, validity dates, site and configuration,
 * with the part of the title that matches the KeyFilter's current constraint highlighted. The
 * holder reads the constraint from the shared KeyFilter each time update runs, so rows redrawn
 * after a new filtering run pick up the new highlight. The views are public fields set by whoever
 * inflates the row. update only logs an error when a required view or the key is missing.
 */
package ca.dalvenia.teleporte.adapters.viewholders;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.adapters.filters.KeyFilter;
import ca.dalvenia.teleporte.service.lockstasy.resources.Key;
import ca.dalvenia.teleporte.service.lockstasy.resources.ServerConfiguration;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.util.Locale;

/**
 * This holds information about a key in the keys tab.
 */
public class KeyViewHolder  {

    public TextView name;
    public TextView from;
    public TextView till;
    public TextView actual;
    public TextView configuration;
    public TextView site;
    public ImageView refresh;
    private final Activity activity;
    private final KeyFilter keyFilter;

    public KeyViewHolder(Activity activity, KeyFilter keyFilter) {
        this.activity = activity;
        this.keyFilter = keyFilter;
    }

    public void update(Key key) {
        if (isValid() && key != null) {
            String filterConstraint = keyFilter.getCurrentFilterConstraint();
            ServerConfiguration serverConfiguration = key.getServerConfiguration();

            // Uses the same format as KeyFilter's title, so the highlighted range lines up with
            // what the filter matched.
            String keyTitle = String.format(Locale.US, "%s (0x%X)", serverConfiguration.getName(), serverConfiguration.getId());
            String keyFrom = Utilities.dateToLocalString(key.getValidFrom());
            // A validity end of -1 is shown as the unassigned text instead of a date, and an empty
            // site is treated the same way.
            String keyActual = key.getValidTillActual() == -1 ? activity.getString(R.string.unassigned) : Utilities.dateToLocalString(key.getValidTillActual());
            String keyTill = Utilities.dateToLocalString(key.getValidTill());
            String keySite = serverConfiguration.getSite().isEmpty() ? activity.getString(R.string.unassigned) : serverConfiguration.getSite();

            // For the title "Door (0x1A)" and the constraint "1a", the lowered title "door (0x1a)"
            // matches at index 8, so characters 8 to 10, "1A", get the accent background and white
            // text. The span is built on the original title, so its case is kept.
            if (!filterConstraint.isEmpty()) {
                String td = keyTitle.toLowerCase();
                String fc = filterConstraint.toLowerCase();
                if (td.contains(fc)) {
                    int startPosition = td.indexOf(fc);
                    int endPosition = startPosition + fc.length();
                    SpannableString spanText = new SpannableString(keyTitle);
                    spanText.setSpan(new BackgroundColorSpan(ContextCompat.getColor(activity, R.color.colorAccent)),
                            startPosition, endPosition, 0);
                    spanText.setSpan(new ForegroundColorSpan(Color.WHITE), startPosition, endPosition, 0);
                    name.setText(spanText);
                }

            } else {
                name.setText(keyTitle);
            }

            from.setText(keyFrom);
            actual.setText(keyActual);
            till.setText(keyTill);
            site.setText(keySite);
            configuration.setText(String.valueOf(key.getServerConfiguration().getConfiguration()));
            refresh.setVisibility(View.VISIBLE);

        } else {
            Logger.error(this, "Can't update key view with null key or null view items");
        }
    }

    /**
     * update sets text on each of these views, so all must be assigned before it does anything.
     */
    private boolean isValid() {
        return name != null &&
                from != null &&
                till != null &&
                actual != null &&
                configuration != null &&
                site != null;
    }
}

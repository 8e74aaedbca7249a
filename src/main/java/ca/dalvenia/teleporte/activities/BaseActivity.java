/*
 * Builds the shared frame for the secondary screens. onCreate picks a scrollable or a plain shell
 * layout, inflates the subclass layout from getLayoutId into the shell's rootView, and then sets
 * up the toolbar with an up arrow and the getTitleId title. Subclasses must call super.onCreate
 * before looking up their own views, because those views only exist after loadSubView has run.
 * Subscriptions added to disposables are cleared in onDestroy.
 */
package ca.dalvenia.teleporte.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ca.dalvenia.teleporte.MainApplication;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.service.utils.Logger;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * all the boilerplate code to setup the activity
 */
public abstract class BaseActivity extends AppCompatActivity
{
    /**
     * Subclasses add their Rx subscriptions here, and onDestroy clears them before the activity is
     * torn down.
     */
    protected final CompositeDisposable disposables = new CompositeDisposable();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (isScrollable()) {
            setContentView(R.layout.activity_secondary_scrollable);
        } else {
            setContentView(R.layout.activity_secondary);
        }

		// The subview is loaded before the toolbar is set up, so a toolbar defined in either the
		// shell or the subclass layout can be found.
		loadSubView();
		setupToolbar();
	}

    @Override
    protected void onDestroy() {
        this.disposables.clear();
        super.onDestroy();
    }

	@Override
	public boolean onSupportNavigateUp() {
		// The toolbar up arrow takes the same path as the back key.
		onBackPressed();

		return true;
	}

	abstract public int getLayoutId();
    abstract public int getTitleId();
    protected boolean isScrollable() {
        return false;
    }

	private void loadSubView() {
		ViewGroup root = findViewById(R.id.rootView); //there's always a root view

		// Attaching to root makes the subclass layout a child of the shell, so the activity's
		// findViewById can reach its views.
		getLayoutInflater().inflate(getLayoutId(), root);
	}

	protected void setupToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// if the toolbar is part of the layout
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setTitle(getTitleId());
		}
	}

	/**
	 * Set the toolbar title after it has already been initialized.
	 *
	 * @param toolbarTitle the new title
	 */
	protected void setToolbarTitle(String toolbarTitle) {
		// if the toolbar is part of the layout
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(toolbarTitle);
		}
	}

	protected void hideSoftKeyBoard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null) {
			Logger.error(this, "The inputMethodManager was null");
			return;
		}
		// The keyboard is hidden only when it is taking input and some view has focus, because the
		// window token comes from the focused view.
		if(imm.isAcceptingText() && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	protected MainApplication getMainApplication() {
		return (MainApplication) getApplication();
	}
}

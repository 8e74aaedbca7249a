/*
 * Shows an icon and a label from the toolbar_icon layout, both optionally given as the tiIcon and
 * tiText XML attributes. The constructor reads the attributes while inflating, and onFinishInflate
 * applies them once the child views exist. setIcon and setText can also be called later to change
 * either one.
 */
package ca.dalvenia.teleporte.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ca.dalvenia.teleporte.R;

public class ToolbarIcon extends ConstraintLayout {

    /**
     * Stays 0 without attributes and becomes -1 when tiIcon is absent; onFinishInflate applies
     * neither value.
     */
    private int icon = 0;
    private String text = "";

    public ToolbarIcon(Context con, AttributeSet attrs) {
        super(con, attrs);

        initialize(con, attrs);
    }

    private void initialize(Context con, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) con
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.toolbar_icon, this);

        if(attrs != null) {
            TypedArray ta = con.obtainStyledAttributes(attrs, R.styleable.ToolbarIcon);
            // A missing icon yields -1.
            this.icon = ta.getResourceId(R.styleable.ToolbarIcon_tiIcon, -1);
            // getString gives null when tiText is absent, which is why onFinishInflate checks for
            // null.
            this.text = ta.getString(R.styleable.ToolbarIcon_tiText);
            // The TypedArray must be recycled once its values have been copied out.
            ta.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        //apply the icon and label given in the layout attributes
        if(icon > 0) {
            setIcon(icon);
        }

        if(text != null && !text.isEmpty()) {
            setText(text);
        }
    }

    public void setText(String text) {
        TextView tvText = findViewById(R.id.tvToolbarLabel);
        tvText.setText(text);
    }

    public void setIcon(int icon)
    {
        ImageView iv = findViewById(R.id.ivToolbarIcon);
        // The argument must be a drawable resource id, not a drawable.
        iv.setImageResource(icon);
    }
}

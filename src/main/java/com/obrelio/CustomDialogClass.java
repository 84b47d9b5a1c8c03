/*
 * Builds a dialog from a shared frame layout whose title and icon come from the constructor. It
 * puts one of two caller layouts into the frame's customPanel: the landscape one when the device
 * is in landscape at creation time, the other one otherwise. Whichever value sibotoncerrar has,
 * the same views are built.
 */
package com.obrelio;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomDialogClass extends Dialog implements View.OnClickListener {
    private View mDialogView;
    private TextView mTitle;
    private ImageView mIcon;
    private View customView;

    int layoutResourse;
    int layoutResourse_land;
    String stitle;
    public Activity c;
    public Dialog d;
    int Iconselect;
    boolean sibotoncerrar;

    /**
     * layoutResourse and layoutResourse_land are layout resource ids and elicono a drawable
     * resource id; none is used until onCreate runs.
     */
    public CustomDialogClass(Activity a, int layoutResourse, int layoutResourse_land, String titulo, int elicono, boolean sibotoncerrar) {
        super(a);
        this.layoutResourse = layoutResourse;
        this.layoutResourse_land = layoutResourse_land;
        stitle = titulo;
        this.c = a;
        Iconselect = elicono;
        this.sibotoncerrar = sibotoncerrar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since a window feature cannot be requested once content
        // has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Orientation is checked once, when the dialog is created.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (sibotoncerrar) {
                mDialogView = View.inflate(getContext(), R.layout.qustom_dialog_layout, null);
                setContentView(mDialogView);
                customView = View.inflate(getContext(), layoutResourse_land, null);
                // The custom layout is inflated with no parent, so its root's own layout_width and
                // layout_height are not applied; addView gives it the FrameLayout's default
                // parameters instead.
                FrameLayout customPanel = (FrameLayout) mDialogView.findViewById(R.id.customPanel);
                customPanel.addView(customView);
            } else {
                mDialogView = View.inflate(getContext(), R.layout.qustom_dialog_layout, null);
                setContentView(mDialogView);
                customView = View.inflate(getContext(), layoutResourse_land, null);
                FrameLayout customPanel = (FrameLayout) mDialogView.findViewById(R.id.customPanel);
                customPanel.addView(customView);
            }

        } else {
            if (sibotoncerrar) {
                mDialogView = View.inflate(getContext(), R.layout.qustom_dialog_layout, null);
                setContentView(mDialogView);
                customView = View.inflate(getContext(), layoutResourse, null);
                FrameLayout customPanel = (FrameLayout) mDialogView.findViewById(R.id.customPanel);
                customPanel.addView(customView);
            } else {
                mDialogView = View.inflate(getContext(), R.layout.qustom_dialog_layout, null);
                setContentView(mDialogView);
                customView = View.inflate(getContext(), layoutResourse, null);
                FrameLayout customPanel = (FrameLayout) mDialogView.findViewById(R.id.customPanel);
                customPanel.addView(customView);
            }
        }
        // The title and icon views come from the shared frame layout, so whichever layout is
        // chosen gets the same black title and the given icon.
        mTitle = (TextView) mDialogView.findViewById(R.id.alertTitle);
        mTitle.setText(stitle);
        mTitle.setTextColor(Color.parseColor("#000000"));

        mIcon = (ImageView) mDialogView.findViewById(R.id.icon);
        mIcon.setImageResource(Iconselect);
    }

    /**
     * Closes the dialog for any view that uses it as a click listener.
     */
    @Override
    public void onClick(View v) {
        dismiss();
    }
}

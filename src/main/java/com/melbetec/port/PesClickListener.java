/*
 * Routes a click to one of three static PesActivity handlers, passing the activity and the clicked
 * view: variant 0 goes to onPrimaryClick, 1 to onSecondaryClick, and any other to onTertiaryClick.
 */
package com.melbetec.port;

import android.view.View;

public final class PesClickListener implements View.OnClickListener {
    public final int kind;
    public final PesActivity activity;

    public PesClickListener(PesActivity activity, int variant) {
        this.kind = variant;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                PesActivity.onPrimaryClick(this.activity, view);
                break;
            case 1:
                PesActivity.onSecondaryClick(this.activity, view);
                break;
            default:
                PesActivity.onTertiaryClick(this.activity, view);
        }

    }
}

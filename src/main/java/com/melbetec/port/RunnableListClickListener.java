/*
 * Runs the Runnable at the tapped position of a dialog list; both kinds do the same. The list
 * needs a Runnable at every index the dialog can report, or get throws.
 */
package com.melbetec.port;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class RunnableListClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final ArrayList items;

    public RunnableListClickListener(ArrayList items, int id) {
        this.kind = id;
        this.items = items;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                ((Runnable) this.items.get(which)).run();
                break;
            }
            default: {
                ((Runnable) this.items.get(which)).run();
            }
        }

    }
}

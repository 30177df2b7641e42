/*
 * Runs one of six launcher dialog steps chosen by kind, with its inputs carried in the untyped
 * payload and extra fields that each case casts back. Kinds 1, 3 and 4 do their work on the
 * calling thread and post the outcome through runOnUiThread, either as DismissAndApplyTask or
 * ImportResultRunnable or as a new DialogTask of kind 2 or 5. Kinds 0, 2 and 5 dismiss the dialog and
 * then show a list, an error or a message. Callers must pair each kind with matching payload and
 * extra types, or the casts in run throw ClassCastException.
 */
package com.melbetec.port;

import android.app.AlertDialog;
import android.net.Uri;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

// Tarefas ligadas a um diálogo do launcher, escolhidas por kind.
public final class DialogTask implements Runnable {
    public final Object payload;
    public final Object extra;
    public final AlertDialog dialog;
    public final LauncherActivity activity;
    public final int kind;

    /**
     * Here extra is typed Serializable, which lets an Exception be passed as extra. The argument
     * order differs from the next constructor, so check which one a call binds to.
     */
    public DialogTask(
            final LauncherActivity activity,
            final AlertDialog dialog,
            final Object payload,
            final Serializable extra,
            final int kind
    ) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
        this.payload = payload;
        this.extra = extra;
    }

    public DialogTask(
            final LauncherActivity activity,
            final Object payload,
            final Object extra,
            final AlertDialog dialog,
            final int kind
    ) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
        this.extra = extra;
        this.dialog = dialog;
    }

    /**
     * Kind 4: payload is the task to run and extra is the title of the message shown afterwards.
     */
    public DialogTask( final LauncherActivity activity, final IoTask task, final AlertDialog dialog, final String extra ) {
        this.kind = 4;
        this.activity = activity;
        this.payload = task;
        this.dialog = dialog;
        this.extra = extra;
    }

    /**
     * Kind 5: the title comes before the message, and case 4 relies on that order.
     */
    public DialogTask( final LauncherActivity activity, final AlertDialog dialog, final String extra, final String payload ) {
        this.kind = 5;
        this.activity = activity;
        this.dialog = dialog;
        this.extra = extra;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch ( this.kind ) {
        case 0:
            final ArrayList<DriverRelease> list = ( ArrayList<DriverRelease> ) payload;
            final String title = ( String ) extra;
            dialog.dismiss();
            if ( list.isEmpty() ) {
                Toast.makeText( activity,
                        Localizer.localize( "Nenhum .zip nas releases de " ) + title + ".",
                        Toast.LENGTH_LONG ).show();
                break;
            }
            final String[] labels = new String[ list.size() ];
            for ( int i = 0; i < labels.length; i++ ) {
                final DriverRelease release = list.get( i );
                // Strips a trailing .zip in any letter case. The tag is added only when it is
                // non-empty and absent from the name. Example: asset driver-v2.zip, tag v3 and
                // size 5242880 give driver-v2  [v3]  5.0 MB.
                final String label = release.assetName.replaceAll( "(?i)\\.zip$", "" );
                labels[ i ] = label
                        + ( ( release.tag.isEmpty() || release.assetName.contains( release.tag ) ) ? "" : "  ["
                        + release.tag + "]" ) + String.format( Locale.ROOT, "  %.1f MB",
                        release.size / 1048576.0 );
            }
            activity.newDialogBuilder().setTitle( title ).setItems( labels,
                    new DriverDialogListener( activity, list, 2 ) ).setNegativeButton(
                    Localizer.localize( "Cancelar" ), null ).show();
            break;
        case 1:
            final DriverRelease target = ( DriverRelease ) payload;
            final MessageView status = ( MessageView ) extra;
            try {
                // A one-element array gives ArchiveReadCallback a mutable holder, starting at -1.
                final long[] lastMs = { -1 };
                final DriverEntry entry = PatchUtils.downloadDriver(
                        activity, target, new ArchiveReadCallback( activity,
                        lastMs, target, status ) );
                // The download runs on the calling thread, so the dialog update is posted to the
                // UI thread.
                activity.runOnUiThread( new DismissAndApplyTask(
                        activity, dialog, entry, 0 ) );
            }
            catch ( final Exception failure ) {
                // The exception travels as extra into a kind 2 task, which dismisses the dialog
                // and shows the error.
                activity.runOnUiThread( new DialogTask(
                        activity, dialog, target, failure, 2 ) );
            }
            break;
        case 2:
            final DriverRelease failedTarget = ( DriverRelease ) payload;
            final Exception failure = ( Exception ) extra;
            dialog.dismiss();
            activity.showDriverError( Localizer.localize( "Não foi possível baixar " ) + failedTarget.assetName,
                    failure );
            break;
        case 3:
            final Uri uri = ( Uri ) payload;
            final String fileName = ( String ) extra;
            // try-with-resources closes the stream after the import. A null stream is turned into
            // an IOException so it reaches the same ImportResultRunnable path.
            try ( final InputStream input = activity.getContentResolver().openInputStream( uri ) ) {
                if ( input == null ) {
                    throw new IOException(
                            Localizer.localize( "não deu para abrir o arquivo." ) );
                }
                final DriverEntry driver = PatchUtils.importDriver(
                        activity, input, fileName );
                activity.runOnUiThread( new DismissAndApplyTask(
                        activity, dialog, driver, 1 ) );
            }
            catch ( final Exception importError ) {
                activity.runOnUiThread( new ImportResultRunnable(
                        activity, dialog, fileName, importError ) );
            }
            break;
        case 4:
            final IoTask stringTask = ( IoTask ) payload;
            final String dialogTitle = ( String ) extra;
            String message;
            // Any exception from the task becomes the message text, so a kind 5 dialog is posted
            // in every case.
            try {
                message = stringTask.run();
            }
            catch ( final Exception e ) {
                message = Localizer.localize( "Não foi possível: " )
                        + Localizer.describeError( e );
            }
            activity.runOnUiThread( new DialogTask(
                    activity, dialog, dialogTitle, message ) );
            break;
        default:
            final String messageTitle = ( String ) extra;
            final String body = ( String ) payload;
            dialog.dismiss();
            // The page is refreshed before the message dialog opens.
            activity.refreshPage();
            activity.newDialogBuilder().setTitle( messageTitle )
                    .setMessage( body ).setPositiveButton( "OK", null ).show();
            break;
        }
    }
}

/*
 * Promotes the download service to the foreground with notification id 18 and service type 1,
 * which is FOREGROUND_SERVICE_TYPE_DATA_SYNC.
 */
package com.melbetec.port;

import android.app.Notification;

public abstract class ForegroundNotifier {
    public static void startForegroundNotification(GameDownloadService gameDownloadService, Notification notification) {
        gameDownloadService.startForeground(18, notification, 1);
    }
}

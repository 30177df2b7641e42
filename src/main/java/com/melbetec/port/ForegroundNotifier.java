/*
 * Promotes the download service to the foreground with notification id 18 as a data-sync
 * service.
 */
package com.melbetec.port;

import android.app.Notification;
import android.content.pm.ServiceInfo;

public abstract class ForegroundNotifier {
    public static void startForegroundNotification(GameDownloadService gameDownloadService, Notification notification) {
        gameDownloadService.startForeground(18, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}

/*
 * Posts the app's notifications: one message notification under a fixed id and any number of
 * progress notifications keyed by caller ids. The constructor builds two reusable builders that
 * open MainActivity when tapped. On Android O and later it also registers a channel and moves both
 * builders onto it. showMessage and buildNotification share the message builder and record the
 * last text, while showProgress and cancelProgress use the same shifted id space.
 */
package telvetor.mobicar2.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

import telvetor.mobicar2.R;
import telvetor.mobicar2.activities.MainActivity;

public class NotificationHelper {

    private static final int NOTIFICATION_ID = 9999;

    private final PendingIntent contentIntent;
    private final NotificationManager notificationManager;
    private final NotificationCompat.Builder builder;
    private final NotificationCompat.Builder progressBuilder;
    private String message;

    private Context context;

    public NotificationHelper(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses request code 0 and an immutable intent; tapping either kind of notification
        // launches MainActivity.
        contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        builder = new NotificationCompat.Builder(context, "")
                .setSmallIcon(R.drawable.ic_status_bar)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(contentIntent);
        progressBuilder = new NotificationCompat.Builder(context, "")
                .setSmallIcon(R.drawable.ic_status_bar)
                .setContentIntent(contentIntent);

        // Channels exist only from Android O; on older versions this block is skipped and the
        // builders keep the empty channel id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("2030", "MOBICAR APP", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GRAY);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId("2030");
            progressBuilder.setChannelId("2030");
        }
    }

    public String getMessage() {
        return message;
    }

    public void showMessage(String newMessage) {
        notificationManager.notify(NOTIFICATION_ID, buildNotification(newMessage));
    }

    /**
     * Overwrites message before building, so getMessage returns the text of the last notification
     * built, whether or not it was posted.
     */
    public Notification buildNotification(String newMessage) {
        message = newMessage;
        builder.setContentText(message);
        return builder.build();
    }

    // Progress notifications use ids offset by 5000
    public void showProgress(int id, String title, int progress, String text) {
        // The maximum is fixed at 100, so progress acts as a percentage; title and text are set on
        // every call because the builder is shared between ids.
        progressBuilder.setProgress(100, progress, false).setContentTitle(title).setContentText(text);
        // For id 3 the system id is 5003, and cancelProgress applies the same shift; an id of 4999
        // lands on 9999, the message notification's slot.
        notificationManager.notify(id + 5000, progressBuilder.build());
    }

    public void cancelProgress(int id) {
        notificationManager.cancel(id + 5000);
    }

    public int getNotificationId() {
        return NOTIFICATION_ID;
    }
}

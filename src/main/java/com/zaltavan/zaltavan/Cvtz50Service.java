/*
 * Runs a service that keeps an optional foreground notification and a set of floating overlay
 * windows ("widgets") that show live readings. Bound clients send Message objects through the
 * Messenger to ServiceHandler, which reloads the widgets, pushes a Sample into them, shows or
 * hides them, or refreshes the notification. The notification's action buttons broadcast to
 * MyBroadcastReceiver, which finds the running instance through the static weak reference and
 * posts to the same handler. Each widget's screen position is saved in SharedPreferences per
 * widget id and orientation, and a widget resets itself 30 seconds after its last update through a
 * Timer that posts back to the handler. prefs and windowManager are set in onCreate, so handler
 * work depends on onCreate having run.
 */
package com.zaltavan.zaltavan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zaltavan.cvtz50demo.R;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class Cvtz50Service extends Service {
    Context context;
    SharedPreferences prefs;
    UnitConverter.UnitPreferences formatter;
    /**
     * True between a show request and a hide request; updateNotification does nothing while it is
     * false.
     */
    boolean running = false;
    WindowManager windowManager = null;
    /**
     * Keyed by widget id, as listed in the saved "cvtz50WidgetsList" set; loadWidgets fills it and
     * clearWidgets empties it.
     */
    ArrayMap<String, Widget> widgets = new ArrayMap<>();
    /**
     * Cached notification strings, so updateNotification(null, null) can rebuild the notification
     * with the same wording and only the action buttons changing.
     */
    String lastTitle = "";
    String lastText = "";

    //
    // Overrides
    //

    @Override
    public IBinder onBind(Intent intent) {
        // Clients talk to the service only by sending Messages whose what field is one of the
        // ACTION_ codes at the end of the class; the binder carries them to handler.
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A weak reference lets the static MyBroadcastReceiver reach this service without keeping
        // it alive after it is destroyed.
        instance = new WeakReference<>(this);

        context = getApplicationContext();
        prefs = getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE);
        // The imperial/metric choice is read once here, and nothing below rebuilds formatter, so a
        // later change of "cvtz50unitsImperial" is not seen by this instance.
        formatter = new UnitConverter.UnitPreferences(context, prefs.getBoolean("cvtz50unitsImperial", false));
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Only creates Widget objects; no window appears until a widget gets non-empty text,
        // because show() returns early while title and text are empty.
        loadWidgets();
    }

    @Override
    public void onDestroy() {
        // Removes notification id 1 and detaches every overlay view, so no window stays attached
        // to the window manager after the service ends.
        cancelNotification();
        clearWidgets();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Show and hide requests share one path: the EXTRA_FOREGROUND boolean, not the action,
            // decides whether the service enters or leaves the foreground. Any other action only
            // shows a toast.
            switch (intent.getAction()) {
                case Cvtz50Service.ACTION_REQUEST_SHOW:
                case Cvtz50Service.ACTION_REQUEST_HIDE:
                    setForegroundService(intent.getBooleanExtra(Cvtz50Service.EXTRA_FOREGROUND, false));
                    break;
                default:
                    Toast.makeText(this,"ZaltaVan Service: Empty request",Toast.LENGTH_LONG).show();
            }
        }
        return START_NOT_STICKY; // do not restart
    }

    //
    // Implementation
    //

    private void setForegroundService(Boolean show) {
        // Set before the try, so the gate in updateNotification follows the request even if the
        // notification setup below throws.
        running = show;
        try {
            if (show) {
                if (Build.VERSION.SDK_INT >= 26) {
                    // Create NotificationChannel since APIs 26+
                    String NOTIFICATION_CHANNEL_ID = "zaltavan";
                    String channelName = "ZaltaVan Background Service";
                    // The channel id must match the one given to NotificationCompat.Builder in
                    // buildNotification; creating a channel again with the same id on each show
                    // request does not add a second channel.
                    NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
                    chan.setLightColor(Color.TRANSPARENT);
                    chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    chan.enableLights(false);
                    chan.enableVibration(false);
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.createNotificationChannel(chan);
                }

                // Cached so later refreshes that pass null title or text keep this wording.
                lastTitle = getText(R.string.service_notification_title).toString();
                lastText = getText(R.string.service_notification_text).toString();
                // Id 1 is shared with updateNotification and cancelNotification, so they replace
                // or remove this same notification.
                startForeground(1, buildNotification(lastTitle, lastText));

                Intent intent = new Intent();
                intent.setAction("com.zaltavan.zaltavan.cvtz50service.9e2dDfaP");
                intent.putExtra("message", "Service started");
                // Tells in-process listeners, with a fixed action and a "message" extra, that the
                // foreground service has started.
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                // Passing true also removes the notification that startForeground posted.
                stopForeground(true);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Tapping the notification opens MainActivity. At most two actions are added: a hide action if
     * any widget window is attached, and an unhide action if any widget is marked hidden. Both
     * send ACTION_WIDGETS_SHOW to MyBroadcastReceiver, with bData true to hide and false to
     * unhide. Request codes 0 and 1 keep the two PendingIntents apart; intents that differ only in
     * extras would otherwise match, and FLAG_UPDATE_CURRENT would overwrite one with the other's
     * bData.
     */
    private Notification buildNotification(String title, String text) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "zaltavan")
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notification)
            .setCategory("service")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent);

        // The break after the first match adds the hide action once, however many widgets are
        // showing.
        for(Widget widget: widgets.values()) {
            if (widget.isShowing()) {
                // Add action to hide widgets
                Intent hideIntent = new Intent(this, MyBroadcastReceiver.class)
                        .setAction(Cvtz50Service.ACTION_WIDGETS_SHOW);
                hideIntent.putExtra("bData", true);
                builder.addAction(
                        R.drawable.ic_visibility_off_black_24dp,
                        getString(R.string.system_notification_action_widgets_hide),
                        PendingIntent.getBroadcast(this, 0, hideIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                // Compact index 0 is the first action added, so when both actions are present the
                // collapsed view shows hide.
                if (Build.VERSION.SDK_INT >= 21)
                    builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0));
                break;
            }
        }
        // Checks the hidden flag, not the window, because a hidden widget has already had its view
        // removed.
        for(Widget widget: widgets.values()) {
            if (widget.hidden) {
                // Add action to unhide widgets
                Intent unhideIntent = new Intent(this, MyBroadcastReceiver.class)
                        .setAction(Cvtz50Service.ACTION_WIDGETS_SHOW);
                unhideIntent.putExtra("bData", false);
                builder.addAction(
                        R.drawable.ic_visibility_black_24dp,
                        getString(R.string.system_notification_action_widgets_unhide),
                        PendingIntent.getBroadcast(this, 1, unhideIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                if (Build.VERSION.SDK_INT >= 21)
                    builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0));
                break;
            }
        }

        return builder.build();
    }

    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }

    /**
     * Only runs while foreground is on. A null title or text reuses the last one shown, so
     * callers can refresh the actions without restating the text.
     */
    private void updateNotification(String title, String text) {
        if (!running)
            return;

        if (title != null)
            lastTitle = title;
        else
            title = lastTitle;
        if (text != null)
            lastText = text;
        else
            text = lastText;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // notify with id 1 replaces the foreground notification, and rebuilding it recomputes
            // the hide/unhide actions from the current widget state.
            notificationManager.notify(1, buildNotification(title, text));
        } catch (Exception e) {
        }
    }

    /**
     * One overlay window for one widget id; view is non-null exactly while the window is attached.
     * hidden marks widgets the user hid from the notification, and showPending marks a widget
     * whose window should appear on its next update.
     */
    private class Widget {
        private String widgetId = "";
        View view = null;
        String title = "";
        String text = "";
        String hiddenText = null;
        TextView titleView = null;
        TextView textView = null;
        TextView hiddenTextView = null;
        LayoutParams params;
        /**
         * Restarted on every successful update; when it expires the widget is reset and its window
         * removed.
         */
        TimerHolder timer = new TimerHolder();
        boolean showPending = false;
        int orientation;
        /**
         * Empty in portrait and "_landscape" in landscape; it picks which pair of saved position
         * keys is read and written.
         */
        String orientationSuffix = "";
        public boolean hidden = false;

        public Widget(String widgetId) {
            this.widgetId = widgetId;
        }

        /**
         * Each start() cancels the previous Timer first, so a widget has at most one pending
         * timeout. The timer thread does not touch the widget itself; it posts
         * ACTION_WIDGET_TIMEOUT so reset() runs on the handler's thread.
         */
        private class TimerHolder {
            Timer timer = null;

            public void start() {
                cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The message carries the widget id, not the Widget, so the handler looks
                        // the widget up again; after a reload the id may no longer be in the map
                        // and the lookup there fails inside its try.
                        Message msg = handler.obtainMessage(ACTION_WIDGET_TIMEOUT);
                        Bundle bundle = new Bundle();
                        bundle.putString("cvtz50widgetTimeoutId", widgetId);
                        msg.setData(bundle);
                        try {
                            handler.sendMessage(msg);
                        } catch (Exception ex) {
                        }
                    }
                }, 30 * 1000);
            }

            public void cancel() {
                if (timer != null)
                    timer.cancel();
                timer = null;
            }
        }

        private void setVisible(boolean visible) {
            if (visible)
                show();
            else
                hide();
        }

        /**
         * Clears the texts and removes the window, but sets showPending so the next update()
         * attaches the window again at once.
         */
        private void reset() {
            showPending = true;
            title = "";
            text = "";
            setVisible(false);
        }

        /**
         * Passes null hidden text, so the hidden text view keeps whatever it showed before.
         */
        private void updateTexts(String title, String text) {
            update(title, text, null);
        }

        /**
         * The first argument is stored as title and shown in textView, the second as text in
         * titleView; callers pass the formatted value first and the label second. Fields are
         * assigned before show() so show sees non-empty strings and inflates the view with them.
         */
        private void update(String title, String text, String hiddenText) {
            this.title = title;
            this.text = text;
            this.hiddenText = hiddenText;
            if (showPending) {
                showPending = false;
                show();
            }
            // Reached when no window is attached, e.g. the widget feature is off in prefs, overlay
            // permission is missing, or no show was pending; the timer is then not started.
            if (textView == null || titleView == null)
                return;
            textView.setText(this.title);
            titleView.setText(this.text);
            if (hiddenText != null)
                hiddenTextView.setText(this.hiddenText);
            // Each update pushes the 30 second timeout back.
            timer.start();
        }

        /**
         * Runs on every layout pass of the overlay, but acts only when the configuration
         * orientation differs from the recorded one. It then moves the window to the position
         * saved for the new orientation, keeping the current coordinates when none was saved.
         * Example: for id "cvt_temperature" in landscape it reads
         * "cvtz50WidgetPositionX_cvt_temperature_landscape".
         */
        private void onLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            int newOrientation = getResources().getConfiguration().orientation;
            if (orientation != newOrientation) {
                orientation = newOrientation;
                orientationSuffix = (Configuration.ORIENTATION_LANDSCAPE == newOrientation) ? "_landscape" : "";
                try {
                    params.x = prefs.getInt("cvtz50WidgetPositionX_" + widgetId + orientationSuffix, params.x);
                    params.y = prefs.getInt("cvtz50WidgetPositionY_" + widgetId + orientationSuffix, params.y);
                    windowManager.updateViewLayout(this.view, params);
                } catch (Exception ex) {
                    // NOP
                }
            }
        }

        public void clearPendingShow() {
            showPending = false;
        }

        /**
         * The checks run in order: hidden is cleared first even if the method then returns early;
         * an attached view returns at once, so repeated calls never add a second window; then the
         * enable preference, overlay permission on API 23+, and non-empty text must all hold. With
         * empty texts the show is deferred through showPending.
         */
        public void show() {
            hidden = false;
            if (view != null)
                return;
            if (!prefs.getBoolean("cvtz50EnableWidget", false))
                return;
            if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(context))
                return;
            if (title.length() == 0 && text.length() == 0) {
                showPending = true;
                return;
            }
            // Before API 26 the overlay uses TYPE_SYSTEM_ALERT, from 26 TYPE_APPLICATION_OVERLAY;
            // FLAG_NOT_FOCUSABLE keeps key input with the app underneath.
            params = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT < 26 ? LayoutParams.TYPE_SYSTEM_ALERT : LayoutParams.TYPE_APPLICATION_OVERLAY,
                    LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            orientation = getResources().getConfiguration().orientation;
            orientationSuffix = (Configuration.ORIENTATION_LANDSCAPE == orientation) ? "_landscape" : "";
            // Without a saved position the window starts at 0, 0.
            params.x = prefs.getInt("cvtz50WidgetPositionX_" + widgetId + orientationSuffix, 0);
            params.y = prefs.getInt("cvtz50WidgetPositionY_" + widgetId + orientationSuffix, 0);
            params.setTitle("ZaltaVan " + widgetId);
            LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            view = li.inflate(R.layout.popup_widget, null);
            // DOWN records the window's start position and the raw touch point; MOVE places the
            // window at start plus the raw offset from the down point; UP decides between a tap
            // and a drag. totalMove adds the whole offset from the down point on each MOVE, not
            // the step since the last event, so it grows quickly.
            View.OnTouchListener dragListener = new View.OnTouchListener() {
                private int startX, startY;
                private float rawDownX, rawDownY, totalMove;
                private long downTime = 0L;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downTime = System.currentTimeMillis();
                            totalMove = 0;
                            startX = params.x;
                            startY = params.y;
                            rawDownX = event.getRawX();
                            rawDownY = event.getRawY();
                            return true;
                        case MotionEvent.ACTION_UP:
                            // A tap needs both under 200 ms and totalMove under 100. Example: MOVE
                            // events at offsets (30, 0) and (40, 0) give totalMove 30 + 40 = 70,
                            // still a tap if released within 200 ms; a tap opens the app and does
                            // not save the position.
                            if ((System.currentTimeMillis() - downTime < 200) && (totalMove < 100)) {
                                // Click event
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                intent.setAction(Intent.ACTION_MAIN);
                                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                return true;
                            }
                            // Movement end - remember new position
                            SharedPreferences.Editor editor = prefs.edit();
                            // Saved under the keys for the current orientation, which show() and
                            // onLayoutChanged read back.
                            editor.putInt("cvtz50WidgetPositionX_" + widgetId + orientationSuffix, params.x);
                            editor.putInt("cvtz50WidgetPositionY_" + widgetId + orientationSuffix, params.y);
                            editor.apply();
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // Rounded to whole pixels before being added to the int window
                            // coordinates.
                            float newX = Math.round(event.getRawX() - rawDownX);
                            float newY = Math.round(event.getRawY() - rawDownY);
                            totalMove += Math.abs(newX) + Math.abs(newY);
                            params.x = startX + (int) newX;
                            params.y = startY + (int) newY;
                            try {
                                windowManager.updateViewLayout(view, params);
                            } catch (Exception ex) {
                                // NOP
                            }
                            return true;
                    }
                    return false;
                }
            };
            view.setOnTouchListener(dragListener);
            view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
            titleView = view.findViewById(R.id.textViewWidgetTitle);
            textView = view.findViewById(R.id.textViewWidgetText);
            hiddenTextView = view.findViewById(R.id.textViewWidgetTextHidden);
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            // One twelfth of the shorter screen side in pixels; e.g. a 1080 x 2340 display gives
            // 1080 / 12 = 90 px for the value and hidden text views, while the title view keeps
            // its layout size.
            int textSize = (metrics.heightPixels > metrics.widthPixels ? metrics.widthPixels : metrics.heightPixels) / 12;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            hiddenTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textView.setText(title);
            titleView.setText(text);
            if (hiddenText != null)
                hiddenTextView.setText(hiddenText);
            // The texts are set before the view is attached, so the window never appears blank.
            windowManager.addView(view, params);
            timer.start();
        }

        /**
         * Cancels the timer first so a timeout already scheduled cannot reset a widget whose
         * window is gone. It leaves hidden and showPending alone; callers set those.
         */
        public void hide() {
            timer.cancel();
            if (view != null) {
                windowManager.removeView(view);
                view = null;
            }
        }

        public String getWidgetId() {
            return widgetId;
        }

        public boolean isShowing() {
            return view != null;
        }
    }

    /**
     * Receives the notification's hide and unhide actions and relays the bData flag to the
     * service's handler as ACTION_WIDGETS_STATE. If no service instance exists, the call fails
     * inside the try and the broadcast is dropped.
     */
    public static class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Cvtz50Service service = Cvtz50Service.getInstance();
                switch (intent.getAction()) {
                    case Cvtz50Service.ACTION_WIDGETS_SHOW:
                        Message msg = service.handler.obtainMessage(ACTION_WIDGETS_STATE);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("bData", intent.getBooleanExtra("bData", false));
                        msg.setData(bundle);
                        service.handler.sendMessage(msg);
                        break;
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Holds the service weakly, so queued messages do not keep it alive; messages arriving after
     * it is collected are ignored.
     */
    static class ServiceHandler extends Handler {
        private final WeakReference<Cvtz50Service> serviceRef;

        public ServiceHandler(Cvtz50Service service) {
            serviceRef = new WeakReference<Cvtz50Service>(service);
        }

        @Override
        public void handleMessage(Message message) {
            Cvtz50Service service = serviceRef.get();
            if (service == null)
                return;

            switch (message.what) {
                case Cvtz50Service.ACTION_WIDGETS_RELOAD:
                    service.loadWidgets();
                    break;
                case Cvtz50Service.ACTION_WIDGETS_UPDATE:
                    // The Sample arrives serialized in the bundle under "cvtz50widgetData"; a
                    // message without it changes nothing.
                    Cvtz50Fragment.Sample tData = (Cvtz50Fragment.Sample) message.getData().getSerializable("cvtz50widgetData");
                    if (tData != null)
                        service.updateWidgets(tData);
                    break;
                case Cvtz50Service.ACTION_WIDGET_TIMEOUT:
                    String timeoutWidgetId = message.getData().getString("cvtz50widgetTimeoutId");
                    try {
                        // A widget id missing from the map makes the lookup fail, and the
                        // exception is caught.
                        service.widgets.get(timeoutWidgetId).reset();
                    } catch (Exception e) {
                    }
                    break;
                case Cvtz50Service.ACTION_WIDGETS_STATE:
                    // bData true hides all widgets: each is marked hidden and its pending show is
                    // cleared, so a later update cannot bring the window back; the notification is
                    // then rebuilt so the hide action becomes unhide. Below API 31 the system
                    // dialogs broadcast collapses the notification shade after the action is
                    // tapped.
                    if (message.getData().getBoolean("bData")) {
                        if (Build.VERSION.SDK_INT < 31)
                            service.context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        for (Widget widget : service.widgets.values()) {
                            widget.hidden = true;
                            widget.clearPendingShow();
                            widget.setVisible(false);
                        }
                        service.updateNotification(null, null);
                    } else {
                        if (Build.VERSION.SDK_INT < 31)
                            service.context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        // show() clears hidden; widgets that still have empty text only set
                        // showPending and appear on their next update.
                        for (Widget widget : service.widgets.values())
                            widget.setVisible(true);
                        service.updateNotification(null, null);
                    }
                    break;
                // Unlike ACTION_WIDGETS_STATE, hiding here clears the hidden flag instead of
                // setting it, and the notification is not rebuilt.
                case Cvtz50Service.ACTION_WIDGETS_SET_VISIBLE:
                    for (Widget widget : service.widgets.values()) {
                        boolean show = message.getData().getBoolean("cvtz50widgetShow");
                        if (!show) {
                            widget.hidden = false;
                            widget.clearPendingShow();
                        }
                        widget.setVisible(show);
                    }
                    break;
                case Cvtz50Service.ACTION_NOTIFICATION_UPDATE:
                    // A missing key gives null, which makes updateNotification reuse the last
                    // title or text.
                    service.updateNotification(message.getData().getString("cvtz50title"), message.getData().getString("cvtz50text"));
                    break;
                default:
                    super.handleMessage(message);
            }
        }
    }

    /**
     * Windows are removed before the map is cleared, so no attached view is left without its
     * Widget.
     */
    final private void clearWidgets() {
        if (widgets != null) {
            for(Widget widget: widgets.values())
                widget.hide();
            widgets.clear();
        }
    }

    /**
     * Replaces every widget with a fresh one built from the saved id set; the default set holds
     * only "cvt_temperature". Texts are lost, and positions are read again from prefs when each
     * window is shown.
     */
    final private void loadWidgets() {
        clearWidgets();
        Set<String> defaultSet = new ArraySet<>(1);
        defaultSet.add("cvt_temperature");
        Set<String> widgetSet = prefs.getStringSet("cvtz50WidgetsList", defaultSet);
        if (widgetSet != null) {
            for(String s: widgetSet)
                widgets.put(s, new Widget(s));
        }
    }

    /**
     * Dispatches one Sample to the widgets by id. Each case skips readings shown as "*" and
     * requires the dataFlags bit of its data group (1 or 2) before updating.
     */
    private void updateWidgets(Cvtz50Fragment.Sample response) {
        for(Widget widget: widgets.values()) {
            String id = widget.getWidgetId();
            // Only the CVT temperature widget receives updates
            if (!id.equals("cvt_temperature"))
                continue;
            switch (id) {
                case "cvt_temperature":
                    // Example: dataFlags 2 has bit 1 clear, so no update is made, and after 30
                    // seconds the widget's timeout removes its window.
                    if (!response.cvtTemperature.equals("*") && (response.dataFlags & 1) != 0)
                        widget.updateTexts(formatter.formatTemperature(response.cvtTemperatureValue), getString(R.string.widget_title_cvt));
                    break;
                case "speed_cvt":
                    if (!response.speedCvt.equals("*") && (response.dataFlags & 1) != 0)
                        widget.updateTexts(formatter.formatDistance(response.speedCvtValue), getString(R.string.widget_title_speed));
                    break;
                case "speed_abs":
                    if (!response.speedAbs.equals("*") && (response.dataFlags & 1) != 0)
                        widget.updateTexts(formatter.formatDistance(response.speedAbsValue), getString(R.string.widget_title_speed));
                    break;
                case "speed_engine":
                    if (!response.speedEngine.equals("*") && (response.dataFlags & 2) != 0)
                        widget.updateTexts(formatter.formatDistance(response.speedEngineValue), getString(R.string.widget_title_speed));
                    break;
                case "cvt_gear_virtual":
                    if (!response.cvtGearVirtual.equals("*") && (response.dataFlags & 1) != 0)
                        widget.update(response.cvtGearVirtual, getString(R.string.widget_title_gear_virtual), "6+");
                    break;
                case "engine_temperature":
                    if (!response.engineTemperature.equals("*") && (response.dataFlags & 2) != 0)
                        widget.updateTexts(formatter.formatTemperature(response.engineTemperatureValue), getString(R.string.widget_title_engine));
                    break;
                case "cvtf_deterioration":
                    if (!response.cvtfDeterioration.equals("*") && (response.dataFlags & 2) != 0 && (response.dataFlags & 1) != 0)
                        widget.updateTexts(response.cvtfDeterioration + "(+" + response.cvtfDeteriorationIncrease + ")", getString(R.string.widget_title_cvtf_deterioration));
                    break;
                case "fuel_consumption_avg_total":
                    if (!response.engineTemperature.equals("*") && (response.dataFlags & 2) != 0) {
                        // Consumption per 100 distance units: e.g. factor 1.0, 5 litres over 80
                        // gives 100 * 5 / 80 = 6.25; below 0.1 distance "*" is shown instead of
                        // dividing by a near-zero value.
                        String consumptionShown = (response.getLink().totalDistance < 0.1) ? "*" : formatter.formatConsumption(100. * (response.fuelConsumedFactor * response.getLink().totalLiters) / response.getLink().totalDistance);
                        widget.update(consumptionShown, getString(R.string.widget_title_fuel_consumption), "99.9");
                    }
                    break;
                case "fuel_consumption_avg_moving":
                    if (!response.engineTemperature.equals("*") && (response.dataFlags & 2) != 0) {
                        // Rates below 0.1 or at 100 and above are shown as "*".
                        String consumptionShown = (response.getLink().smoothedFuelRate < 0.1 || response.getLink().smoothedFuelRate >= 100.) ? "*" : formatter.formatConsumption(response.getLink().smoothedFuelRate);
                        widget.update(consumptionShown, getString(R.string.widget_title_fuel_consumption), "99.9");
                    }
                    break;
                case "fuel_consumption":
                    if (!response.engineTemperature.equals("*") && (response.dataFlags & 2) != 0) {
                        String consumptionShown = (response.fuelConsumptionValue < 0.1 || response.fuelConsumptionValue >= 100.) ? "*" : formatter.formatConsumption(response.fuelConsumptionValue);
                        widget.update(consumptionShown, getString(R.string.widget_title_fuel_consumption), "99.9");
                    }
                    break;
                case "fuel_consumed":
                    if (!response.engineTemperature.equals("*") && (response.dataFlags & 2) != 0)
                        widget.update(formatter.formatVolume(response.fuelConsumedFactor * response.getLink().totalLiters), getString(R.string.widget_title_fuel_consumed), "99.9");
                    break;
                case "fuel_remaining":
                    if (!response.getLink().fuelLevelDisplay.equals("*") && (response.dataFlags & 2) != 0)
                        widget.updateTexts(response.getLink().fuelLevelDisplay, getString(R.string.widget_title_fuel_remaining));
                    break;
                case "gear_ratio":
                    if (!response.lambdaValueText.equals("*") && (response.dataFlags & 1) != 0)
                        widget.update(response.lambdaValueText, getString(R.string.widget_title_gear_ratio), "2.99");
                    break;
                case "cvt_hp":
                    if (!response.cvtHp.equals("*") && (response.dataFlags & 1) != 0)
                        widget.update(response.cvtHp, getString(R.string.widget_title_cvt_hp), "234");
                    break;
                case "cvt_prs_pri":
                    if (!response.cvtPrsPri.equals("*") && (response.dataFlags & 1) != 0)
                        widget.update(response.cvtPrsPri, getString(R.string.widget_title_cvt_prs_pri), "6.99");
                    break;
                case "cvt_prs_sec":
                    if (!response.cvtPrsSec.equals("*") && (response.dataFlags & 1) != 0)
                        widget.update(response.cvtPrsSec, getString(R.string.widget_title_cvt_prs_sec), "6.99");
                    break;
                case "cvt_acc_pedal":
                    if (!response.cvtAccPedal.equals("*"))
                        widget.update(response.cvtAccPedal, getString(R.string.widget_title_cvt_acc_pedal), "8.0");
                    break;
                case "cvt_clutch_lockup":
                    if (!response.cvtClutchLockup.equals("*") && (response.dataFlags & 1) != 0)
                        widget.update(1 == response.cvtClutchLockupValue ? "■" : "\u0020", getString(R.string.widget_title_cvt_clutch_lockup), "000");
                    break;
                case "cvt_isolt1":
                    if (!response.cvtIsolt1.equals("*") && (response.dataFlags & 1) != 0)
                        widget.update(response.cvtIsolt1, getString(R.string.widget_title_cvt_isolt1), "0.99");
                    break;
                case "cvt_isolt2":
                    if (!response.cvtIsolt2.equals("*") && (response.dataFlags & 1) != 0)
                        widget.update(response.cvtIsolt2, getString(R.string.widget_title_cvt_isolt2), "0.99");
                    break;
                case "cvt_isolt3":
                    if (!response.cvtIsolt3.equals("*") && (response.dataFlags & 1) != 0)
                        widget.update(response.cvtIsolt3, getString(R.string.widget_title_cvt_isolt3), "0.99");
                    break;
                case "cvt_stm_step":
                    if (!response.cvtStmStep.equals("*") && (response.dataFlags & 1) != 0)
                        widget.update(response.cvtStmStep, getString(R.string.widget_title_cvt_stm_step), "196");
                    break;
                case "engine_intake_temperature":
                    if (!response.engineIntakeTemperature.equals("*") && (response.dataFlags & 2) != 0)
                        widget.updateTexts(response.engineIntakeTemperature, getString(R.string.widget_title_engine_intake_temperature));
                    break;
                case "elm_voltage":
                    if (!response.elmVoltage.equals("*") && (response.dataFlags & 2) != 0)
                        widget.updateTexts(String.format("%.1f", response.elmVoltageValue), getString(R.string.widget_title_elm_voltage));
                    break;
                case "engine_rpm":
                    if (!response.engineRpmText.equals("*"))
                        widget.update(response.engineRpmText, getString(R.string.widget_title_engine_rpm), "6000");
                    break;
            }
        }
    }

    //
    // Instance holder
    //
    private static WeakReference<Cvtz50Service> instance = null;
    /**
     * Returns null before the first onCreate, or once the destroyed service has been collected.
     */
    public static Cvtz50Service getInstance() {
        if (instance != null)
            return instance.get();
        else
            return null;
    }

    //
    // Service handler
    //
    private final ServiceHandler handler = new ServiceHandler(this);
    private final Messenger messenger = new Messenger(handler);
    /**
     * Values for Message.what handled by ServiceHandler; ACTION_WIDGET_TIMEOUT and
     * ACTION_WIDGETS_STATE are posted from inside this class.
     */
    public static final int ACTION_NOTIFICATION_UPDATE = 1,
            ACTION_WIDGETS_UPDATE = 2,
            ACTION_WIDGETS_SET_VISIBLE = 3,
            ACTION_WIDGETS_RELOAD = 4,
            ACTION_WIDGET_TIMEOUT = 5,
            ACTION_WIDGETS_STATE = 6;
    /**
     * ACTION_WIDGETS_SHOW is the action MyBroadcastReceiver handles; the two REQUEST actions are
     * the ones onStartCommand handles, with EXTRA_FOREGROUND as their boolean extra.
     */
    public static final String ACTION_WIDGETS_SHOW = "com.zaltavan.zaltavan.cvtz50service.PhVjJHGU",
            ACTION_REQUEST_SHOW = "com.zaltavan.zaltavan.cvtz50service.zJga26aG",
            ACTION_REQUEST_HIDE = "com.zaltavan.zaltavan.cvtz50service.9IvHeeh6",
            EXTRA_FOREGROUND = "com.zaltavan.zaltavan.cvtz50service.11ydGhO0";
}

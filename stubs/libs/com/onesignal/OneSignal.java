// Stand-in for OneSignal 3.x (needs Play services and its servers): a user id made once per install, no notifications.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class OneSignal {
    /**
     * Only None exists here; OneSignal 3.x also offers InAppAlert and Notification.
     */
    public enum OSInFocusDisplayOption { None }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    private static String userId;
    private static final List<IdsAvailableHandler> waiting = new ArrayList<>();

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    /** Answers on the main thread once init() has run; there is no push registration id. */
    public static synchronized void idsAvailable(IdsAvailableHandler handler) {
        if (userId == null) {
            waiting.add(handler);
        } else {
            String id = userId;
            new Handler(Looper.getMainLooper()).post(() -> handler.idsAvailable(id, null));
        }
    }

    public static synchronized OSPermissionSubscriptionState getPermissionSubscriptionState() {
        return new OSPermissionSubscriptionState(new OSSubscriptionState(userId));
    }

    public static class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * The option is ignored here; OneSignal uses it for notifications that arrive while the
         * app is in front.
         */
        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        /**
         * Ignored here; OneSignal unsubscribes the device when notifications are turned off.
         */
        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            return this;
        }

        public void init() {
            SharedPreferences preferences = context.getSharedPreferences("onesignal", Context.MODE_PRIVATE);
            String id = preferences.getString("user_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString("user_id", id).apply();
            }
            synchronized (OneSignal.class) {
                userId = id;
                for (IdsAvailableHandler handler : waiting) idsAvailable(handler);
                waiting.clear();
            }
        }
    }

    public static class OSPermissionSubscriptionState {
        private final OSSubscriptionState subscriptionStatus;

        OSPermissionSubscriptionState(OSSubscriptionState subscriptionStatus) {
            this.subscriptionStatus = subscriptionStatus;
        }

        public OSSubscriptionState getSubscriptionStatus() {
            return subscriptionStatus;
        }
    }

    public static class OSSubscriptionState {
        private final String userId;

        OSSubscriptionState(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }
    }
}

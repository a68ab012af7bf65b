/*
 * Provides three identifiers for the app: a device id, a unique id and a session id. The device id
 * is the platform's ANDROID_ID unless it is null or equal to a rejected fixed value; otherwise it
 * is a random UUID persisted in a PreferenceStore under "device_id". It is resolved once per
 * instance and then cached. The unique id is a lazily created time-based UUID, while the session
 * id stays null until renewSessionId is called.
 */
package com.soltefen.mobile.device;

import android.content.Context;
import android.provider.Settings;

import com.fasterxml.uuid.Generators;
import com.soltefen.mobile.utils.PreferenceStore;

public class DeviceIdentifier {

    public static final String DEVICE_ID_KEY = "device_id";
    /**
     * ANDROID_ID value that is never accepted as the device id; when the setting equals it,
     * resolution falls through to the persisted identifier.
     */
    private static final String FALLBACK_ANDROID_ID = "9774d56d682e549c";

    private String uniqueId;
    private String sessionId;
    private String deviceId;

    /**
     * Builds a fresh time-based UUID string, used for both the unique id and the session id.
     */
    private static String generateTimeUuid() {
        return Generators.timeBasedGenerator().generate().toString();
    }

    /**
     * Tries three sources in order and stops at the first that yields a value: the secure setting,
     * the stored "device_id" entry, then a newly generated and stored random UUID.
     */
    private String resolveDeviceId(Context context, PreferenceStore preferenceStore) {
        // If possible, always use Android's device unique id.
        String androidId = getSecureSetting(context, Settings.Secure.ANDROID_ID);
        if (null != androidId && !FALLBACK_ANDROID_ID.equals(androidId)) {
            return androidId;
        }
        // If having issues with Android unique id, try using existing random identifier first
        String persistedDeviceId = preferenceStore.get(DEVICE_ID_KEY);
        if (persistedDeviceId == null) {
            // No persisted identifier yet, so generate and persist a new random one
            return persistRandomDeviceId(preferenceStore);
        }
        return persistedDeviceId;
    }

    private String getSecureSetting(Context context, String settings) {
        return Settings.Secure.getString(context.getContentResolver(), settings);
    }

    /**
     * Also writes the field, so the assignment in loadDeviceId stores the same string again.
     */
    private String persistRandomDeviceId(PreferenceStore preferenceStore) {
        deviceId = Generators.randomBasedGenerator().generate().toString();
        preferenceStore.put(DEVICE_ID_KEY, deviceId);
        return deviceId;
    }

    private void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Returns the cached id without locking when it is already set; otherwise it opens a new
     * PreferenceStore and defers to the synchronized loader.
     */
    public String getDeviceId(Context context) {
        String deviceId = this.deviceId;
        if (deviceId != null) {
            return deviceId;
        }
        PreferenceStore preferenceStore = new PreferenceStore(context);
        return loadDeviceId(context, preferenceStore);
    }

    public synchronized String renewSessionId() {
        setSessionId(generateTimeUuid());
        return this.sessionId;
    }

    /**
     * Resolves only while the field is null, so later changes to ANDROID_ID or to the stored entry
     * are not seen by this instance.
     */
    public synchronized String loadDeviceId(Context context, PreferenceStore preferenceStore) {
        if (null == this.deviceId) {
            this.deviceId = resolveDeviceId(context, preferenceStore);
        }
        return deviceId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    public synchronized String getUniqueId() {
        if (null == uniqueId) {
            setUniqueId(generateTimeUuid());
        }
        return uniqueId;
    }

    /**
     * The session id is regenerated only if one already exists, so getSessionId keeps returning
     * null until renewSessionId has run once.
     */
    public synchronized void resetIds() {
        setUniqueId(generateTimeUuid());
        if (null != sessionId) {
            setSessionId(generateTimeUuid());
        }
    }
}

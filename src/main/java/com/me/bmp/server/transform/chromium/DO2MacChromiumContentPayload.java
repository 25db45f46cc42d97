/*
 * Maps Chromium content-restriction settings stored in ChromeContentRestriction rows onto a Mac
 * Chromium content payload. For each row, createPayload reads fourteen integer columns and builds
 * a fresh payload. It copies across only the values that are present and not -1, so a setting that
 * is unset leaves its setter uncalled. The payload from the last row processed is the one
 * returned, and with no rows the result is null. Exceptions from reading rows or setting values
 * are logged and not rethrown.
 */
package com.me.bmp.server.transform.chromium;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.chromium.MacChromiumContentPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DO2MacChromiumContentPayload
{
    public IOSPayload[] createPayload(final DataObject dataObject)
    {
        MacChromiumContentPayload chromeContentPayload = null;
        try
        {
            Iterator contentConfig=dataObject.getRows("ChromeContentRestriction");
            // Each pass replaces chromeContentPayload, so with several rows only the last row's
            // values reach the returned array and earlier rows are discarded.
            while (contentConfig.hasNext())
            {
                final Row contentConfigRow = (Row) contentConfig.next(); 
                // Values are read as Integer, so a null column value stays null here. The cast
                // throws ClassCastException if the column holds another type, and the catch below
                // logs that exception.
                Integer cookiessettings = (Integer) contentConfigRow.get("DEFAULT_COOKIES_SETTING");
                Integer javascriptsettings = (Integer) contentConfigRow.get("DEFAULT_JAVASCRIPT_SETTING");
                Integer geolocationsettings = (Integer) contentConfigRow.get("DEFAULT_GEOLOCATION_SETTING");
                Integer defaultimagesettings = (Integer) contentConfigRow.get("DEFAULT_IMAGES_SETTING");
                Integer defaultnotificationsettings = (Integer) contentConfigRow.get("DEFAULT_NOTIFICATIONS_SETTING");
                Integer defaultpopupsettings = (Integer) contentConfigRow.get("DEFAULT_POPUPS_SETTING");
                Integer defaultbluetoothguard = (Integer) contentConfigRow.get("DEFAULT_WEB_BLUETOOTH_GUARD_SETTING");
                Integer audiocapture = (Integer) contentConfigRow.get("AUDIO_CAPTURE_ALLOWED");
                Integer videocapture = (Integer) contentConfigRow.get("VIDEO_CAPTURE_ALLOWED");
                Integer autoplayAllowed = (Integer) contentConfigRow.get("AUTOPLAY_ALLOWED");
                Integer defaultSerialGuardSetting = (Integer) contentConfigRow.get("DEFAULT_SERIAL_GUARD_SETTING");
                Integer defaultSensorsSetting = (Integer) contentConfigRow.get("DEFAULT_SENSORS_SETTING");
                Integer defaultInsecureContentSetting = (Integer) contentConfigRow.get("DEFAULT_INSECURE_CONTENT_SETTING");
                Integer defaultWebUSBGuardSetting = (Integer) contentConfigRow.get("DEFAULT_WEB_USB_GUARD_SETTING");
                
                // A new payload is built for each row before any check runs, so a row whose
                // settings are all null or -1 still yields a payload with no settings applied.
                chromeContentPayload = new MacChromiumContentPayload(1, "BSP", "Chromium Content Policy", "Chromium Content");
                // The null check must come first, because the comparison with -1 unboxes the
                // Integer and would throw NullPointerException on a null value. For example, a
                // cookie value of -1 skips setCookiesSettings, while 0 is passed through because
                // only -1 is filtered.
                if(cookiessettings!=null && cookiessettings != -1)
                {
                    chromeContentPayload.setCookiesSettings(cookiessettings);
                }
                if(javascriptsettings!=null && javascriptsettings != -1)
                {
                    chromeContentPayload.setJavaScriptSettings(javascriptsettings);
                }
                if(geolocationsettings!=null && geolocationsettings !=-1)
                {
                	chromeContentPayload.setGeolocationSettings(geolocationsettings);
                }
                if(defaultimagesettings!=null && defaultimagesettings != -1)
                {
                	chromeContentPayload.setImageSettings(defaultimagesettings);
                }
                if(defaultnotificationsettings!=null && defaultnotificationsettings != -1)
                {
                	chromeContentPayload.setNotificationSettings(defaultnotificationsettings);
                }
                if(defaultpopupsettings!=null && defaultpopupsettings != -1)
                {
                    chromeContentPayload.setDefaultPopUpsSettings(defaultpopupsettings);
                }
                if(defaultbluetoothguard!=null && defaultbluetoothguard != -1)
                {
                    chromeContentPayload.setDefaultBluetoothGuard(defaultbluetoothguard);
                }
                if(audiocapture!=null && audiocapture != -1)
                {
                    chromeContentPayload.setAudioCapture(audiocapture);
                }
                if(videocapture!=null && videocapture !=-1)
                {
                    chromeContentPayload.setVideoCapture(videocapture);
                }
                if(autoplayAllowed!=null && autoplayAllowed !=-1)
                {
                    chromeContentPayload.setAutoplayAllowed(autoplayAllowed);
                }
                if(defaultSerialGuardSetting!=null && defaultSerialGuardSetting !=-1)
                {
                    chromeContentPayload.setDefaultSerialGuardSetting(defaultSerialGuardSetting);
                }
                if(defaultSensorsSetting!=null && defaultSensorsSetting !=-1)
                {
                    chromeContentPayload.setDefaultSensorsSetting(defaultSensorsSetting);
                }
                if(defaultInsecureContentSetting!=null && defaultInsecureContentSetting !=-1)
                {
                    chromeContentPayload.setDefaultInsecureContentSetting(defaultInsecureContentSetting);
                }
                if(defaultWebUSBGuardSetting!=null && defaultWebUSBGuardSetting !=-1)
                {
                    chromeContentPayload.setDefaultWebUSBGuardSetting(defaultWebUSBGuardSetting);
                }
    
            }

        }
        catch (final Exception e)
        {
            // Failures are logged under BMPConfigurationLogger and swallowed. The method then
            // returns whatever payload was last assigned, which may be null.
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2MacChromeContentPayload", e);
        }
        // No rows, or an exception before the first payload was created, gives null.
        return chromeContentPayload == null ? null : chromeContentPayload.getPayloadArray();
    }

}

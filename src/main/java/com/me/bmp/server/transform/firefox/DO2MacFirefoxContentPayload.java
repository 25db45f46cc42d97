package com.me.bmp.server.transform.firefox;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.firefox.MacFirefoxContentPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the Firefox content payload from FirefoxContentRestriction rows. Null or -1 columns are
 * left out of the Permissions dictionary.
 */
public class DO2MacFirefoxContentPayload {
    public IOSPayload[] createPayload(DataObject deviceDO) {
        MacFirefoxContentPayload payload = null;
        try{
            Iterator itr = deviceDO.getRows("FirefoxContentRestriction");
            while(itr.hasNext()){
                Row payloadRow = (Row)itr.next() ;

                Integer C_DEFAULT_GEOLOCATION_SETTING = (Integer) payloadRow.get("DEFAULT_GEOLOCATION_SETTING");
                Integer C_DEFAULT_NOTIFICATIONS_SETTING = (Integer) payloadRow.get("DEFAULT_NOTIFICATIONS_SETTING");
                Integer C_AUDIO_CAPTURE_ALLOWED = (Integer) payloadRow.get("AUDIO_CAPTURE_ALLOWED");
                Integer C_VIDEO_CAPTURE_ALLOWED = (Integer) payloadRow.get("VIDEO_CAPTURE_ALLOWED");
                Integer C_AUTOPLAY_ALLOWED = (Integer) payloadRow.get("AUTOPLAY_ALLOWED");

                // A fresh payload is made for every row, so only the last row's settings are
                // returned.
                payload = new MacFirefoxContentPayload(1, "MDM", "Firefox Content Policy", "Firefox Content");
                if(C_DEFAULT_GEOLOCATION_SETTING != null && C_DEFAULT_GEOLOCATION_SETTING != -1){
                    payload.setGeolocationSettings(C_DEFAULT_GEOLOCATION_SETTING);
                }
                if(C_DEFAULT_NOTIFICATIONS_SETTING != null && C_DEFAULT_NOTIFICATIONS_SETTING != -1){
                    payload.setNotificationSettings(C_DEFAULT_NOTIFICATIONS_SETTING);
                }
                if(C_AUDIO_CAPTURE_ALLOWED != null && C_AUDIO_CAPTURE_ALLOWED != -1){
                    payload.setAudioCapture(C_AUDIO_CAPTURE_ALLOWED);
                }
                if(C_VIDEO_CAPTURE_ALLOWED != null && C_VIDEO_CAPTURE_ALLOWED != -1){
                    payload.setVideoCapture(C_VIDEO_CAPTURE_ALLOWED);
                }
                if(C_AUTOPLAY_ALLOWED != null && C_AUTOPLAY_ALLOWED != -1){
                    payload.setAutoplayAllowed(C_AUTOPLAY_ALLOWED);
                }
                // Called once per row after all setters, so the Permissions dictionary is complete.
                payload.setPayloadContent();
            }
        }catch(Exception e){
            Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING,"Exception in publishing DO2MacFirefoxContentPayload",e);
        }
        return payload == null ? null : payload.getPayloadArray();
    }
}

package com.normevia.heart.util;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.KeyEvent;

/**
 * The phone's id for uploads, and what the band's action key (key code 9) does: play or pause
 * the music.
 */
public class KeyActionHelper {

    private static KeyActionHelper instance;

    public static synchronized KeyActionHelper getInstance() {
        if (instance == null) {
            instance = new KeyActionHelper();
        }
        return instance;
    }

    /**
     * The ANDROID_ID of this phone, or "" when there is none.
     */
    public String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public void performKeyAction(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
    }
}

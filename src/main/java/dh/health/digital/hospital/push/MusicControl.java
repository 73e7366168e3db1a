/*
 * Plays one looping sound resource at a time through a single MediaPlayer field; playMusic
 * releases any earlier player before starting the next, and stopMusic leaves the field null, so
 * calling it again does nothing.
 */
package dh.health.digital.hospital.push;

import android.content.Context;
import android.media.MediaPlayer;

public class MusicControl {
    private final Context mContext;

    private static MusicControl sInstance;

    public static MusicControl getInstance(Context context) {
        // The first caller's context is kept for the life of the process, and contexts passed on
        // later calls are ignored.
        if (sInstance == null) {
            sInstance = new MusicControl(context);
        }
        return sInstance;
    }

    public MusicControl(Context context){
        mContext = context;
    }

    private MediaPlayer mMediaPlayer;
    /**
     * Each call stops and releases the earlier player, then creates a new looping one.
     */
    public void playMusic(int musicId){
        stopMusic();
        mMediaPlayer = MediaPlayer.create(mContext, musicId);
        mMediaPlayer.setLooping(true);
        mMediaPlayer.start();
    }

    public void stopMusic(){
        if(mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}

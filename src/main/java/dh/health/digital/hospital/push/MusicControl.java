package dh.health.digital.hospital.push;

import android.content.Context;
import android.media.MediaPlayer;

public class MusicControl {
    private final Context mContext;

    private static MusicControl sInstance;

    /**
     * Creates the shared instance on the first call only; later calls ignore their context
     * argument.
     */
    public static MusicControl getInstance(Context context) {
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
     * Each call creates a new looping player, and only the latest one is kept for stopMusic.
     */
    public void playMusic(int musicId){
        mMediaPlayer = MediaPlayer.create(mContext, musicId);
        mMediaPlayer.setLooping(true);
        mMediaPlayer.start();
    }

    public void stopMusic(){
        if(mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
    }
}

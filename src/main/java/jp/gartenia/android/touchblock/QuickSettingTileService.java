/*
 * Backs a quick settings tile that shows and toggles the app's on/off state. The tile reads
 * "dousatyuu" from the "app" preferences to show as active or inactive. A tap starts
 * NotifiSwitchService, which flips that flag, and the new state shows on the next refresh.
 */
package jp.gartenia.android.touchblock;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

@TargetApi(Build.VERSION_CODES.N)
public class QuickSettingTileService extends TileService {
    public SharedPreferences prefs = null; //設定情報の保存先

    /**
     * getQsTile can return null while the tile is not bound, so the update is skipped then; a
     * missing flag shows as inactive.
     */
    public void refreshTile() {

        try {
            Tile tile;

            tile = getQsTile();
            if (tile != null) {
                prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
                if (prefs.getBoolean("dousatyuu", false)) {
                    tile.setState(Tile.STATE_ACTIVE);
                } else {
                    tile.setState(Tile.STATE_INACTIVE);
                }
                tile.updateTile();
            }
        } catch (Exception e)
        {
            e.getStackTrace();
        }
    }
    @Override
    public void onClick() {
        try {
            startService(new Intent(getApplicationContext(), NotifiSwitchService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
    @Override
    public void onTileAdded() {
        refreshTile();
    }
    @Override
    public void onTileRemoved() {
    }
    @Override
    public void onStartListening() {
        refreshTile();
    }
    @Override
    public void onStopListening() {
        refreshTile();
    }

    /**
     * Does the same refresh as refreshTile when the service is started directly, then stops
     * itself.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Tile tile;
            tile = getQsTile();
            if (tile != null) {
                prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
                if (prefs.getBoolean("dousatyuu", false)) {
                    tile.setState(Tile.STATE_ACTIVE);
                } else {
                    tile.setState(Tile.STATE_INACTIVE);
                }
                tile.updateTile();
            }
        } catch (Exception e)
        {
            e.getStackTrace();
        }
        stopSelf();
        return START_STICKY;
    }
}

/*
 * Pauses the activity's bound music service when home is pressed or long-pressed, and does nothing
 * while no service is connected.
 */
package com.welnora.finddifference2;

import com.welnora.finddifference2.services.HomeWatcher;

class HomePressedListener implements HomeWatcher.OnHomePressedListener {
    final BaseMusicActivity outer;
    final BaseMusicActivity activity;

    HomePressedListener(BaseMusicActivity outer, BaseMusicActivity activity) {
        this.outer = outer;
        this.activity = activity;
    }

    @Override
    public void onHomeLongPressed() {
        if (activity.musicService != null) {
            activity.musicService.pauseMusic();
        }
    }

    @Override
    public void onHomePressed() {
        if (activity.musicService != null) {
            activity.musicService.pauseMusic();
        }
    }
}

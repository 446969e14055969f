/*
 * Captures nine arguments at construction and passes them unchanged, in the same order, to the
 * static GameBoardController.applyLoadedImagesTo when run executes. Every field is final, so the
 * arguments are fixed once the object is built, and each call to run repeats the same call.
 */
package game.ui;

import android.graphics.Bitmap;

import com.welnora.finddifference2.GameBoardController;
import com.welnora.finddifference2.GameActivity;
import com.welnora.finddifference2.viewCustom.DifferenceImageView;

/**
 * Holds the arguments for GameBoardController.applyLoadedImagesTo, so the call can be made later by
 * whatever runs this Runnable.
 */
public final  class DifferenceRunnable implements Runnable {
    
    public final  GameBoardController controller;

    
    public final  boolean flag;

    
    public final  int first;

    
    public final  int second;

    
    public final  DifferenceImageView firstView;

    
    public final  GameActivity host;

    
    public final  Bitmap firstBitmap;

    
    public final  DifferenceImageView secondView;

    
    public final  Bitmap secondBitmap;

    /**
     * Only references are stored, so changes made to the views or bitmaps before run executes are
     * seen by the call.
     */
    public DifferenceRunnable(GameBoardController controller, boolean flag, int first, int second, DifferenceImageView firstView, GameActivity host, Bitmap firstBitmap, DifferenceImageView secondView, Bitmap secondBitmap) {
        this.controller = controller;
        this.flag = flag;
        this.first = first;
        this.second = second;
        this.firstView = firstView;
        this.host = host;
        this.firstBitmap = firstBitmap;
        this.secondView = secondView;
        this.secondBitmap = secondBitmap;
    }

    
    @Override
    public final void run() {
        // The argument order must match the target's parameter list; swapping first and second, or
        // the two views, would still compile but pass the wrong values.
        GameBoardController.applyLoadedImagesTo(
                this.controller, this.flag, this.first,
                this.second, this.firstView, this.host,
                this.firstBitmap, this.secondView, this.secondBitmap
        );
    }
}

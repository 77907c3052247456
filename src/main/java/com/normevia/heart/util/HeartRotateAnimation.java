/*
 * A 600 ms view animation that spins a view one full turn about a vertical axis through the given
 * point, using a 3D Camera. On every frame it calls its listener with the progress and the
 * HeartType passed in.
 */
package com.normevia.heart.util;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view once round its vertical axis through (centerX, centerY), the other way when
 * reverse, and reports each step, with the heart-rate zone it turns to, to its listener.
 */
public class HeartRotateAnimation extends Animation {

    private final float centerX;
    private final float centerY;
    private final boolean reverse;
    private final HeartType heartType;
    private final Camera camera = new Camera();
    private HeartRotateListener listener;

    public HeartRotateAnimation(float centerX, float centerY, boolean reverse, HeartType heartType) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.reverse = reverse;
        this.heartType = heartType;
        setDuration(600);
    }

    public void setRotateListener(HeartRotateListener listener) {
        this.listener = listener;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = (reverse ? -360f : 360f) * interpolatedTime;
        Matrix matrix = t.getMatrix();
        // save and restore keep the camera's rotation from piling up across frames. At time 0.25
        // the view is turned 90 degrees, edge-on.
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Moving the pivot to the origin before the turn and back after it makes the view turn
        // about (centerX, centerY) instead of its top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
        if (listener != null) {
            listener.onRotate(interpolatedTime, heartType);
        }
    }

    public interface HeartRotateListener {
        void onRotate(float interpolatedTime, HeartType type);
    }
}

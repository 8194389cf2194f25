/*
 * A SurfaceView that resizes itself to keep a video's aspect ratio. On a portrait screen it fits
 * the video inside the given control box; on a landscape screen it uses the screen size and
 * ignores the control size. It then fixes the surface buffer at the video's pixel size and makes
 * itself visible. Nothing changes when either video dimension is zero or less.
 */
package com.welsalor.mp3.mp3cutter.view.library_video;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

public class ResizeSurfaceView extends SurfaceView {
    private static final int DEFAULT_PADDING = 0;

    public ResizeSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeSurfaceView(Context context) {
        super(context);
    }

    /**
     * Portrait example: control 1080x600, video 1920x1080, dar 1.778; 1080/1.778 is about 607,
     * which is more than 600, so height becomes 600 and width (int)(600*1.778) = 1066.
     */
    public void resizeToVideo(int controlWidth, int controlHeight, int videoWidth, int videoHeight) {
        if(videoWidth > 0 && videoHeight > 0) {
            // The view's existing params are changed in place, so it must already have layout
            // params, which it gets from being added to a layout.
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            DisplayMetrics displaymetrics = getContext().getResources().getDisplayMetrics();
            int screenWidth = displaymetrics.widthPixels;
            int screenHeight = displaymetrics.heightPixels;
            float dps = 0;
            // dps is 0, so padding is 0 and every "screenHeight - padding" below equals
            // screenHeight.
            int padding = (int)(dps*getContext().getResources().getDisplayMetrics().density);

            // dar is width over height in portrait and height over width in landscape, so the
            // landscape branch divides by dar where the portrait branch multiplies.
            float dar = 1.0F;
            if(screenWidth < screenHeight)
                dar = (float)videoWidth/(float)videoHeight;
            else
                dar = (float)videoHeight/(float)videoWidth;

            if(screenWidth < screenHeight)
            {
                if (videoWidth > videoHeight) {
                    if(controlWidth/dar > controlHeight)
                    {
                        layoutParams.height = controlHeight;
                        layoutParams.width = (int)(controlHeight*dar);
                    }
                    else {
                        layoutParams.height = (int) (controlWidth / dar);
                        layoutParams.width = controlWidth;
                    }
                } else if (videoWidth <= videoHeight) {
                    if(controlHeight * dar > controlWidth)
                    {
                        layoutParams.height = (int)(controlWidth/dar);
                        layoutParams.width = controlWidth;
                    }
                    else{
                        layoutParams.height = controlHeight;
                        layoutParams.width = (int)(controlHeight*dar);
                    }
                }
            }
            else if (screenWidth > screenHeight)
            {
                if (videoWidth > videoHeight) {
                    // Landscape example: screen 1920x1080, video 1280x720, dar 0.5625; 1920*0.5625
                    // = 1080 is not more than 1080, so the view becomes 1920x1080.
                    if(screenWidth * dar > screenHeight - padding)
                    {
                        layoutParams.height = screenHeight - padding;
                        layoutParams.width = (int)(layoutParams.height/dar);
                    }
                    else {
                        layoutParams.height = (int) (screenWidth*dar);
                        layoutParams.width = screenWidth;
                    }
                } else if (videoWidth < videoHeight) {
                    layoutParams.width = (int)((screenHeight - padding)/dar);
                    layoutParams.height = screenHeight - padding;
                }
                else{
                    layoutParams.height = screenHeight - padding;
                    layoutParams.width = layoutParams.height;
                }
            }

            this.setLayoutParams(layoutParams);
            // The buffer keeps the video's own resolution, and the view size set above only
            // decides how it is scaled on screen.
            getHolder().setFixedSize(videoWidth, videoHeight);

            this.setVisibility(View.VISIBLE);
        }
    }
}

/*
 * Stand-in for the maker's OpenGL renderer: shows the latest frame.
 */
package com.logan.render.opengl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class JfGLSurfaceView extends ImageView {

    public JfGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

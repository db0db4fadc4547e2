/*
 * A UnityPlayer that also acts as a GLSurfaceView renderer and can lift the window's first
 * SurfaceView above the rest of the window. moveSurface walks the activity's decor view
 * depth-first with findSurfaceViewInViewGroup and calls setZOrderOnTop on whatever it finds; the
 * two renderer callbacks only log and pass through to UnityPlayer.
 */
package com.ralrenex.historyhero;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyUnityPlayer extends UnityPlayer implements GLSurfaceView.Renderer 
{
    private static final String TAG = "MyUnityPlayer";
    /**
     * Kept so moveSurface can reach the window's decor view.
     */
    Activity mActivity;
    public MyUnityPlayer(Activity activity)
    {
        super(activity);
        mActivity = activity;
    }
    
    /**
     * Depth-first search that stops at the first SurfaceView; a ViewGroup that holds none is passed
     * over for its later siblings.
     */
    public SurfaceView findSurfaceViewInViewGroup(ViewGroup viewGroup)
    {
    	SurfaceView sv = null;
    	for (int i = 0; i < viewGroup.getChildCount(); i++)
    	{
    		View v = viewGroup.getChildAt(i);
    		if (v instanceof SurfaceView)
    		{
    			sv = (SurfaceView)v;
    			break;
    		}else if (v instanceof ViewGroup)
    		{
    			sv = findSurfaceViewInViewGroup((ViewGroup)v);
    			if (sv != null)
    				break;
    		}
    	}
    	return sv;
    }
    
    public void moveSurface()
    {
    	// Find the SurfaceView in the window and put it on top.
    	
    	View decor = mActivity.getWindow().getDecorView();
    	// If the decor view holds no SurfaceView, nothing changes.
    	if (decor instanceof ViewGroup)
    	{
    		ViewGroup viewGroup = (ViewGroup)decor;
    		SurfaceView sv = findSurfaceViewInViewGroup(viewGroup);    		
    		if (sv != null)
    		{
    			Log.d(TAG, sv.toString());
    			// Places the surface on top of its window, so it draws over ordinary views; only
    			// the first SurfaceView found is changed.
    			sv.setZOrderOnTop(true);
    			Log.d(TAG, "**** setZOrder");
    		}
    	}
    }    
    
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d(TAG, "**** onSurfaceCreated");
        super.onSurfaceCreated(gl, config);
    }    
    
    @Override
    public void  	onDrawFrame(GL10 gl)
    {
        super.onDrawFrame(gl);
        
    }
}

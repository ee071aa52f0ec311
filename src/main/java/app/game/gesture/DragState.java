package app.game.gesture;

import android.graphics.PointF;

import angel.tantrix.activities.HexGRIDActivity;

import app.hex.Cell;

/**
 * Mutable holder for the state of one touch gesture. The getters return the stored objects
 * themselves and the setters keep the caller's reference, so changes made on either side are
 * shared.
 */
public class DragState
{
	// --- offset to keep absolute value of polygon ---	
	public PointF origin = new PointF(0, 0);
	// --- absolute center target of drag matrix ---
	public PointF target = new PointF(0, 0);
	// --- anchor within a tile ---
	public PointF anchor = new PointF(0, 0);
	// --- unprojected world-space drag matrix component ---
	public PointF offset = new PointF(0, 0);
	// --- last touch point ---
	public PointF touchPoint = null;
	public float angle = 0;				// angle in degrees
	public float zoom = 1;				// world scale
	public Gesture mode = Gesture.NONE;	// current gesture
	public Cell tile = null;				// a tile being animated
	public HexGRIDActivity activity = null;  // owning activity
	public boolean dragging = false;		// a tile is being dragged

	public DragState()
	{
	}
	
	public HexGRIDActivity getActivity()
	{
		return activity;
	}
	
	public float getAngle()
	{
		return angle;
	}
	
	public float getZoom()
	{
		return zoom;
	}
	
	public Gesture getMode()
	{
		return mode;
	}
	
	public PointF getOrigin()
	{
		return origin;
	}
	
	public PointF getTarget()
	{
		return target;
	}
	
	public PointF getAnchor()
	{
		return anchor;
	}
	
	public PointF getOffset()
	{
		return offset;
	}
	
	public PointF getTouchPoint()
	{
		return touchPoint;
	}

	/**
	 * Releases the held tile and drops all references, so afterwards the point getters and
	 * getActivity return null. angle, zoom, mode and dragging keep their values.
	 */
	public void release()
	{
		origin = null;
		target = null;
		anchor = null;
		offset = null;
		touchPoint = null;
		
		if (tile != null)
		{
			tile.release();
			tile = null;
		}
		
		activity = null;
	}
	
	public void setActivity(HexGRIDActivity act)
	{
		activity = act;
	}
	
	public void setAngle(float value)
	{
		angle = value;
	}
	
	public void setZoom(float value)
	{
		zoom = value;
	}
	
	public void setMode(Gesture state)
	{
		mode = state;
	}
	
	public void setOrigin(PointF point)
	{
		origin = point;
	}
	
	public void setTarget(PointF point)
	{
		target = point;
	}
	
	public void setAnchor(PointF point)
	{
		anchor = point;
	}
	
	public void setOffset(PointF point)
	{
		offset = point;
	}
		
	public void setTouchPoint(PointF point)
	{
		touchPoint = point;
	}	
}

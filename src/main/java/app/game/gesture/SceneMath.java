package app.game.gesture;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.util.Log;

import java.util.Vector;

/**
 * Static helpers for the scene's 2D geometry and unprojection.
 */
public final class SceneMath
{
  /**
   * Uses the same pixel-to-NDC mapping that gluUnProject applies before the inverse matrix.
   * Example: viewport x 0, width 800 and screenX 400 give 0. w is always 1.
   */
  public static void screenToNormalized(float screenX, float screenY, float winZ, int viewPort[], float normalized[])
  {
    // gl API-wrapper: function: gluUnProject()
    // ... NDC = normalized device coordinates

    // --- screen (x,y,w) -> NDC (x,y,z,w) ---

    normalized[0] =  (screenX - viewPort[0]) / viewPort[2] * 2.0f - 1.0f;    // -1.0f to 1.0f
    normalized[1] =  (screenY - viewPort[1]) / viewPort[3] * 2.0f - 1.0f;    // -1.0f to 1.0f
    normalized[2] =  winZ * 2.0f - 1.0f;                                     // -1.0f to 1.0f
    normalized[3] =  1;
  }    

  /**
   * results must hold 5 floats: the angle, the width, the height, then the center x and y of the
   * bounding box rotated back into the unrotated frame. The return value is floor(10000 /
   * winScale), where winScale is the smaller extent-to-size ratio. Example: extent 400 by 600 and
   * box 200 by 100 give ratios 2 and 6, so the result is 5000. The vector must not be empty.
   */
  public static float enclosingScaleAt(float testAngle, Vector<PointF> anchorPointVector, SceneCamera scene, float results[])
  {
    // ... testAngle in degrees, get dimensions for anchor-points
      
    // --- rotate vector at an angle ---
    Vector<PointF> pointVector = rotatePoints(anchorPointVector, testAngle);

    // --- get bounding box at the test angle ---
    PointF m[] = boundingBox(pointVector);        
    
    results[0] = testAngle;
    
    // --- get width and height ---
    results[1] = m[1].x - m[0].x;
    results[2] = m[1].y - m[0].y;
    
    // --- get center ---
    results[3] = (m[0].x + m[1].x) / 2;
    results[4] = (m[0].y + m[1].y) / 2;
    
    rotateVector(results, -testAngle);
    
    float winScaleX = ((scene.worldMax.x - scene.worldMin.x)) / results[1];
    float winScaleY = ((scene.worldMin.y - scene.worldMax.y)) / results[2];

    float winScale = winScaleX;
    if (winScaleY < winScaleX)
    	winScale = winScaleY;
   
    float zoom = 10000.0f / winScale;
    return (float)Math.floor(zoom);
  }

  /**
   * Returns the shorter way around the circle, 0..180, for inputs in -180..360. Example: 170 and
   * -170 give 20.
   */
  public static float angleDifference(float a1, float a2)
  {
    // --- convert angles from -180 .. 180 to 0 .. 360 ---
    if (a1 < 0)
      a1 = 360 + a1;
    
    if (a2 < 0)
      a2 = 360 + a2;
    
    float angle2, angle1;    
    angle2 = abs(a1 - a2);
    angle1 = 360 - angle2;
    if (angle2 < angle1)
      return angle2;
    else
      return angle1;
  }

  /**
   * Tests 12 angles 30 degrees apart, skipping leading angles that give a negative zoom. The
   * smallest zoom wins; on equal zoom, the angle nearest scene.rotation wins. Returns the winner's
   * 5-element results.
   */
  public static float[] findBestAngle(Vector<PointF> oneDimensions, SceneCamera scene)
  {
    final int numAngles = 12;
    final float testAngles[] =
	  { 0, 30, 60, 90, 120, 150, 180, 210, 240, 270, 300, 330 };
              
    float anchorAngle[] = new float[5];  // current camera angle selection
    float testAngle[] = new float[5];    // individual testAngle test variable
    float bestWindowZoom;                // best smallest window scale factor 
    float bestFitAngle;                  // best smallest angle for best fit below 360 degrees
    int angleIx = 0;
      
    Log.v("ENCLOSING", "SCENE.ANGLE = " + scene.rotation);
      
    // ... if zoom factor is a negative value keep trying next angle
    bestWindowZoom = enclosingScaleAt(0, oneDimensions, scene, anchorAngle);
    while (bestWindowZoom < 0)
    {
      ++angleIx;
      bestWindowZoom = enclosingScaleAt(testAngles[angleIx], oneDimensions, scene, anchorAngle);              
    }
    
    bestFitAngle = angleDifference(anchorAngle[0], scene.rotation);
      
    // --- pick best fit angle, smallest angular difference with least window box space ---
    for (int i = angleIx + 1; i < numAngles; ++i)
    {
      float curAngle = testAngles[i];                        
      float curFrame = enclosingScaleAt(curAngle, oneDimensions, scene, testAngle);
                        
      // && binds tighter than ||, so the second test only decides when curFrame equals
      // bestWindowZoom.
      if (curFrame < bestWindowZoom
        || curFrame <= bestWindowZoom && angleDifference(testAngle[0], scene.rotation) < bestFitAngle)  
      {                    
        // --- we have a new best fit angle ---
        bestFitAngle = angleDifference(testAngle[0], scene.rotation);

        // Copied element by element because testAngle is reused as scratch for every candidate.
        anchorAngle[0] = testAngle[0];
        anchorAngle[1] = testAngle[1];
        anchorAngle[2] = testAngle[2];
        anchorAngle[3] = testAngle[3];
        anchorAngle[4] = testAngle[4];
        
        bestWindowZoom = curFrame;
      }
    }
    
    // --- anchor angle can be zero, 30, 60, 90, ... and cannot be below zero ---

    return anchorAngle;
  }
      
  /**
   * Gives the same results as enclosingScaleAt at the current rotation, without searching; the
   * zoom value is not returned.
   */
  public static float[] computeAngleScale(Vector<PointF> oneDimensions, SceneCamera scene)
  {
    float anchorAngle[] = new float[5];
      
    Log.v("ENCLOSING", "SCENE.ANGLE = " + scene.rotation);
      
    enclosingScaleAt(scene.rotation, oneDimensions, scene, anchorAngle);        
      
    return anchorAngle;
  }      

  /**
   * Rotates only m1[3] and m1[4], counter-clockwise for a positive angle in degrees; the other
   * entries are untouched.
   */
  public static void rotateVector(float m1[], float angle)
  {
    // --- rotate the point stored at m1[3], m1[4] on a plane ---
    float x,y;
    double rad;
    float cosTheta, sinTheta;
    final float PI = Float.valueOf("3.14159265").floatValue();        
    
    rad = angle * PI / 180.0f;
    sinTheta = (float)Math.sin(rad);
    cosTheta = (float)Math.cos(rad);
    
    PointF pointVector = new PointF(m1[3], m1[4]);
    
    x = pointVector.x;
    y = pointVector.y ;
    
    m1[3] = x * cosTheta - y * sinTheta;        // rotate
    m1[4] = x * sinTheta + y * cosTheta;
  }

  /**
   * Returns a new vector; the input points are not modified.
   */
  public static Vector<PointF> rotatePoints(Vector<PointF> pointVector, float angle)
  {
    // --- rotate with x-forward, y-upward ---
    final float PI = Float.valueOf("3.14159265").floatValue();        
    Vector<PointF> rotatedPoints = new Vector<PointF>();          
      
    float x,y;
    double rad = angle * PI / 180.0f;
    float sinTheta = (float)Math.sin(rad);
    float cosTheta = (float)Math.cos(rad);
    
    for (int i=0; i < pointVector.size(); i++)
    {
      PointF point = pointVector.get(i);  
      x = point.x;
      y = point.y;
      rotatedPoints.add(new PointF(x * cosTheta - y * sinTheta, x * sinTheta + y * cosTheta));
    }
      
    return rotatedPoints;
  }

  public static float dot(PointF m1, PointF m2)
  {
    // dot product: C = a.b
    float a00, a01;

    a00 = m1.x;
    a01 = m1.y;
    
    float b00, b10;

    b00 = m2.x;
    b10 = m2.y;
    
    return a00 * b00 + a01 * b10;
  }

  /**
   * Element 0 is the minimum corner and element 1 the maximum. The vector must hold at least one
   * point.
   */
  public static PointF[] boundingBox(Vector<PointF> p)
  {
    PointF rectangle[] =
    {
        new PointF(p.get(0).x, p.get(0).y), new PointF(p.get(0).x, p.get(0).y)
    };
    
    for (int i=1; i < p.size(); i++)
    {
        PointF point = p.get(i);  
        if (point.x < rectangle[0].x)
            rectangle[0].x = point.x;          
        if (point.y < rectangle[0].y)
            rectangle[0].y = point.y;          
        if (point.x > rectangle[1].x)
            rectangle[1].x = point.x;          
        if (point.y > rectangle[1].y)
            rectangle[1].y = point.y;
    }
        
    return rectangle;        
  }    

  /**
   * Unlike gluUnProject, this leaves the result homogeneous, so callers divide by pointObj[3].
   * Returns 0 with pointObj untouched when the combined matrix is singular.
   */
  public static int unprojectPoint(float screenX, float screenY, float winZ, float modelMatrix[], float projMatrix[], int viewPort[], float pointObj[])
  {
    // gl API-wrapper: function: gluUnProject()

    // --- calculate the combined matrix B = A * X ---
    // --- A = projMatrix,  B = combinedBias, X = modelMatrix ---
    float composite[] = new float[16];
    Matrix.multiplyMM(composite, 0, projMatrix, 0, modelMatrix, 0);            

    // --- invert the combined matrix ---
    float inverse[] = new float[16];    
	  boolean ok = Matrix.invertM(inverse, 0, composite, 0);
	  if (!ok)
      return 0;

    // --- normalize the screen coordinates ---
    float normalized[] = new float[4];
    screenToNormalized(screenX, screenY, winZ, viewPort, normalized);
      
    // --- projection ---
    Matrix.multiplyMV(pointObj, 0, inverse, 0, normalized, 0);
      
    return 1;
  }
    
  /**
   * f needs at least index + 4 elements.
   */
  public static void logFloats(String label, float f[], int index)
  {
	  Log.v("UTILITY", label + "[" + f[index + 0] + ",  " + f[index + 1] + ",  " + f[index + 2] + ",  " + f[index + 3] + "]");      
  }

  public static void logInts(String label, int f[], int index)
  {
	  Log.v("UTILITY", label + "[" + f[index + 0] + ",  " + f[index + 1] + ",  " + f[index + 2] + ",  " + f[index + 3] + "]");
  }        

  public static float abs(float val)
  {
    return val < 0 ? -val : val;
  }
}

/*
 * Keeps an OpenGL camera and the scene's pan, rotation, scale and z-translation, and converts
 * between touch pixels and world coordinates. setViewport, setProjection and setLookAt fill the
 * viewport, projection and modelView arrays from GL, and fitToView reads all three, so they must
 * run first. fitToView then derives the unprojection depth, the inverse combined matrix and the
 * visible world extent, and it sets rotation and scale from the layout. panBetween needs that
 * inverse and savedModelView, which is filled by readModelView followed by copyModelView.
 * saveState and the two restore methods snapshot and roll back the scene transform.
 */
package app.game.gesture;

import android.graphics.PointF;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.util.Log;

import angel.tantrix.activities.TQUIZApplication;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class SceneCamera
{
  /**
   * Stays 5 until fitToView replaces it with the window z of the world origin, so unprojected
   * touches land on the plane through the origin.
   */
  public float depth = 5;			    // window z, set from gluProject()
  public float eyeX = 0;
  public float eyeY = 0;
  public float eyeZ = 200;
  public float centerX = 0;
  public float centerY = 0;
  public float centerZ = 0;
  public float upX = 0;
  public float upY = 1;
  public float upZ = 0;
  public float aspect = 1.0f;
  public float fieldOfView = 45;	 // frustum
  public float farPlane = 300;
  public float nearPlane = 1;
  public float modelView[] = new float[16];
  public int viewport[] = new int[4];
  public float projection[] = new float[16];
  public float glModelView[] = new float[16];
  public float savedModelView[] = new float[16];
  public float inverseModelView[] = new float[16];
  /**
   * rotation, panOffset, translationZ and scale together form the scene transform that isVisible
   * applies on top of modelView; the saved fields hold a snapshot of it.
   */
  public float rotation;    				// angle away from 12'o clock in degrees
  public PointF panOffset;
  public float translationZ;
  public float savedRotation;
  public float savedScale;
  public PointF savedPanOffset;
  public float savedTranslationZ;
  public PointF worldMin;                    // basis for applying scene-scale-factor
  public PointF worldMax;
  public PointF cornerBottomLeft;
  public PointF cornerTopRight;
  public PointF cornerBottomRight;
  public PointF cornerTopLeft;
  /**
   * World-space bound that every unprojected viewport corner coordinate must stay within for
   * isVisible to pass.
   */
  public float visibleLimit = 800;
  public float zoomLimit = 3;
  public float scale;
  public boolean dirty = false;
  public SceneCamera()
  {
  	rotation = 0;
	  scale = 1.0f;
      panOffset = new PointF(0, 0);
      worldMin = new PointF(0, 0);
      worldMax = new PointF(0, 0);
      cornerBottomLeft = new PointF(0, 0);
      cornerTopRight = new PointF(0, 0);
      cornerBottomRight = new PointF(0, 0);
      cornerTopLeft = new PointF(0, 0);
      savedPanOffset = new PointF(0, 0);
      translationZ = 0;
  }

  /**
   * Pan components are copied by value into the existing savedPanOffset, so later edits to
   * panOffset leave the snapshot unchanged.
   */
  public void saveState()
  {
     // --- remember the real rotation and scale in the scene ---
     savedRotation = rotation;
     savedScale = scale;
     savedPanOffset.x = panOffset.x;
     savedPanOffset.y = panOffset.y;
     savedTranslationZ = translationZ;
  }

  /**
   * Snapshots the matrix last read by readModelView; panBetween unprojects the old touch point
   * through this copy.
   */
  public void copyModelView()
  {
    for (int i=0; i<16; i++)
      savedModelView[i] = glModelView[i];         
  }

  /**
   * Works on a copy so modelView stays the bare eye matrix. It applies pan, rotation and scale,
   * unprojects the four viewport corners, and returns false as soon as any corner coordinate
   * leaves ±visibleLimit.
   */
  public boolean isVisible()
  {
    // --- apply current screen-pan and scale components for a candidate transform ---
    float modView[] = new float[16];
    for (int i=0; i<16; i++)
      modView[i] = modelView[i];
      
    Matrix.translateM(modView, 0, panOffset.x, panOffset.y, translationZ);
    Matrix.rotateM(modView, 0, rotation, 0, 0, 1);

    // --- calculate future dimension of the scene ---
    Matrix.scaleM(modView, 0, scale, scale, scale);
    
    // Corners are given in touch pixels with y growing downward; unproject flips y into GL's
    // bottom-up convention.
    cornerBottomLeft = unproject(new PointF(0.0f, 0.0f), modView);
    if (cornerBottomLeft.x < -visibleLimit || cornerBottomLeft.x > visibleLimit ||
		cornerBottomLeft.y < -visibleLimit || cornerBottomLeft.y > visibleLimit)
      return false;

    cornerTopRight = unproject(new PointF((float)viewport[2] - 1, (float)viewport[3] - 1), modView);
    if (cornerTopRight.x < -visibleLimit || cornerTopRight.x > visibleLimit ||
		cornerTopRight.y < -visibleLimit || cornerTopRight.y > visibleLimit)
      return false;

    cornerBottomRight = unproject(new PointF((float)viewport[2] - 1, 0.0f), modView);        
    if (cornerBottomRight.x < -visibleLimit || cornerBottomRight.x > visibleLimit ||
		cornerBottomRight.y < -visibleLimit || cornerBottomRight.y > visibleLimit)
      return false;
    
    cornerTopLeft = unproject(new PointF(0.0f, (float)viewport[3] - 1), modView);
    if (cornerTopLeft.x < -visibleLimit || cornerTopLeft.x > visibleLimit ||
		cornerTopLeft.y < -visibleLimit || cornerTopLeft.y > visibleLimit)
      return false;
    
    return true;
  }

  public void release()
  {
    modelView = null;
    viewport = null;
    projection = null;
    glModelView = null;
    savedModelView = null;
    inverseModelView = null;
    panOffset = null;
    savedPanOffset = null;
  
  	worldMin = null;
  	worldMax = null;
  	cornerBottomLeft = null;
  	cornerTopRight = null;
  	cornerBottomRight = null;
  	cornerTopLeft = null;  
 } 

  /**
   * Rotation is left as it is here; restoreFullState also rolls it back.
   */
  public void restoreState()
  {
    // --- return previously set scale and pan offsets back to the scene ---
    scale = savedScale;
    panOffset.x = savedPanOffset.x;
    panOffset.y = savedPanOffset.y;
    translationZ = savedTranslationZ;
  }

  public void restoreFullState()
  {
    // --- return previously set rotation, scale, zoom and pan ---
    rotation = savedRotation;
    scale = savedScale;
    panOffset.x = savedPanOffset.x;
    panOffset.y = savedPanOffset.y;
    translationZ = savedTranslationZ;
  }

  public void readModelView(GL10 gl)
  {
    GL11 gl11 = (GL11)gl;
    gl11.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, glModelView, 0);
  }

  // align with first two screen input points to use scene-scale and rotation to match an end-scene
  public int alignRotation(PointF screenPt0, PointF screenPt1, PointF worldPt0, PointF worldPt1, float worldScale, float originalAngle)
  {
    // Both pairs go through the bare modelView. If any unprojection fails, the method returns 0
    // before scale or rotation is touched.
    PointF screenMain = unproject(screenPt0, modelView);
    PointF screenSecondary = unproject(screenPt1, modelView);
    
    PointF worldMain = unproject(worldPt0, modelView);
    PointF worldSecondary = unproject(worldPt1, modelView);
   
    if (screenMain == null || screenSecondary == null || worldMain == null || worldSecondary == null)
    	return 0;
    
    PointF screenDiff = new PointF(screenSecondary.x - screenMain.x, screenSecondary.y - screenMain.y);
    PointF worldDiff = new PointF(worldSecondary.x - worldMain.x, worldSecondary.y - worldMain.y);
    float screenLength = screenDiff.length();
    float worldLength = worldDiff.length();    
    
    // For example, screen points 100 world units apart, world points 50 apart and worldScale 2
    // give 50 * 2 / 100 = 1.
    scale = (worldLength * worldScale) / screenLength;  
    
    // --- angle between two vectors ---
    float cosAngle = SceneMath.dot(screenDiff, worldDiff) / (screenLength * worldLength);
    // Float rounding can push the cosine slightly outside [-1, 1], where acos would return NaN.
    if (cosAngle > 1.0)
      cosAngle = 1.0f;
    else if (cosAngle < -1.0)
      cosAngle = -1.0f;
    
    float angleDegrees = ((float)Math.acos(cosAngle) * 180.0f) / (float)Math.PI;
    // This is the z part of the 2D cross product. A negative value means the world vector lies
    // clockwise from the screen vector, so the angle is negated.
    float direction = screenDiff.x * worldDiff.y - screenDiff.y * worldDiff.x;

    if (direction < 0)
      angleDegrees = -angleDegrees;        
    
    // One wrap each way is enough because acos yields at most 180. For example, originalAngle 170
    // plus 30 gives 200, which wraps to -160.
    rotation = originalAngle + angleDegrees;    

    // --- straighten up rotation ---
    if (rotation < -180.0f)
      rotation += 360.0f;
    
    if (rotation > 180.0f)
      rotation -= 360.0f;
      
    return 1;
  }

  // calculate the screen-pan-component with the screen-pix-points projected -> unprojected onto the world-model coord. system  
  public int panBetween(PointF screenOld, PointF screenNew)
  {
  	
     // The old point is unprojected through savedModelView and then rotated and scaled. The new
     // point goes through inverseModelView from fitToView. Their x, y difference after the
     // homogeneous divide replaces panOffset rather than adding to it. Returns 0 on any failure.
     float point[] = new float[4];  
     
     // Touch y is flipped to GL rows; with a viewport height of 800, touch y 100 becomes 699.
     if (SceneMath.unprojectPoint(screenOld.x, ((float)viewport[3] - 1) - screenOld.y, depth, savedModelView, projection, viewport, point) != 1)
     	 return 0;

     // --- apply current angle and zoom scale factors ---
     float modView[] = new float[16];
     Matrix.setIdentityM(modView, 0);
     Matrix.rotateM(modView, 0, rotation, 0, 0, 1);
     
     Matrix.scaleM(modView, 0, scale, scale, scale);

     float firstWorldPoint[] = new float[4];
     Matrix.multiplyMV(firstWorldPoint, 0, modView, 0, point, 0);               

     // w is the divisor below, so a zero w aborts before panOffset changes.
     if (firstWorldPoint[3] == 0)
         return 0;
     
     // --- the new screen point goes through the inverse combined matrix ---
     float normalized[] = new float[4];
     SceneMath.screenToNormalized(screenNew.x, ((float)viewport[3] - 1) - screenNew.y, depth, viewport, normalized);                                                           
     float secondWorldPoint[] = new float[4];
     Matrix.multiplyMV(secondWorldPoint, 0, inverseModelView, 0, normalized, 0);

     if (secondWorldPoint[3] == 0)
         return 0;                                 
     
     // --- set the pan offsets ---
 	 float dx = (secondWorldPoint[0] / secondWorldPoint[3]) - (firstWorldPoint[0] / firstWorldPoint[3]);
     float dy = (secondWorldPoint[1] / secondWorldPoint[3]) - (firstWorldPoint[1] / firstWorldPoint[3]);
     setPanOffset(dx, dy);
    
     return 1;
  }

  /**
   * aspect must already be set by setViewport; the resulting matrix is read back into projection
   * for the CPU-side unprojections.
   */
  public void setProjection(GL10 gl)
  {
    gl.glMatrixMode(GL10.GL_PROJECTION);    
    gl.glLoadIdentity();    
    GLU.gluPerspective(gl, fieldOfView, aspect, nearPlane, farPlane);
    GL11 gl11 = (GL11)gl;
    gl11.glGetFloatv(GL11.GL_PROJECTION_MATRIX, projection, 0);
  }

  public void setPanOffset(float offsetX, float offsetY)
  {
    // --- set pan components ---                
    panOffset.x = offsetX;
    panOffset.y = offsetY;
  }

  /**
   * modelView receives only the eye transform; pan, rotation and scale are applied later on copies
   * of it.
   */
  public void setLookAt(GL10 gl)
  {
    gl.glMatrixMode(GL10.GL_MODELVIEW);
    
    // --- reset to identity matrix ---
    gl.glLoadIdentity();
    
    // --- world-scene eye-view matrix. ---    
    GLU.gluLookAt(gl, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
    GL11 gl11 = (GL11)gl;
    gl11.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, modelView, 0);
  }

  /**
   * aspect is width/height, corrected by the density ratio only when that ratio lies within about
   * 5% of 1. For example, 1080x1920 gives 0.5625, and densities 400 and 420 give 1.05, so aspect
   * becomes about 0.5906.
   */
  public void setViewport(GL10 gl, int x, int y, int width, int height, float densityX, float densityY)
  {
    gl.glViewport(x, y, width, height);
		gl.glGetIntegerv(GL11.GL_VIEWPORT, viewport, 0);

    float aspectYx = densityY / densityX;  
    SceneMath.logInts("VIEW-PORT", viewport, 0);

    // --- aspect ratio x:y ---
		aspect = (float)viewport[2] / (float)viewport[3];

    // --- display metrics are x:y, adjust ---
    // ... calculate ratio with only 5% error
    final float aspectYxLow = 0.952381f;            
    final float aspectYxHi = 1.05f;                        
    if (aspectYxLow <= aspectYx && aspectYx <= aspectYxHi)
      aspect *= aspectYx;
    else
    	Log.v("SCENE", "INVALID DISPLAY METRICS REPORTED (xpdi = " + densityX);
  }
  
  /**
   * Returns the gluProject code if projection fails, 0 if the combined matrix cannot be inverted,
   * and 1 on success.
   */
  public int fitToView(GL10 gl, SceneLayout scene, boolean newLayout)
  {
    float win[] = new float[4]; 

    // --- determine the depth (winz) of the model after applying model matrix and current projection setup ---
	  int code = GLU.gluProject(0, 0, 0, modelView, 0, projection, 0, viewport, 0, win, 0);
	  if (code != 1)
	    return code;
    depth = win[2];
    SceneMath.logFloats("DETERMINING WIN_Z", win, 0);

    float comboModView[] = new float[16];        

    // --- determine a world (bias) matrix by multiplying model-view with projection ---
    Matrix.multiplyMM(comboModView, 0, projection, 0, modelView, 0); 
	  // Inverse of projection times modelView; panBetween maps normalized device coordinates back
	  // to world space with it.
	  boolean ok = Matrix.invertM(inverseModelView, 0, comboModView, 0);
	  if (!ok)
      return 0; 

    // --- get world extent from gluUnProject() call ---
	  worldMin = unproject(new PointF(0, 0), modelView);
	  // Because of the y flip in unproject, worldMin comes from the screen's top-left and worldMax
	  // from its bottom-right. That is why the height below is worldMin.y minus worldMax.y.
	  worldMax = unproject(new PointF(viewport[2] - 1, viewport[3] - 1), modelView);
	  
    // --- clear the quiz-changed flag ---
    TQUIZApplication.setQuizChanged(false);
    
    // --- lay out the board and take its angle ---
	  rotation = scene.layoutBoard(newLayout); 
    
    panOffset.x = 0;                        // start with zero screen-pan x-axis
    panOffset.y = 0;                        //                               y-axis

    // --- finally, set the scene scale factor ---
    float widthScale = (worldMax.x - worldMin.x) / scene.quizOffsetX;
    // For example, a world 400 wide and 300 high with quiz offsets of 200 each gives 2 and 1.5.
    // The smaller, 1.5, times 0.9 yields scale 1.35.
    float heightScale = (worldMin.y - worldMax.y) / scene.quizOffsetY;
    float scaleSafety;

    scaleSafety = scale;
    scale = widthScale;

    if (heightScale < widthScale)
    	scale = heightScale;
    
    // ... use 90% scale factor as a margin around the tiles
    scale *= 0.90f;

    Log.v("ENCLOSING", "SCALE-FACTOR=" + scale);

    // Outside a new layout the previous scale is kept, so only rotation, pan, depth and the
    // matrices are refreshed.
    if (!newLayout) scale = scaleSafety;    
    return 1;
  }

  /**
   * Returns null if gluUnProject fails. The result lies on the plane at the current depth.
   */
  public PointF unproject(PointF screenPos, float modView[])
  {
    float world[] = new float[4];              // homogenous coords
   	
    int res = GLU.gluUnProject(screenPos.x, ((float)viewport[3] - 1) - screenPos.y, depth, modView, 0, projection, 0, viewport, 0, world, 0);
	  if (res != 1)
      return null;    

    // --- convert from homogenous to absolute w = 1 coords ---
    return new PointF(world[0] / world[3], world[1] / world[3]);
  }
}

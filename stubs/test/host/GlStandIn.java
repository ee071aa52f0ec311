/*
 * Stand-in for the GPU's OpenGL ES 1.x context, which Robolectric does not have. It keeps the
 * modelview and projection matrix stacks and the viewport, answers glGetFloatv and glGetIntegerv
 * for them and glGenTextures with fresh ids, and draws nothing.
 */
package host;

import android.opengl.Matrix;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class GlStandIn {

    private final Deque<float[]> modelView = new ArrayDeque<>();
    private final Deque<float[]> projection = new ArrayDeque<>();
    private Deque<float[]> current = modelView;
    private final int[] viewport = new int[4];
    private int nextTextureId = 1;

    private GlStandIn() {
        for (Deque<float[]> stack : new Deque[] {modelView, projection}) {
            float[] m = new float[16];
            Matrix.setIdentityM(m, 0);
            stack.push(m);
        }
    }

    /** A new GL10 / GL11 context. */
    public static GL11 create() {
        final GlStandIn gl = new GlStandIn();
        return (GL11) Proxy.newProxyInstance(GlStandIn.class.getClassLoader(),
                new Class<?>[] {GL11.class},
                (proxy, method, args) -> "equals".equals(method.getName()) ? (Object) (proxy == args[0])
                        : gl.call(method.getName(), args, method.getReturnType()));
    }

    private void multiply(float[] m, int offset) {
        float[] top = current.peek();
        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, top, 0, m, offset);
        System.arraycopy(result, 0, top, 0, 16);
    }

    private static float f(Object o) {
        return ((Number) o).floatValue();
    }

    private Object call(String name, Object[] a, Class<?> returnType) {
        switch (name) {
            case "glMatrixMode":
                int mode = (Integer) a[0];
                // Every mode but GL_PROJECTION selects the modelview stack, so GL_TEXTURE gets no
                // stack of its own, unlike OpenGL ES.
                current = mode == GL10.GL_PROJECTION ? projection : modelView;
                return null;
            case "glLoadIdentity":
                Matrix.setIdentityM(current.peek(), 0);
                return null;
            case "glMultMatrixf":
                multiply((float[]) a[0], (Integer) a[1]);
                return null;
            case "glTranslatef":
                Matrix.translateM(current.peek(), 0, f(a[0]), f(a[1]), f(a[2]));
                return null;
            case "glRotatef":
                Matrix.rotateM(current.peek(), 0, f(a[0]), f(a[1]), f(a[2]), f(a[3]));
                return null;
            case "glScalef":
                Matrix.scaleM(current.peek(), 0, f(a[0]), f(a[1]), f(a[2]));
                return null;
            case "glFrustumf": {
                float[] m = new float[16];
                Matrix.frustumM(m, 0, f(a[0]), f(a[1]), f(a[2]), f(a[3]), f(a[4]), f(a[5]));
                multiply(m, 0);
                return null;
            }
            case "glPushMatrix":
                current.push(current.peek().clone());
                return null;
            case "glPopMatrix":
                // Popping the last matrix is ignored without an error, where OpenGL ES records
                // GL_STACK_UNDERFLOW; glGetError here always gives 0.
                if (current.size() > 1) {
                    current.pop();
                }
                return null;
            case "glViewport":
                for (int i = 0; i < 4; i++) {
                    viewport[i] = (Integer) a[i];
                }
                return null;
            case "glGetFloatv":
                // A FloatBuffer argument is left unfilled, unlike OpenGL ES.
                if (a[1] instanceof float[]) {
                    int pname = (Integer) a[0];
                    float[] src = pname == GL11.GL_MODELVIEW_MATRIX ? modelView.peek()
                            : pname == GL11.GL_PROJECTION_MATRIX ? projection.peek() : null;
                    if (src != null) {
                        System.arraycopy(src, 0, (float[]) a[1], (Integer) a[2], 16);
                    }
                }
                return null;
            case "glGetIntegerv":
                if (a[1] instanceof int[] && (Integer) a[0] == GL11.GL_VIEWPORT) {
                    System.arraycopy(viewport, 0, (int[]) a[1], (Integer) a[2], 4);
                }
                return null;
            case "glGenTextures":
                if (a[1] instanceof int[]) {
                    int[] ids = (int[]) a[1];
                    for (int i = 0; i < (Integer) a[0]; i++) {
                        ids[(Integer) a[2] + i] = nextTextureId++;
                    }
                }
                return null;
            case "toString":
                return "GlStandIn";
            case "hashCode":
                return System.identityHashCode(this);
            default:
                // glOrthof, glLoadMatrixf and every other call not listed change nothing and give
                // false, 0 or null, where OpenGL ES would act or answer.
                if (returnType == boolean.class) {
                    return false;
                }
                if (returnType == int.class) {
                    return 0;
                }
                if (returnType == float.class) {
                    return 0f;
                }
                return null;
        }
    }
}

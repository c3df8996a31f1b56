/*
 * Stand-in for the GPU behind GL10 (used by GLStandIn): a GL10 that draws nothing, answers
 * glGenTextures with fresh names and records the calls, so a run can tell what a frame drew: each
 * call with its arguments and the texture bound when it was made, and the size of the image
 * uploaded to each texture.
 */
package org.lanravex.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.khronos.opengles.GL10;

public class GLRecorder implements InvocationHandler {

	/** One GL call, and the texture bound when it was made. */
	public static final class Call {
		public final String name;
		public final Object[] args;
		public final int texture;

		Call(String name, Object[] args, int texture) {
			this.name = name;
			this.args = args == null ? new Object[0] : args;
			this.texture = texture;
		}

		public float arg(int i) {
			return ((Number) args[i]).floatValue();
		}
	}

	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, this);
	private final Map<Integer, int[]> images = new ConcurrentHashMap<Integer, int[]>();
	private List<Call> calls = new ArrayList<Call>();
	private volatile List<Call> lastFrame = Collections.emptyList();
	private volatile int frames;
	private int nextTexture;
	private int boundTexture;

	public GL10 gl() {
		return gl;
	}

	/** The calls of the last frame drawn. */
	public List<Call> lastFrame() {
		return lastFrame;
	}

	/** How many frames have been drawn. */
	public int frames() {
		return frames;
	}

	/** Width and height of the image uploaded to a texture, or null. */
	public int[] image(int texture) {
		return images.get(texture);
	}

	void beginFrame() {
		calls = new ArrayList<Call>();
	}

	void endFrame() {
		lastFrame = Collections.unmodifiableList(calls);
		calls = new ArrayList<Call>();
		frames++;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		if (method.getDeclaringClass() == Object.class) {
			return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? hashCode() : "GLRecorder";
		}
		if (name.equals("glGenTextures")) {
			int[] textures = (int[]) args[1];
			for (int i = 0; i < (Integer) args[0]; i++) {
				textures[(Integer) args[2] + i] = ++nextTexture;
			}
		} else if (name.equals("glBindTexture")) {
			boundTexture = (Integer) args[1];
		} else if (name.equals("glTexImage2D")) {
			images.put(boundTexture, new int[] { (Integer) args[3], (Integer) args[4] });
		} else if (name.equals("glDeleteTextures")) {
			int[] textures = (int[]) args[1];
			for (int i = 0; i < (Integer) args[0]; i++) {
				images.remove(textures[(Integer) args[2] + i]);
			}
		}
		calls.add(new Call(name, args, boundTexture));
		Class<?> type = method.getReturnType();
		return type == int.class ? Integer.valueOf(0) : type == boolean.class ? Boolean.FALSE : type == String.class ? "" : null;
	}
}

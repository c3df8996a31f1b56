/*
 * Stand-in for GLSurfaceView's GL thread and the GPU (Robolectric has neither EGL nor a GPU). This
 * Robolectric shadow of GLSurfaceView, named in robolectric.properties, runs a thread of its own
 * that does what GLSurfaceView's thread does: once the view is attached to its window it calls the
 * renderer's onSurfaceCreated and onSurfaceChanged, then runs the queued events and draws frames,
 * on each requestRender and, in RENDERMODE_CONTINUOUSLY, every FRAME_MS. The GL it hands over is a
 * GLRecorder's, which records what each frame drew.
 */
package org.lanravex.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.opengl.GLSurfaceView;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(GLSurfaceView.class)
public class GLStandIn extends ShadowGLSurfaceView {
	private static final long FRAME_MS = 40;
	private static final List<GLStandIn> running = new CopyOnWriteArrayList<GLStandIn>();

	@RealObject
	private GLSurfaceView view;
	private final GLRecorder recorder = new GLRecorder();
	private final Queue<Runnable> events = new ArrayDeque<Runnable>();
	private GLSurfaceView.Renderer renderer;
	private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
	private boolean renderRequested;
	private Thread glThread;

	public GLRecorder getRecorder() {
		return recorder;
	}

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
		if (view.isAttachedToWindow()) {
			startGlThread();
		}
	}

	@Implementation
	protected void onAttachedToWindow() {
		if (renderer != null) {
			startGlThread();
		}
	}

	@Implementation
	protected void onDetachedFromWindow() {
		stopGlThread();
		reflector(GLSurfaceViewDirect.class, view).onDetachedFromWindow();
	}

	/** Ends the GL threads still running, as the end of a run ends the app. */
	public static void stopAll() {
		for (GLStandIn standIn : running) {
			standIn.stopGlThread();
		}
	}

	private void stopGlThread() {
		Thread thread;
		synchronized (this) {
			thread = glThread;
			glThread = null;
			notifyAll();
		}
		if (thread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		running.remove(this);
	}

	@Implementation
	protected synchronized void queueEvent(Runnable r) {
		events.add(r);
		notifyAll();
	}

	@Implementation
	protected synchronized void requestRender() {
		renderRequested = true;
		notifyAll();
	}

	@Implementation
	protected synchronized void setRenderMode(int renderMode) {
		this.renderMode = renderMode;
		notifyAll();
	}

	@Implementation
	protected synchronized int getRenderMode() {
		return renderMode;
	}

	private synchronized void startGlThread() {
		if (glThread != null) {
			return;
		}
		glThread = new Thread("GLThread stand-in") {
			public void run() {
				guardedRun(this);
			}
		};
		renderRequested = true;
		running.add(this);
		glThread.start();
	}

	private void guardedRun(Thread self) {
		renderer.onSurfaceCreated(recorder.gl(), null);
		renderer.onSurfaceChanged(recorder.gl(), Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1));
		while (true) {
			Runnable event;
			boolean draw;
			synchronized (this) {
				if (glThread == self && events.isEmpty() && !renderRequested) {
					try {
						wait(renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY ? FRAME_MS : 0);
					} catch (InterruptedException e) {
						return;
					}
				}
				if (glThread != self) {
					return;
				}
				event = events.poll();
				draw = event == null && (renderRequested || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY);
				if (draw) {
					renderRequested = false;
				}
			}
			if (event != null) {
				event.run();
			} else if (draw) {
				recorder.beginFrame();
				renderer.onDrawFrame(recorder.gl());
				recorder.endFrame();
			}
		}
	}

	@ForType(GLSurfaceView.class)
	interface GLSurfaceViewDirect {
		@Direct
		void onDetachedFromWindow();
	}
}

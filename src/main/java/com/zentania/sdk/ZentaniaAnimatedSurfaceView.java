/*
 * Draws overlay elements onto a transparent SurfaceView from a separate render thread, aiming at
 * one frame per 16 ms. Surface size drives that thread: a width above COLLAPSED_SIZE starts it if
 * none is running, and a smaller width or a destroyed surface stops it. The thread reports
 * visibility through the callback, true once it starts and false just before it stops. That
 * visibility flag gates drawFrameNow. Each frame prepares every element, skips drawing when
 * nothing changed, and otherwise clears the canvas and redraws all elements under the m_elements
 * lock.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.os.Process;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.text.DecimalFormat;

import org.jetbrains.annotations.NotNull;

/**
 * Surface view version of the zentania overlay.
 */
class ZentaniaAnimatedSurfaceView extends OverlayWindow implements SurfaceHolder.Callback
{
    // fields
    //---------------------------------------------------------------------------
    private SurfaceHolder       surfaceHolder;
    /**
     * At most one thread is kept, because startRenderThread stops the old one before creating a
     * new one.
     */
    private RenderThread        renderThread;
    /**
     * Monitor the render loop holds while it waits for a redraw signal and draws a frame.
     * requestRedraw hands it to callers.
     */
    final   Object              frameLock;
    /**
     * Written only by dispatchVisibility under visibilityLock, and read by drawFrameNow.
     */
    private boolean             visible;
    private final Object        visibilityLock;
    private SurfaceView         surfaceView;
    /**
     * Set by requestRedraw, and cleared after the loop's wait or by drawFrameNow. It is volatile
     * because caller threads write it and the render thread reads it.
     */
    private volatile boolean    redrawPending;
    /**
     * Static, so it is shared by every instance. It counts draws between lockCanvas and
     * unlockCanvasAndPost, and any value other than 1 at unlock time is logged.
     */
    private static int          activeDraws = 0;
    

    // constructor and initialization
    //---------------------------------------------------------------------------
    
    ZentaniaAnimatedSurfaceView(Context context, WindowManager windowManager, VisibilityCallback visibilityCallback)
    {
        super(context, windowManager, visibilityCallback);

        // create the surface view
        surfaceView = new SurfaceView(context)
        {
            @Override
            protected void onAttachedToWindow()
            {
                // With no parent, the base onAttachedToWindow is not called at all; the attach is
                // only logged.
                if (getParent() != null)
                {
                    // attached to a parent, proceed normally
                    super.onAttachedToWindow();
                }
                else
                {
                    // no parent - only log it
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    {
                        logMessage("<456>" + isAttachedToWindow());
                    }
                    else    
                    {
                        logMessage("<457>");
                    }
                }
            }            

            @Override
            public void invalidate()
            {
                super.invalidate();
                // Every invalidate overload also marks the elements for redraw, so any invalidate
                // request, from the framework or from callers, redraws the overlay.
                invalidateElements();
            }

            @Override
            public void invalidate(@NotNull Rect rect)
            {
                super.invalidate(rect);
                invalidateElements();
            }

            @Override
            public void invalidate(int l, int t, int r, int b)
            {
                super.invalidate(l, t, r, b);
                invalidateElements();
            }            

            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh)
            {
                super.onSizeChanged(w, h, oldw, oldh);
                // Routes size changes into surfaceChanged with a null holder, so a resize alone
                // can start or stop the render thread.
                ZentaniaAnimatedSurfaceView.this.surfaceChanged(null, 0, w, h);
            }
        };
        // The element array built just below copies m_elements as it stands at this point. Every
        // frame iterates that copy.
        attachView(surfaceView);
        
        // transform the elements into an array
        m_elementArray = m_elements.toArray(new OverlayElement[m_elements.size()]);
        frameLock = new Object();
        
        visibilityLock = new Object();
        
        // get the holder
        surfaceHolder = surfaceView.getHolder();
        if (surfaceHolder != null)
        {
            // and listen to callbacks
            surfaceHolder.addCallback(this);
            // A transparent format lets whatever lies beneath show through wherever the elements
            // leave the canvas clear.
            surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        }
        
        // The view draws nothing through onDraw; every pixel reaches the surface from the render
        // thread via the holder.
        surfaceView.setWillNotDraw(true);

        logMessage("<419>");
    }


    // implementation
    //---------------------------------------------------------------------------    

    private void startRenderThread()
    {
        // Stopping first ensures two threads never lock canvases on the same holder.
        stopRenderThread();
        renderThread = new RenderThread(surfaceHolder, m_context);
        renderThread.start();
        
    }


    private void dispatchVisibility(final boolean isVisible)
    {
        // The flag is set even when there is no callback. Off the main thread, the callback is
        // posted to m_messageHandler, so it runs after this method has returned and released the
        // lock.
        synchronized (visibilityLock)
        {
            visible = isVisible;
            if (m_visibilityCallback == null)
            {
                return;
            }
            if (Utils2.isMainThread())
            {
                // call on this thread
                m_visibilityCallback.onStateChanged(isVisible);
            }
            else
            {
                // dispatch on main thread
                m_messageHandler.post(new Runnable()
                {
                    public void run()
                    {
                        m_visibilityCallback.onStateChanged(isVisible);
                    }
                });
            }
        }
    }


    void stopRenderThread()
    {
        if (renderThread != null)
        {
            // Visibility turns false before the thread stops, so drawFrameNow stops drawing at
            // once.
            dispatchVisibility(false);
            
            // stop the render thread and wait until it finished
            renderThread.setRunning(false);
            // running was cleared before the interrupt, so the loop still ends when one of its
            // catch blocks swallows the interrupt and its status. The join is retried until it
            // succeeds, so this returns only after the thread has ended. It must therefore not run
            // on the render thread itself, which would wait for its own end forever.
            boolean joining = true;
            while (joining)
            {
                try
                {
                    renderThread.interrupt();
                    renderThread.join();
                    joining = false;
                }
                catch (InterruptedException e)
                {
                }
            }
            renderThread = null;
            
            logMessage("<458>");
        }
    }

    
    // surface callbacks
    //---------------------------------------------------------------------------
    

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        logMessage("<459>");
    }

    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        logMessage("<460>" + width + "<38>" + height + "<2>");
        // A width of COLLAPSED_SIZE or less counts as collapsed with nothing to show. Wider sizes
        // reach dispatchSize on every change, but the thread is started only when it is missing.
        if (width > COLLAPSED_SIZE)
        {
            dispatchSize(width, height);
            if (renderThread == null)
            {
                // render thread is missing and we have content
                startRenderThread();
            }
        }
        else
        {
            // we have no content, stop rendering
            stopRenderThread();
        }
    }

    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        logMessage("<461>");
        // The thread must be stopped here, since it keeps locking canvases on this holder while it
        // runs.
        stopRenderThread();
    }
    

    
    // overlays
    //---------------------------------------------------------------------------
    
    void scheduleCollapse()
    {
        // Asks the parent to recompute transparent regions for the surface, then marks the
        // elements for redraw.
        if (surfaceView.getParent() != null)
        {
            surfaceView.getParent().requestTransparentRegion(surfaceView);
        }
        
        invalidateElements();
        
        
    }
    
    
    // implementation
    //---------------------------------------------------------------------------
    
    
    Object requestRedraw(boolean waitForSignal)
    {
        // Only records the request. On its next pass the render loop notifies the returned lock
        // and then waits on it for up to FRAME_INTERVAL_MS, so notifying that lock ends the wait
        // early.
        redrawPending = waitForSignal;
        return frameLock;
    }

    
    /**
     * Draws on the calling thread instead of the loop and returns true only when a frame was
     * drawn. Clearing redrawPending keeps the loop from waiting for a signal this frame has
     * already covered.
     */
    boolean drawFrameNow() 
    {
        // draw a frame right away, only if the render thread runs and the view is visible
        if (renderThread != null)
        {
            if (visible)
            {
                renderThread.drawFrame();
                redrawPending = false;
                return true;
            }
        }
        return false;
    }
    

    
    // destroy
    //---------------------------------------------------------------------------
    
    @Override
    void destroy()
    {
        // Stops the thread first, so no frame is drawn while the base class tears down.
        stopRenderThread();
        super.destroy();
    }
    

    // log
    //---------------------------------------------------------------------------
    
    @Override
    void logMessage(String message)
    {
        Utils2.logTagged("<472>", message);
    }

    static void logError(String message)
    {
        Utils2.logWithPrefix("<472>", message);
    }


    // animation thread
    //---------------------------------------------------------------------------
    
    
    class RenderThread extends Thread 
    {
        private SurfaceHolder holder;
        private volatile boolean running = true;
        /**
         * Time of the last frame, set at the start of drawFrame. sleepToFrame measures the next
         * interval from it.
         */
        volatile long lastTick;
        /**
         * Requests one more draw after a frame that had updates; drawFrame explains the sequence.
         */
        private boolean drawPending = false;

        long frameDelta;
        int sleepMillis;

        // fps constants
        private static final int TARGET_FPS = 60;
        /**
         * Integer division makes this 16 ms, so the loop aims at about 62 frames per second rather
         * than 60.
         */
        private static final int FRAME_INTERVAL_MS = 1000/TARGET_FPS;
        private static final int MILLIS_PER_SECOND = 1000;
        private static final int FPS_SAMPLE_COUNT = 10;

        private DecimalFormat fpsFormat = new DecimalFormat("0.##");
        private long lastFpsTime = 0;
        private long windowStart = 0;
        private double[] fpsSamples;
        private long totalFrames = 0;
        private long framesInWindow = 0;
        private int frameCount = 0;
        private long frameTicks = 0;
        private long sampleCount = 0;
        private double averageFps = 0;


        RenderThread(SurfaceHolder holder, Context context) 
        {
            logMessage("<462>");
            
            this.holder = holder;
            // Also sets the outer view's m_context, which drawFrame passes to ErrorReporter on a
            // failed post.
            ZentaniaAnimatedSurfaceView.this.m_context = context;
            // Starts the frame clock now, so the first sleepToFrame waits about one full interval.
            lastTick = System.currentTimeMillis();
        }

        void setRunning(boolean run) 
        {
            running = run;
        }

        /**
         * lastTick is set before the skip check, so a frame with nothing to draw still restarts
         * the frame clock.
         */
        void drawFrame()
        {
            // mark the time of this frame
            lastTick = System.currentTimeMillis(); 
            
            // first prepare all the elements
            boolean hasPendingUpdates = false;
            synchronized (m_elements)
            {
                // Uses |= rather than ||, so prepareFrame runs on every element even after one of
                // them has reported an update.
                for (OverlayElement element : m_elementArray)
                {
                    // prepare each element for drawing
                    hasPendingUpdates |= element.prepareFrame(true);
                }
            }
            // Suppose frame N has updates: it draws and sets drawPending. Frame N+1 has none but
            // still draws once because of drawPending, then clears it. Frame N+2 then returns here
            // without drawing.
            if (!hasPendingUpdates && !drawPending)
            {
                // we don't have anything to draw...
                return;
            }

            Canvas c = null;
            try 
            {
                // lock in
                c = holder.lockCanvas();
                // lockCanvas can return null. In that case nothing is drawn, and the finally block
                // takes its else branch.
                if (c != null) 
                {
                    // increase counter
                    ++activeDraws;

                    // clear canvas
                    c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                    // draw all
                    synchronized (m_elements)
                    {
                        for (OverlayElement element : m_elementArray)
                        {
                            element.drawTo(c);
                        }
                    }
                    drawPending = hasPendingUpdates;
                }
            } 
            finally 
            {
                // activeDraws is static, so a draw in any instance is counted. A value other than
                // 1 is logged as an error before the canvas is unlocked.
                if (c != null)
                {          
                    // report an unbalanced draw counter
                    if (activeDraws > 1)
                    {
                        logError("<463>");
                    }
                    else if (activeDraws < 1)
                    {
                        logError("<464>");
                    }
                    
                    // unlock in finally block ALWAYS
                    try
                    {
                        // The decrement sits in a finally block, so the counter is restored
                        // whether posting succeeds or throws.
                        holder.unlockCanvasAndPost(c);
                    }
                    catch (IllegalArgumentException e)
                    {
                        // A failed post is reported through ErrorReporter, and then the whole
                        // process is killed.
                        logError("<465>");
                        
                        // report the error
                        ErrorReporter.report(m_context, e);

                        // kill the process
                        Process.killProcess(Process.myPid());
                        
                        logError("<466>" + activeDraws + "<467>");
                    }
                    finally
                    {
                        // decrease counter
                        --activeDraws;
                    }
                }
                else
                {
                    // Only a running thread logs and resets the elements; during shutdown a null
                    // canvas is skipped silently.
                    if (running)
                    {
                        logError("<468>");
                        
                        // no canvas was drawn, reset the pending state of the elements
                        resetLayers();
                    }
                }
            }
        }
        

        /**
         * Clears every element's pending flag, and drawPending, under the m_elements lock. The
         * next pass then draws only if prepareFrame reports an update again.
         */
        private void resetLayers()
        {
            synchronized (m_elements)
            {
                for (OverlayElement element : m_elementArray)
                {
                    element.setPending(false);
                    drawPending = false;
                }
            }
        }


        @Override
        public void run() 
        {
            initFpsSamples();
            // Visibility is reported only from inside the running thread, so drawFrameNow cannot
            // draw before the loop has started.
            dispatchVisibility(true);
            while (running && !isInterrupted()) 
            {
                sleepToFrame();
                
                // The wait and the draw both happen while holding frameLock. A thread
                // synchronizing on the lock is therefore blocked for the whole frame and can only
                // notify while the loop is waiting.
                synchronized (frameLock)
                {
                    // wait for signal if it was requested and not received
                    if (redrawPending)
                    {
                        // notifyAll first releases threads already waiting on frameLock. wait then
                        // gives up the lock for at most 16 ms. redrawPending is cleared whether a
                        // signal or the timeout ends the wait, but stays set if the wait is
                        // interrupted.
                        try
                        {
                            // wake up anyone still waiting for the initial update
                            frameLock.notifyAll();
    
                            // try to wait a bit for a redraw signal
                            frameLock.wait(FRAME_INTERVAL_MS);
                            
                            redrawPending = false;
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }

                    sleepToFrame();

                    // draw the frame
                    drawFrame();
                }
            }
            logMessage("<469>");
        }

        
        private void sleepToFrame()
        {
            // With a 16 ms interval, 5 ms since the last frame gives an 11 ms sleep, while 20 ms
            // gives -4 and no sleep at all.
            frameDelta = System.currentTimeMillis() - lastTick;
            sleepMillis = (int)(FRAME_INTERVAL_MS - frameDelta);
            if (sleepMillis > 0)
            {
                try
                {
                    // An interrupted sleep just returns early, and the loop ends through the
                    // running flag instead.
                    sleep(sleepMillis);
                }
                catch (InterruptedException e)
                {
                    // ignored
                }
            }
        }


        private void updateFps() 
        {
            frameCount++;
            frameTicks++;
            windowStart += System.currentTimeMillis() - windowStart;
            if (windowStart >= lastFpsTime + MILLIS_PER_SECOND) 
            {
                long elapsed = 1;

                double periodFps = frameCount / elapsed;
                // sampleCount % 10 turns fpsSamples into a ring of the last 10 window rates. Until
                // 10 samples exist, the sum is divided by their count: samples 60, 58 and 62 give
                // 180 / 3 = 60. From the tenth sample on, the oldest slot is overwritten and the
                // sum is divided by 10.
                fpsSamples[((int)sampleCount) % FPS_SAMPLE_COUNT] = periodFps;
                double sum = 0;
                for (int i = 0; i < FPS_SAMPLE_COUNT; i++) 
                {
                    sum += fpsSamples[i];
                }
                sampleCount++;
                if (sampleCount < FPS_SAMPLE_COUNT)
                {
                    averageFps = sum / sampleCount;
                }
                else
                {
                    averageFps = sum / FPS_SAMPLE_COUNT;
                }

                totalFrames += framesInWindow;

                framesInWindow = 0;
                windowStart = 0;

                frameCount = 0;
                windowStart = System.currentTimeMillis();
                lastFpsTime = windowStart;

                logMessage("<471>" + fpsFormat.format(periodFps));
            }
        }


        private void initFpsSamples() {
            // The zeroed slots add nothing to the sum, so dividing by sampleCount gives the right
            // average until all 10 slots hold real samples.
            fpsSamples = new double[FPS_SAMPLE_COUNT];
            for (int i = 0; i < FPS_SAMPLE_COUNT; i++) {
                fpsSamples[i] = 0;
            }
        }
    }
}

/*
 * Runs a self-rescheduling MIDlet frame loop: every call to run does one frame and then queues
 * itself again through Display.callSerially, until the app is paused or destroyed. The first call
 * sets up the frame-time samples and DeviceInput. Each active frame measures the time since the
 * last one and keeps an eight-sample running average, with each sample capped at 500. It advances
 * the trial timer, passes the average to updateLogic, then ticks and flushes DeviceInput.
 * pauseApp, startApp and destroyApp only set flags that run reads. repaintPending, guarded by this
 * object's monitor, keeps startApp from queueing a second run while one is already live.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Shared game and MIDlet lifecycle loop.
public abstract class GameMidlet extends MIDlet implements Runnable
{
   /**
    * Time of the previous frame. It is reset on resume, so the first delta after a pause leaves
    * out the paused span.
    */
   private long       lastFrameTime;
   private int        sampleIndex;
   /**
    * Ring buffer of the last eight raw frame deltas. frameTimeSum holds the sum of the same
    * samples, each capped at 500.
    */
   private int[]      frameTimes;
   private int        frameTimeSum;
   private boolean    started;
   private boolean    initialized;
   protected boolean  destroyed;
   private boolean    forceDestroy;
   private boolean    paused;
   private boolean    resumeRequested;
   /**
    * True while a run is queued or the loop is active. It is read and written under this object's
    * lock by startApp and by run's finally block.
    */
   private boolean    repaintPending;

   /**
    * Set by the constructor. openUrl and the trial timer reach the running MIDlet through it.
    */
   static GameMidlet instance;
   /**
    * When true, the trial timer skips one frame. It is cleared again at the end of each active
    * frame.
    */
   static boolean suppressTimer;

   // While true, the per-frame logic update is skipped.
   private boolean logicPaused;

   protected GameMidlet()
   {
      instance = this;
      DeviceInput.attach(this);
   }

   public void run()
   {
      try
      {
         // One-time setup. resetTimer needs frameTimes to be allocated first, which is why the
         // array is created before it is called.
         if(!initialized)
         {
            frameTimes = new int[8];
            resetTimer();
            DeviceInput.startup();
            setScreen(2);
            initialized = true;
         }

         // Resume path set up by startApp. It restores screen 1 and ticks input before normal
         // frames carry on.
         if(resumeRequested)
         {
            setScreen(1);
            DeviceInput.tick(1);
            paused = false;
            resumeRequested = false;
            DeviceInput.flushDisplay();
         }

         if(!paused && !destroyed)
         {
            long currentTimeMillis;
            int delta = (int) ( (currentTimeMillis = System.currentTimeMillis()) - lastFrameTime);
            lastFrameTime = currentTimeMillis;
            // Removing the old capped sample and adding the new capped one keeps the sum equal to
            // the capped samples. For example, with all eight samples at 40 the sum is 320; a 900
            // ms stall adds only 500, so the average becomes (320 - 40 + 500) / 8 = 97.
            frameTimeSum -= Math.min(frameTimes[sampleIndex], 500);
            frameTimeSum += Math.min(delta, 500);
            frameTimes[sampleIndex] = delta;
            // The buffer length is 8, so masking with 7 wraps the index: 7 + 1 = 8, and 8 & 7 = 0.
            sampleIndex = sampleIndex + 1 & 7;
            int avgFrame = frameTimeSum >> 3;
            if(!suppressTimer)
            {
               TrialController trial = DeviceInput.getTrial();
               // This is the raw, uncapped delta just stored, so the trial timer counts real
               // elapsed time, while logic receives the smoothed average.
               int frame = getLastFrameDelta();
               TrialController trialRef = trial;
               // The trial only counts while keepGoing is set and its delay is nonzero. When
               // elapsed passes the delay, the trial stops, its state becomes 1 and screen 5 is
               // shown.
               if(trial.keepGoing
                  && trialRef.delayMillis != 0)
               {
                  trialRef.elapsed += frame;
                  if(trialRef.elapsed > trialRef.delayMillis)
                  {
                     trialRef.state = 1;
                     trialRef.keepGoing = false;
                     instance.setScreen(5);
                  }
               }
            }
            suppressTimer = false;
            if(!logicPaused)
            updateLogic(avgFrame);
            DeviceInput.tick(2);
            DeviceInput.flushDisplay();
         }

         Thread.yield();
      } catch(Exception e) {
         // exceptions are swallowed so the loop keeps running
      } finally
      {
         // Runs even after a swallowed exception, so the loop keeps rescheduling. Once the loop
         // stops, repaintPending is cleared so that startApp can schedule it again.
         if(!destroyed && !paused)
         {
            Display.getDisplay(this).callSerially(this);
         } else
         {
            synchronized(this)
            {
               repaintPending = false;
            }
         }
      }

      // destroyApp(false) leaves forceDestroy false, so the shutdown sequence and notifyDestroyed
      // happen here on the loop's next pass.
      if(destroyed && !forceDestroy)
      {
         DeviceInput.stopAll();
         DeviceInput.shutdown();
         setScreen(3);
         notifyDestroyed();
      }
   }

   protected void destroyApp(boolean unconditional)
   {
      DeviceInput.stopAll();
      DeviceInput.shutdown();
      // When the destroy is unconditional, run skips its own shutdown and notifyDestroyed, and
      // screen 3 is set right away below.
      forceDestroy = unconditional;
      destroyed = true;
      if(unconditional)
      {
         setScreen(3);
      }
   }

   protected void pauseApp()
   {
      // The guard makes repeated pause calls stop input and change the screen only once.
      if(!paused)
      {
         DeviceInput.suspend();
         DeviceInput.stopAll();
         setScreen(0);
         DeviceInput.tick(0);
         paused = true;
      }
   }

   protected void startApp()
   {
      if(started && paused)
      {
         // Restarting the clock here keeps the paused time out of the first frame delta after
         // resume.
         lastFrameTime = System.currentTimeMillis();
         resumeRequested = true;
         synchronized(this)
         {
            // Queues a run only if the loop is not already pending, so two parallel loops cannot
            // start.
            if(paused && !repaintPending)
            {
               repaintPending = true;
               Display.getDisplay(this).callSerially(this);
            }
         }
      } else
      if(!started)
      {
         // First start. Input is started and the loop is queued once; initialization itself
         // happens on the first run.
         DeviceInput.start(true);
         synchronized(this)
         {
            if(!repaintPending)
            {
               repaintPending = true;
               Display.getDisplay(this).callSerially(this);
            }
         }
         started = true;
      }
   }

   public abstract void render(Graphics graphics);

   public abstract void updateLogic(int i);

   public abstract void onPointer(int i, int j);

   public abstract void onGestureEvent(int i, int j, int k);

   public abstract void setScreen(int i);

   public abstract String[][] getTextTable();

   public abstract String getText(int i);

   public MenuList createView()
   {
      return new MenuList();
   }

   protected void resetTimer()
   {
      // Seeds all eight samples with 40 and the sum with 320 (8 × 40), so the average starts at 40
      // before any real frames are measured.
      lastFrameTime = System.currentTimeMillis();
      sampleIndex = 0;
      for(int i = 0; i < 8; i++)
         frameTimes[i] = 40;

      frameTimeSum = 320;
   }

   public final int getLastFrameDelta()
   {
      int last;
      // sampleIndex points at the next slot to write, so the latest delta is one slot back,
      // wrapping from 0 to 7.
      if((last = sampleIndex - 1) < 0)
         last = 7;
      return frameTimes[last];
   }

   public static boolean openUrl(String url)
   {
      boolean succeeded = true;
      try
      {
         // Under MIDP, platformRequest returns true when the MIDlet must exit before the request
         // is handled. In that case destroyApp(false) lets the loop shut down. The method returns
         // false only when an exception is thrown.
         if(instance.platformRequest(url))
            instance.destroyApp(false);
      } catch(Exception e)
      {
         succeeded = false;
      }
      return succeeded;
   }

   // Pause or resume the per-frame logic update.
   public final void setLogicPaused(boolean shouldPause)
   {
      logicPaused = shouldPause;
      // Pausing also suspends and stops DeviceInput. Unpausing only clears the flag and leaves
      // input for other code to restart.
      if(shouldPause)
      {
         DeviceInput.suspend();
         DeviceInput.stopAll();
      }
   }

}

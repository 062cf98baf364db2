/*
 * Runs a repeating step loop on its own thread, calling a StepListener each round and a
 * LoopCallback on begin, stop, pause, resume and finish. The control methods change a shared
 * volatile state that run() checks at the top of each round and after each step. Each round times
 * the listener's work, decides whether to release the token by a round count or by comparing step
 * time with the interval, then sleeps out the rest of the interval. A paused thread dozes until
 * resume, requestPause or finish interrupts it.
 */
package d.a.a.d.b.scheduler;

public class PausableLoop implements Runnable{

    /**
     * Holds the latest round's duration, overwritten twice per round; it is not a running total.
     */
    long elapsedMillis=0;
    private long intervalMillis=-1;
    /**
     * retryLimit picks the release rule: 0 uses the interval with maxMisses, -1 applies no rule,
     * and any other value counts rounds.
     */
    private byte maxMisses=2, retryLimit=0;
    private volatile int state= NEW;
    static final int NEW=1;
    static final int RUNNING=2, PAUSED=4, STOPPED=8;
    static final int PAUSING=32, ENDED=16;

    private Thread thread=null;
    private String threadName=null;

    private StepListener listener=null;
    private LoopCallback callback=null;

    public interface LoopCallback {
        void onBegin();
        void onStopped();
        void onPause();
        void onResume();
        void onFinish();
    }
    public interface StepToken {

    }
    public static abstract class StepListener {

        /**
         * The acquired StepToken is discarded.
         */
        void beginIteration() {
            this.acquireToken();
        }

        protected abstract void onIterationStart();
        protected abstract void onIterationEnd();
        protected abstract StepToken acquireToken();
        protected abstract StepToken releaseToken();

    }

    /**
     * Should end immediately
     */
    public synchronized void finish() {
        // Only from PAUSED is the dozing thread interrupted; it then fires onResume before leaving
        // the loop and firing onFinish. In other states the loop exits at its next check.
        switch(state) {
            case PAUSED:
                state=ENDED;
                if(thread!=null){
                    thread.interrupt();
                    thread=null;
                }
                break;
            case ENDED:
                throw new IllegalStateException("already ended");
            default:
        }
        state=ENDED;
    }
    public int getState() {
        return state;
    }

    /**
     * Pause at the end of the current iteration
     */
    public void requestPause() {
        // From RUNNING this only flags PAUSING: that round ends with PAUSED, and the following
        // round still runs its step before dozing.
        switch(state) {
            case NEW:
                break;
            case RUNNING:
                state = PAUSING;
                break;
            case STOPPED:
                throw new IllegalStateException("already stopped");
            default:
                state = PAUSING;
                if (thread != null) {
                    try {
                        thread.interrupt();
                    } catch (Exception ex) {
                    }
                }
        }
    }

    /**
     * Only marks the loop as paused; it dozes after the current iteration.
     */
    public synchronized void pause() {
        // Not interrupting lets the current step and interval sleep finish before the pause loop
        // dozes.
        switch(state) {
            case PAUSED:
                break;
            case NEW:
                throw new IllegalStateException("not started yet");
            case STOPPED:
                throw new IllegalStateException("already stopped");
            default:
                state=PAUSED;
        }
    }
    public synchronized void resume() {
        // The interrupt ends the long doze, whose catch fires onResume; during the interval sleep
        // it only cuts that sleep short.
        switch(state) {
            case RUNNING:
            case NEW:
                break;
            case STOPPED:
                throw new IllegalStateException("already stopped");
            default:
                state=RUNNING;
                if(thread!=null) thread.interrupt();
        }


    }
    public void setIntervalMillis(byte millis) {
        this.intervalMillis=millis;
    }
    public void setRetryLimit(byte remaining) {
        this.retryLimit=remaining;
    }
    public void setListener(StepListener wl) {
        listener=wl;
    }
    public synchronized void start() {
        // A loop runs once; state turns RUNNING after the thread starts, so the first check may
        // still see NEW.
        if(state!=NEW) throw new IllegalStateException("already started");
        if(thread==null) thread=new Thread(this);
        if(threadName!=null) thread.setName(threadName);
        thread.start();
        state=RUNNING;
    }
    @Override
    public void run() {
        long stepMillis=0;
        boolean tokenReleased=false;
        int missCount=0;
        if(callback!=null) callback.onBegin();
        elapsedMillis=0;
        long begun = System.currentTimeMillis();
        while(state != ENDED){
            long roundStart = System.currentTimeMillis();
            if(state==STOPPED){
                if(callback!=null) callback.onStopped();
                break;
            }

            if(listener != null) {
                listener.onIterationStart();
                listener.beginIteration();
            }
            // Covers only the listener's start and acquire, not the release.
            stepMillis = System.currentTimeMillis() - roundStart;
            elapsedMillis = stepMillis;
            // Decide whether the token is released in this round
            if(retryLimit!=-1 && retryLimit!=0){
                // With retryLimit 2, rounds one and two count misses and round three releases, so
                // every third round releases.
                if(missCount>=retryLimit){
                    tokenReleased=true;
                    missCount=0;
                    if(listener!=null) listener.releaseToken();
                }
                else {
                    missCount++;
                    tokenReleased=false;
                }
            }
            else if(retryLimit==0 ){
                // With interval 50, a 30 ms step releases; slow steps keep the token for at most
                // two rounds, as maxMisses 2 forces release on the third.
                if(stepMillis<=intervalMillis || missCount>=maxMisses){
                    tokenReleased=true;
                    missCount=0;
                    if(listener!=null) listener.releaseToken();
                }
                else {
                    missCount++;
                    tokenReleased=false;
                }
            }

            if(listener!=null) listener.onIterationEnd();
            // Re-measured after release and onIterationEnd so the sleep fills the whole interval:
            // 40 ms of work at interval 100 sleeps 60; interval -1 never sleeps.
            stepMillis = System.currentTimeMillis() - roundStart;
            elapsedMillis = stepMillis;
            if(stepMillis<intervalMillis){
                try {
                    Thread.sleep(intervalMillis-stepMillis);
                } catch (Exception ex){}

            }



            while(state==PAUSED){
                // A round that kept its token releases it here, so the loop holds none while
                // paused.
                if(!tokenReleased && listener!=null) listener.releaseToken();
                if(callback!=null) callback.onPause();
                try {
                    // The 86,400,000 ms doze ends only by interrupt; a full day without one loops,
                    // repeating releaseToken and onPause.
                    Thread.sleep(1000*3600*24);
                    continue;
                } catch(InterruptedException ie){
                    //If still paused, doze again
                    if(state==PAUSED) continue;
                    if(callback!=null) callback.onResume();
                }
                break;
            }
            // PAUSING becomes PAUSED only here, after the round's sleep.
            if(state==PAUSING) state=PAUSED;

        }

        if(callback!=null) callback.onFinish();
    }
}

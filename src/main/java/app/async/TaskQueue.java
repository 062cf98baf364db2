/*
 * Runs background tasks on one thread per string key, then posts each task's main-thread half to
 * the main looper. A single lazily made instance owns a map from key to QueueThread. enqueue,
 * under the instance lock, either starts a new thread for the key or appends to the one already
 * there. Each thread drains its list in order and removes its own map entry once empty, and when
 * no threads remain it calls setActive(true).
 */
package app.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import timeout.IdleTimeout;

public class TaskQueue extends IdleTimeout {
    public class QueueThread extends Thread {
        private String key;
        private CopyOnWriteArrayList<QueueTask> pendingTasks = new CopyOnWriteArrayList<QueueTask>();
        private boolean running = false;
        private boolean stopped = false;

        public QueueThread(String key){ this.key = key; }

        private void addTask(QueueTask task){ pendingTasks.add(task); }

        /**
         * running is only ever set to false, so for a thread already started this call reaches
         * start(), whose IllegalThreadStateException is caught; the running loop then takes the
         * new task on a later pass.
         */
        private void toggleThread(){
            if(running){
                this.interrupt();
                running = false;
            }else{
                try{
                    this.start();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

        public void cancel(){ stopped = true; }

        @Override
        public void run() {
            super.run();
            while(pendingTasks.size()>0){
                QueueTask task = pendingTasks.get(0);
                try{ pendingTasks.remove(0); }catch(Exception e){ e.printStackTrace(); }
                task.onBackground(this);
                // Cancelling skips only the main-thread posting; the background half of the
                // current task has already run.
                if(!stopped) mainHandler.post(task.getPostAction());
                synchronized(TaskQueue.this){
                    // Holding the same lock as enqueue means a new task either lands before this
                    // check, keeping the loop going, or after the entry is gone, so enqueue starts
                    // a fresh thread.
                    if(pendingTasks.size()<=0) threads.remove(key, this);
                }
            }
            // The two-argument remove leaves the entry alone if the key already maps to a newer
            // thread.
            threads.remove(key, this);
            if(threads.size()<= 0) instance.setActive(true);
        }
    }
    public static abstract class QueueTask{
        protected abstract void onBackground(QueueThread thread);
        protected abstract void onMainThread();
        private Runnable postAction = new Runnable(){
            @Override
            public void run() {
                onMainThread();
            }
        };
        private Runnable getPostAction(){ return postAction; }
    }
    private ConcurrentHashMap<String, QueueThread> threads = new ConcurrentHashMap<>();
    private static TaskQueue instance = null;
    private Handler mainHandler;

    protected TaskQueue(){
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static void executeKeyed(String key, QueueTask task){
        if(instance != null){
            instance.touch();
        }else{
            synchronized(TaskQueue.class){
                if(instance == null) instance = new TaskQueue();
            }
        }
        instance.setActive(false);
        instance.enqueue(key, task);
    }

    public static void execute(QueueTask task){
        String key = Long.toString(System.currentTimeMillis()) + Long.toString(System.nanoTime());
        executeKeyed(key, task);
    }

    private synchronized void enqueue(String key, QueueTask task){
        // A key with no live entry gets a new thread. It is added to the map before it starts,
        // so a thread that finishes at once removes its own entry.
        if(!threads.containsKey(key) || threads.get(key) == null){
            QueueThread thread = new QueueThread(key);
            thread.addTask(task);
            threads.put(key, thread);
            thread.toggleThread();
        }else{
            QueueThread thread = threads.get(key);
            thread.addTask(task);
            thread.toggleThread();
        }
    }

    @Override
    protected void onTimeout() { instance = null; }
}

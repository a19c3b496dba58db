/*
 * Delivers a value to a consumer on the activity's UI thread after a delay, keeping only the first
 * value of each burst. A call starts a background thread that sleeps and then posts the consumer
 * call, and calls made before that finishes are dropped. The caller's thread and the worker share
 * lastKey, which gates new calls.
 */
package utils;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public class Debouncer<T> {
    /**
     * Holds the worker per value hash so that an earlier worker for the same hash can be
     * interrupted before it is replaced.
     */
    private Map<Integer, Thread> threads = new WeakHashMap<>();
    private int delayMillis=500;
    private Consumer<T> consumer;
    private Integer lastKey=0;
    private boolean paused=false;

    public static interface Consumer<T> {
        void accept(T value) ;
    }

    private WeakReference<Activity> activityRef;

    public Debouncer(Activity activity){
        this.activityRef=new WeakReference<Activity>(activity);
    }

    /**
     * The delay is in milliseconds and is read by each worker when it starts sleeping; the type
     * parameter only retypes the returned reference.
     */
    public <T> Debouncer<T> setDelay(int time){
        delayMillis=time;
        return (Debouncer<T>)this;
    }

    public <R extends T> void debounce(final R t){
        // While lastKey is nonzero a call is pending and further calls are dropped; lastKey is
        // reset once the consumer has run or thrown, or when the activity has been collected.
        if(!paused&&lastKey==0){
            // The value's hashCode is taken, so t must not be null.
            lastKey=t.hashCode();
            if(threads.get(lastKey)!=null&&!threads.get(lastKey).isInterrupted()){
                threads.get(lastKey).interrupt();
            }
            threads.put(lastKey,new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(delayMillis);
                        // The activity is held weakly so a sleeping worker does not keep it alive;
                        // if the consumer is still unset, accept throws inside the try below and
                        // the error is only printed.
                        if(activityRef.get()!=null){
                            activityRef.get().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        consumer.accept(t);
                                    }catch (Exception er){
                                        er.printStackTrace();
                                    }finally {
                                        lastKey=0;
                                    }
                                }
                            });
                        }else {
                            lastKey=0;
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }));
            // The thread was created just above, so it is still NEW and is started exactly once
            // here.
            if(threads.get(lastKey)!=null&&threads.get(lastKey).getState()== Thread.State.NEW){
                threads.get(lastKey).start();
            }
        }
    }

    /**
     * Unchecked casts retype the debouncer to the consumer's value type; a pending worker uses
     * whichever consumer is set at the moment it fires.
     */
    public <R extends T> Debouncer<R> setConsumer(Consumer<R> next){
        consumer=(Consumer<T>)next;
        return (Debouncer<R>)this;
    }

}

/*
 * Overrides the package-private dequeueWork of JobIntentService, which is only reachable from this
 * package; the rest of the service's behaviour is inherited unchanged.
 */
package android.support.v4.app;

/**
 * The app's JobIntentService. It sits in the support library's package to reach dequeueWork:
 * on some systems taking the next work item throws SecurityException once the job has been
 * stopped; that item is then dropped instead of ending the process.
 */
public abstract class MyJobIntentService extends JobIntentService {

    @Override
    GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        } catch (SecurityException e) {
            // The inherited dequeueWork also returns null when the queue is empty, so the caller
            // treats the dropped item as having run out of work.
            return null;
        }
    }
}

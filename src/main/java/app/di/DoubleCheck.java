/*
 * Wraps a provider so that its first result is cached and returned on later calls. get reads the
 * volatile instance without a lock, then rechecks it under the monitor before calling the
 * delegate, and drops the delegate once a value is stored.
 */
package app.di;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DoubleCheck<T> implements Provider<T> {

    /**
     * Private sentinel that no delegate can return, so even a cached null counts as initialized.
     */
    private static final Object UNINITIALIZED = new Object();

    private volatile Provider<T> delegate;

    private volatile Object instance = UNINITIALIZED;

    private DoubleCheck(Provider<T> delegate) {
        this.delegate = delegate;
    }

    public static <P extends Provider<T>, T> Provider<T> provider(P delegate) {
        Preconditions.checkNotNull(delegate);
        // Wrapping an existing DoubleCheck again would only add a second lock.
        if (delegate instanceof DoubleCheck) {
            return delegate;
        }
        return new DoubleCheck(delegate);
    }

    public static Object checkCircular(Object currentInstance, Object newInstance) {
        if (currentInstance == UNINITIALIZED || currentInstance == newInstance) {
            return newInstance;
        }
        throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + currentInstance + " & " + newInstance + ". This is likely due to a circular dependency.");
    }

    @Override
    public T get() {
        Object result = this.instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = this.instance;
                if (result == UNINITIALIZED) {
                    result = delegate.get();
                    // Rereads instance because a recursive get on this thread may already have
                    // stored a value here.
                    checkCircular(this.instance, result);

                    /** Once we are sure no cycle exists, solidify the choice. */
                    this.instance = result;

                    /** Null out the delegate reference. */
                    delegate = null;
                }
            }
        }
        return (T) result;
    }
}

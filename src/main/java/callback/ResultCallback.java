/*
 * Generic single-method callback receiving one result of type T, possibly null.
 */
package callback;

public interface ResultCallback<T> {
    void onResult(T result);
}

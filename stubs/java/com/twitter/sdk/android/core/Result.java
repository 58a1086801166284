// Stand-in for Twitter Kit's Result (com.twitter.sdk.android:twitter-core), which no reachable
// registry serves. Callers read only its data.
package com.twitter.sdk.android.core;

/**
 * Holds no Retrofit Response, unlike Twitter Kit's Result.
 */
public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}

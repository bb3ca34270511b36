// Stand-in for Honor WearKit (com.hihonor.mcs.fitness.wear, not served): task success listener.
package com.hihonor.mcs.fitness.wear.task;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}

// Stand-in for Honor WearKit (com.hihonor.mcs.fitness.wear, not served): task failure listener.
package com.hihonor.mcs.fitness.wear.task;

public interface OnFailureListener {
    void onFailure(Exception e);
}

/*
 * Background work and UI-thread completion hooks, run by LoadingDataTask.
 */
package com.jaltalin.basketball.threadtask;

public interface IAsyncCallback<Params, Progress, Result> {
	Result workToDo(Params... params);  
    void onComplete(Result result);  
}

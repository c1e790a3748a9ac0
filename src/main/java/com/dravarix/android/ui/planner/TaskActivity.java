/*
 * Opens one task by the id in the intent extra "taskUUId". The task is loaded asynchronously. On
 * success, an EditTaskScreen inside a UIScreenStack becomes the content view; on failure, the
 * error message is shown and the activity finishes.
 */
package com.dravarix.android.ui.planner;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.dravarix.android.App;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncCallback;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.models.Task;
import com.dravarix.android.ui.base.LanguageActivity;
import com.dravarix.android.ui.base.UIScreenStack;

public class TaskActivity extends LanguageActivity {
    private AsyncCall<Task> mTaskAsyncCall;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra gives a null id, which is passed to findTaskById unchanged.
        String taskId = intent.getStringExtra("taskUUId");
        loadTask(taskId);
    }

    private void loadTask(String taskUUId) {
        mTaskAsyncCall = Task.findTaskById(taskUUId);
        mTaskAsyncCall.setCallback(new AsyncCallback<Task>() {
            @Override
            public void onResult(AsyncResult<Task> result) {
                if (result.isSuccess()) {
                    Task task = result.getData();
                    UIScreenStack stack = new UIScreenStack(TaskActivity.this, null);
                    stack.startScreen(new EditTaskScreen(TaskActivity.this, task), true);
                    // No content view is set until the load succeeds.
                    setContentView(stack.getContainerView());
                } else {
                    App.showUIMessage(TaskActivity.this, result.getError().getMessage());
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mTaskAsyncCall is assigned in onCreate, so here it refers to the call started for this
        // activity, and its callback is cleared on destroy.
        mTaskAsyncCall.clearCallback();
    }
}

/*
 * Opens one action by the id in the "actionUUId" intent extra and shows it in its own screen
 * stack. The action loads asynchronously, and the content view is set only inside the result
 * callback, so the activity shows no layout until the result arrives. If the action's audit has no
 * standard, the callback first tries to build one from the audit's template. On failure it shows
 * the error in a toast and finishes. The call is kept in a field so that onDestroy can detach the
 * callback.
 */
package com.dravarix.android.ui.action;

import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncCallback;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.models.Action;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Standard;
import com.dravarix.android.ui.base.LanguageActivity;
import com.dravarix.android.ui.base.UIScreenStack;
import com.dravarix.android.ui.planner.PlanActionDetailScreen;
import com.parse.ParseException;
import com.parse.ParseObject;

public class ActionActivity extends LanguageActivity {

    private AsyncCall<Action> mActionAsyncCall;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is not checked, so a missing extra passes null straight to the lookup.
        String actionId = getIntent().getStringExtra("actionUUId");
        loadAction(actionId);
    }

    private void loadAction(String actionId) {
        // Stored in a field because onDestroy clears this call's callback.
        mActionAsyncCall = Action.findActionById(actionId);
        mActionAsyncCall.setCallback(new AsyncCallback<Action>() {
            @Override
            public void onResult(AsyncResult<Action> result) {
                if (result.isSuccess()) {
                    Action action = result.getData();
                    Audit audit = action.getAudit();
                    // Load the audit's standard from its template when it is missing
                    if (audit.getStandard() == null) {
                        try {
                            // fetchIfNeeded is the blocking Parse fetch, so this runs on whatever
                            // thread delivers the result and may hit the network.
                            ParseObject auditTemplate = audit.getDataObject().fetchIfNeeded().getParseObject("auditTemplate");
                            if (auditTemplate != null) {
                                auditTemplate.fetchIfNeeded();
                                Standard standard = new Standard(auditTemplate);
                                // The standard is attached only when initialize returns true;
                                // otherwise the audit keeps a null standard.
                                if (Standard.initialize(standard)) {
                                    audit.setStandard(standard);
                                }
                            }
                            // Runs even when no template or standard was found, but is skipped if
                            // either fetch throws. The exception is only printed, and the screen
                            // is still built below.
                            action.initialize(audit);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }
                    // Shown the way a plan shows its action, in a screen stack of its own.
                    UIScreenStack stack = new UIScreenStack(ActionActivity.this, null);
                    stack.startScreen(new PlanActionDetailScreen(ActionActivity.this, action), true);
                    setContentView(stack.getContainerView());
                } else {
                    Toast.makeText(ActionActivity.this, result.getError().getMessage(),
                            Toast.LENGTH_SHORT).show();

                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the callback keeps a late result from building views on a destroyed activity.
        mActionAsyncCall.clearCallback();
    }

}

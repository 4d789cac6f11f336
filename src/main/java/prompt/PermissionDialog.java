/*
 * Collects a permission request in a Builder and hands it to PermissionActivity through the static
 * pending field, which the activity reads on creation and clears on delivery. Only one request is
 * held at a time: each call to show overwrites pending.
 */
package prompt;

import android.content.Context;
import android.content.Intent;

import permission.PermissionCallback;
import permission.Permissions;

/**
 * Explains a permission request in a dialog, then asks the system. The dialog and the request run
 * in PermissionActivity, so the builder needs no activity.
 */
public abstract class PermissionDialog {
    /**
     * The request PermissionActivity is showing.
     */
    static Builder pending;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The fields are package-private so that PermissionActivity can read them directly; title and
     * message take priority over titleRes and labelRes.
     */
    public static class Builder {
        PermissionCallback callback;
        String explanation;
        int labelRes;
        int titleRes;
        String title;
        String message;
        String[] permissions;

        public Builder setCallback(PermissionCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setExplanation(String explanation) {
            this.explanation = explanation;
            return this;
        }

        public Builder setLabelRes(int labelRes) {
            this.labelRes = labelRes;
            return this;
        }

        public Builder setTitleRes(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPermissions(String[] permissions) {
            this.permissions = permissions;
            return this;
        }

        public void show() {
            pending = this;
            // Uses the context from Permissions, so Permissions.init must have run.
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from an application context.
            Context context = Permissions.getContext();
            context.startActivity(new Intent(context, PermissionActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}

/*
 * Describes a dialog for the UI through literal strings, resource ids, a button and a cancelable
 * flag. Builder fills the fields, and build classifies the set combination into a numeric type or
 * rejects it.
 */
package au.com.dallazo.general.presenter;

import au.com.dallazo.android.R;

public final class DialogDescriptor {

    public int type;

    public String title;
    public String message;
    public String buttonText;

    /**
     * -1 marks a resource id as unset, and build compares each of these against -1.
     */
    public int titleResId = -1;
    public int messageResId = -1;
    public int buttonResId = -1;

    public boolean cancelable;

    private DialogDescriptor() {
    }

    public static final class Builder {

        /**
         * The builder fills one descriptor in place, and build returns that same object, so using
         * the builder again after build changes the returned descriptor.
         */
        private DialogDescriptor descriptor;

        public Builder() {
            descriptor = new DialogDescriptor();
        }

        public Builder setTitleResId(int titleResId) {
            descriptor.titleResId = titleResId;
            return this;
        }

        public Builder setMessageResId(int messageResId) {
            descriptor.messageResId = messageResId;
            return this;
        }

        public Builder useOkButton() {
            descriptor.buttonResId = R.string.ok;
            return this;
        }

        public Builder setTitle(String title) {
            descriptor.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            descriptor.message = message;
            return this;
        }

        public Builder setButtonText(String buttonText) {
            descriptor.buttonText = buttonText;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            descriptor.cancelable = cancelable;
            return this;
        }

        /**
         * The first matching branch wins. All three resource ids give 1. A title resource, the OK
         * button and a literal message give 3. The OK button with a literal title and message
         * gives 4. Custom button text with a literal title and message gives 2. For example,
         * setTitleResId plus setMessage plus useOkButton misses 1 because there is no message
         * resource and lands on 3. Any other combination throws.
         */
        public DialogDescriptor build() {
            if (descriptor.titleResId != -1 && descriptor.messageResId != -1 && descriptor.buttonResId != -1) {
                descriptor.type = 1;
            } else if (descriptor.titleResId != -1 && descriptor.buttonResId != -1 && descriptor.message != null) {
                descriptor.type = 3;
            } else if (descriptor.buttonResId != -1 && descriptor.title != null && descriptor.message != null) {
                descriptor.type = 4;
            } else if (descriptor.buttonText != null && descriptor.message != null && descriptor.title != null) {
                descriptor.type = 2;
            } else {
                throw new IllegalArgumentException("Dialog descriptor must have title, message and button values");
            }
            return descriptor;
        }

    }

}

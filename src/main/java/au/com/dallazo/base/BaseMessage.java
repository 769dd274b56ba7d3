package au.com.dallazo.base;

import au.com.dallazo.general.presenter.DialogDescriptor;

/**
 * A message that a presenter posts on the bus. Types below zero are the generic ones that
 * BaseActivity.handleMessage consumes: -1 shows progress with the string id, -2 ends progress,
 * -3 shows an error (the string id, or text), -4 shows the dialog that descriptor describes.
 * Other types belong to each screen.
 */
public class BaseMessage {

    public final int type;

    /** String resource shown for the generic types, 0 when none. */
    public int id;

    /** Literal error text, when the error comes as words instead of a resource. */
    public String text;

    public DialogDescriptor descriptor;

    public BaseMessage(int type) {
        this.type = type;
    }

    public BaseMessage(int type, int id) {
        this.type = type;
        this.id = id;
    }

    public BaseMessage(String text) {
        this(-3);
        this.text = text;
    }

    public BaseMessage(DialogDescriptor descriptor) {
        this(-4);
        this.descriptor = descriptor;
    }

    @Override
    public String toString() {
        return "BaseMessage{type=" + type + ", id=" + id + ", text=" + text + "}";
    }
}

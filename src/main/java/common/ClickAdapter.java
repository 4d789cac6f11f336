package common;

import android.view.View;

import java.util.function.Consumer;

/**
 * A click listener made from a method that takes the clicked view.
 */
public class ClickAdapter implements View.OnClickListener {
    private final Consumer<View> action;

    public ClickAdapter(Consumer<View> action) {
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        action.accept(view);
    }
}

package app.messages.list;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Watches the text of one EditText and hands each change, with the field, to onTextChange.
 */
public abstract class ViewTextWatcher implements TextWatcher {

    public final EditText view;

    public ViewTextWatcher(EditText view) {
        this.view = view;
    }

    public abstract void onTextChange(Object view, Editable editable);

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override public void afterTextChanged(Editable editable) {
        onTextChange(view, editable);
    }
}

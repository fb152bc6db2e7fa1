// Stand-in for the material search view library (not served by the registry): a bar with one text field, opened from
// a menu item, reporting typed text and submitted queries to its listener.
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

public class MaterialSearchView extends FrameLayout {
    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    private final EditText queryField;
    private OnQueryTextListener listener;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        queryField = new EditText(context);
        queryField.setTextColor(Color.BLACK);
        queryField.setSingleLine(true);
        queryField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        addView(queryField, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        queryField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null) {
                    listener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The keyboard's search action, or Enter (reported on key down and again on key up: submit once)
        queryField.setOnEditorActionListener((v, actionId, event) -> {
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter) {
                return false;
            }
            if (!enter || event.getAction() == KeyEvent.ACTION_DOWN) {
                submitQuery();
            }
            return true;
        });
        setVisibility(GONE);
    }

    private void submitQuery() {
        if (listener != null) {
            listener.onQueryTextSubmit(queryField.getText().toString());
        }
    }

    /** Older platforms keep their own cursor. */
    public void setCursorDrawable(int drawableRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            queryField.setTextCursorDrawable(drawableRes);
        }
    }

    /** This stand-in has no voice button: the setting changes nothing. */
    public void setVoiceSearch(boolean voiceSearch) {
    }

    public void setHint(CharSequence hint) {
        queryField.setHint(hint);
    }

    public void setHintTextColor(int color) {
        queryField.setHintTextColor(color);
    }

    public void setMenuItem(MenuItem item) {
        item.setOnMenuItemClickListener(clicked -> {
            showSearch();
            return true;
        });
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        this.listener = listener;
    }

    public void showSearch() {
        setVisibility(VISIBLE);
        queryField.requestFocus();
    }

    public void closeSearch() {
        queryField.setText("");
        queryField.clearFocus();
        setVisibility(GONE);
    }

    public boolean isSearchOpen() {
        return getVisibility() == VISIBLE;
    }

    public void setQuery(CharSequence query, boolean submit) {
        queryField.setText(query);
        queryField.setSelection(queryField.length());
        if (submit) {
            submitQuery();
        }
    }
}

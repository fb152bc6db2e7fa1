// Stand-in for the material search view library (not served by the registry): a bar with one text field, opened from
// a menu item, reporting typed text and submitted queries to its listener, and, with voice search on, a voice button
// that asks the device's speech recognizer for the query (its answer reaches the host activity's onActivityResult).
package com.miguelcatalan.materialsearchview;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class MaterialSearchView extends FrameLayout {
    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    /** The request code of the speech recognizer's result. */
    private static final int VOICE_REQUEST_CODE = 9999;

    private final EditText queryField;
    private final Button voiceButton;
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
        voiceButton = new Button(context);
        voiceButton.setText("Voice");
        voiceButton.setVisibility(GONE);
        voiceButton.setOnClickListener(v -> startVoiceSearch());
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(queryField, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        row.addView(voiceButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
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

    /** Shows the voice button beside the field when on, and hides it when off. */
    public void setVoiceSearch(boolean voiceSearch) {
        voiceButton.setVisibility(voiceSearch ? VISIBLE : GONE);
    }

    /** Starts the device's speech recognizer from the activity that hosts this view, for result 9999. */
    private void startVoiceSearch() {
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        ((Activity) context).startActivityForResult(intent, VOICE_REQUEST_CODE);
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

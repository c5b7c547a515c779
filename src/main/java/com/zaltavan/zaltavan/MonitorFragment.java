/*
 * Keeps the whole monitor page in one StringBuilder that outlives the view, copies it into the
 * text view after every change and scrolls to the end. showText decides where line breaks go,
 * refresh empties the page, and setHasSections switches between plain logging and custom command
 * mode, where the input field is visible. A Send action in the field hands the trimmed line to
 * MainActivity's main fragment and clears the field. Changes made while no view exists are kept
 * and shown when onViewCreated runs.
 */
package com.zaltavan.zaltavan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zaltavan.cvtz50demo.R;

// The text monitor: texts from the adapter conversation, appended; refresh() starts a new page.
// With sections (custom command mode) a typed command line goes to the adapter on Send.
public class MonitorFragment extends Fragment {
    public interface MonitorListener {
        void showFragmentStatus(String status, int keyTextRes);

        void returnToMain();
    }

    private final StringBuilder text = new StringBuilder();
    /**
     * Decides line breaks in showText as well as the input field's visibility.
     */
    private boolean hasSections;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_monitor, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        EditText input = view.findViewById(R.id.monitor_input);
        // The handler casts requireActivity() to MainActivity, so the host must be that activity.
        input.setOnEditorActionListener((v, actionId, event) -> {
            // Returning false for other actions or an empty field leaves the event to default
            // handling, and the field keeps its text.
            if (actionId != EditorInfo.IME_ACTION_SEND || v.getText().length() == 0) {
                return false;
            }
            ((MainActivity) requireActivity()).mainFragment.sendCommand(v.getText().toString().trim(), 0);
            v.setText("");
            return true;
        });
        // the input shows in custom command mode, also when that was chosen before the view existed
        setHasSections(hasSections);
        show();
    }

    public void setHasSections(boolean hasSections) {
        this.hasSections = hasSections;
        // Before onCreateView there is no view, so the flag is only stored and is applied by
        // onViewCreated.
        if (getView() != null) {
            getView().findViewById(R.id.monitor_input).setVisibility(hasSections ? View.VISIBLE : View.GONE);
        }
    }

    /** Clears the page. */
    public void refresh() {
        // setLength(0) empties the text while keeping the builder's capacity.
        text.setLength(0);
        show();
    }

    /** Appends a text; with sections, each text stands apart from the one before. */
    public void showText(String newText) {
        // A null text is dropped without touching the page.
        if (newText == null) {
            return;
        }
        // Without sections, a step in progress ("…") takes its result on the same line; any other
        // text starts a line of its own.
        if (text.length() > 0 && (hasSections
                || (text.charAt(text.length() - 1) != '\u2026' && !newText.startsWith("\n")))) {
            // With text "Connecting…" and new text "OK" without sections, no break is added,
            // giving "Connecting…OK". "A" then "B" gives "A\nB". New text "\nX" brings its own
            // break. With sections, a break is always added.
            text.append('\n');
        }
        text.append(newText);
        show();
    }

    private void show() {
        View view = getView();
        if (view != null) {
            ((TextView) view.findViewById(R.id.monitor_text)).setText(text);
            final ScrollView scroll = view.findViewById(R.id.monitor_scroll);
            // Posting defers the scroll until the new text has been laid out, so the scroll
            // reaches the new bottom.
            scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
        }
    }
}

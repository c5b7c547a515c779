package com.zaltavan.zaltavan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zaltavan.cvtz50demo.R;

// The text monitor: texts from the adapter conversation, appended; refresh() starts a new page.
public class MonitorFragment extends Fragment {
    public interface MonitorListener {
        void showFragmentStatus(String status, int keyTextRes);

        void returnToMain();
    }

    private final StringBuilder text = new StringBuilder();
    private boolean hasSections;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_monitor, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        show();
    }

    public void setHasSections(boolean hasSections) {
        this.hasSections = hasSections;
    }

    /** Clears the page. */
    public void refresh() {
        text.setLength(0);
        show();
    }

    /** Appends a text; with sections, each text stands apart from the one before. */
    public void showText(String newText) {
        if (newText == null) {
            return;
        }
        if (hasSections && text.length() > 0) {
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
            scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
        }
    }
}

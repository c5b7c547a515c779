/*
 * Shows a report as HTML in a WebView, optionally with action controls, and sends the user's
 * choices to Cvtz50Fragment.windowHandler as message 60. The launch message is either raw HTML or,
 * when it starts with "{", JSON carrying the HTML text and control descriptions; later intents
 * append to or replace the shown content. A one-second poll shows the progress bar while
 * ActivityInProgress is open and there is no exit item, and onDestroy sends the exit item, if any,
 * as the final result.
 */
package com.zaltavan.zaltavan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zaltavan.cvtz50demo.R;
import com.dslplatform.json.DslJson;

import com.dslplatform.json.runtime.Settings;

public class ActivityReportText extends Activity {
    private TextView textView;
    private ScrollView scrollView;
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Text currently shown: HTML for the WebView once loaded, plain text for the TextView
     * otherwise.
     */
    private String content;

    /**
     * True once a launch message switched the screen to the WebView; onNewIntent uses it to pick
     * how new text is shown.
     */
    private boolean loaded = false;

    private Handler handler;

    JsonReportText reportData;

    /**
     * The type -1 item: it gets no control and is sent automatically when the screen is destroyed.
     */
    JsonButtonItem exitItem = null;

    public static class JsonReportText {
        public String text;
        public JsonButtonItem[] buttons;
    }

    public static class JsonButtonItem {
        public String param = "";
        public String label = "";
        public String message = "";

        public int type = 0; // 0 - BUTTON, 1 - CHECK_BOX, -1 - отправляется при закрытии окна

        public String detail;
        public String key;
        public Long id;
    }

    private void onConfirmItem(JsonButtonItem item, DialogInterface dialog, int which) {
        sendItemResult(item);
    }

    private void onButtonClick(JsonButtonItem item, View v) {
        handleItem(item);
    }

    /**
     * Checkbox clicks send the same result as buttons; the checked state is not part of the
     * message.
     */
    private void onCheckBoxClick(JsonButtonItem item, View v) {
        handleItem(item);
    }

    private void onBackClick(View v) {
        finish();
    }

    private void scrollToBottom() {
        scrollView.smoothScrollTo(0, textView.getBottom());
    }

    /**
     * Posting defers the scroll until after the pending layout pass, when textView.getBottom
     * reflects the new content.
     */
    private void scrollAfterLoad() {
        scrollView.post(() -> scrollToBottom());
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_report_text);

        progressBar = (ProgressBar) findViewById(R.id.progressBarActivityReportText);
        scrollView = (ScrollView) findViewById(R.id.scrollViewActivityReportText);
        textView = (TextView) findViewById(R.id.textViewActivityReportText);
        webView = (WebView) findViewById(R.id.webViewActivityReportText);

        String message = getIntent().getStringExtra(null);
        if (message != null && message.length() > 0) {
            // The raw message is kept first, so if parsing throws before content is reset, the
            // unparsed text is what the WebView shows.
            this.content = message;
            if (message.startsWith("{")) {
                this.reportData = new JsonReportText();
                try {
                    byte[] bytes = message.getBytes();
                    // A null parse result leaves content empty and adds no controls.
                    reportData = new DslJson<>(Settings.withRuntime().allowArrayFormat(true).includeServiceLoader())
                            .deserialize(JsonReportText.class, bytes, bytes.length);
                    this.content = "";
                    if(reportData != null && reportData.text != null) {
                        this.content = reportData.text;
                    }

                    if (reportData != null && reportData.buttons != null && reportData.buttons.length > 0) {
                        LinearLayout controls = (LinearLayout) findViewById(R.id.linearLayoutControlsActivityReportText);
                        for (JsonButtonItem item : reportData.buttons) {
                            final JsonButtonItem i = item;

                            // Each item becomes a full-width control added in array order; types
                            // other than 0, 1 and -1 are skipped, and among several type -1 items
                            // the last one wins.
                            if(item.type == 0) {
                                Button b = new Button(this);
                                b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                b.setText(i.label);

                                controls.addView(b);
                                b.setOnClickListener(v -> onButtonClick(i, v));
                            } else if(1 == item.type) {
                                CheckBox cb = new CheckBox(this);
                                cb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                cb.setText(i.label);

                                controls.addView(cb);
                                cb.setOnClickListener(v -> onCheckBoxClick(i, v));
                            } else if(-1 == item.type) {
                                exitItem = item;
                            }
                        }
                    }
                } catch (Exception exception) {
                    Log.d("zaltavan", String.valueOf(exception.getMessage()));
                }
            }

            // Any nonempty launch message, JSON or not, switches to the WebView and hides the
            // scrollable TextView.
            this.loaded = true;
            scrollView.setVisibility(View.GONE);

            webView.setVisibility(View.VISIBLE);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);

            scrollAfterLoad();
        }

        findViewById(R.id.buttonActivityReportTextBack).setOnClickListener(v -> onBackClick(v));

        // Created in onCreate on the main thread, so the polling runnable runs on the UI thread
        // and may touch views.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The bar shows only while an in-progress screen exists and this report has no
                    // exit item; the runnable reschedules itself every 1000 ms until onDestroy
                    // removes it.
                    if(ActivityInProgress.activeInstance == null || exitItem != null) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    handler.postDelayed(this, 1000);
                } catch (Exception e) {
                }
            }
        }, 1000);
    }

    /**
     * A nonempty message asks for confirmation first: Yes sends the result, Cancel does nothing,
     * and the dialog cannot be dismissed any other way.
     */
    protected void handleItem(JsonButtonItem item) {
        if(item.message != null && !item.message.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setMessage(item.message)

                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(getString(R.string.button_yes), (dg, wh) -> onConfirmItem(item, dg, wh))
                    .setNegativeButton(getString(R.string.button_cancel), null)
                    .setCancelable(false)
                    .show();
        } else {
            sendItemResult(item);
        }
    }

    /**
     * Builds param3 as {"id":<id>,"param":<param>} with param spliced in unquoted, so it must
     * already be JSON text. Example: id 7 and param "\"a\"" give {"id":7,"param":"a"}; an empty
     * param gives {"id":7}, and a null id prints as null. Exceptions while posting are ignored.
     */
    protected void sendItemResult(JsonButtonItem item) {
        try {
            Message msg = Cvtz50Fragment.windowHandler.obtainMessage(60);

            Bundle bundle = new Bundle();
            bundle.putInt("param1", 0);
            bundle.putInt("param2", 0);

            bundle.putString("param3", "{" +
                "\"id\":" + item.id +
                (item.param.length() > 0 ? (",\"param\":" + item.param) : "") +
                "}"
            );
            msg.setData(bundle);

            Cvtz50Fragment.windowHandler.sendMessage(msg);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // The exit item is sent however the screen closes, before the handler callbacks are
        // cleared.
        if(exitItem != null) {
            sendItemResult(exitItem);
        }
        // Stops the polling runnable so it cannot touch views after destruction.
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String message = intent.getStringExtra(null);
        if (message != null && message.length() > 0) {
            if(this.loaded) {
                // A message starting with the <!--REPLACE--> marker replaces all content, and the
                // marker itself is an HTML comment that does not render; any other message is
                // appended after a line break.
                if(!message.startsWith("<!--REPLACE-->")) {
                    this.content += "\n<br/>" + message;
                } else {
                    this.content = message;
                }
                webView.loadDataWithBaseURL(null, this.content, "text/html", "utf-8", null);
            } else {
                // Without the WebView, messages accumulate as plain text in the TextView,
                // separated by newlines.
                this.content = (this.content == null ? "" : this.content + "\n") + message;
                textView.setText(this.content);
            }
            scrollAfterLoad();
        }
    }
}

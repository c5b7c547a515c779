/*
 * Full-screen busy screen that shows an optional message and lets the user stop the running
 * operation. While it is open, activeInstance points to it so other screens can tell an operation
 * is running; pressing stop clears it, posts message 60 with zero ints and an empty param3 to
 * Cvtz50Fragment.windowHandler, then closes the screen.
 */
package com.zaltavan.zaltavan;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zaltavan.cvtz50demo.R;

public class ActivityInProgress extends Activity {
    private TextView messageView;
    private Button stopButton;

    /**
     * Set in onCreate and cleared by the stop handler; ActivityReportText polls it to decide
     * whether to show its progress bar.
     */
    public static Activity activeInstance;

    /**
     * The empty override swallows back presses, leaving the stop button as the way out.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activeInstance = this;
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_in_progress);

        messageView = (TextView) findViewById(R.id.textViewActivityInProgressMessage);
        // The message arrives under a null extra key; an absent or empty one leaves the message
        // view as laid out.
        String message = getIntent().getStringExtra(null);
        if (message != null && message.length() > 0) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }

        stopButton = (Button) findViewById(R.id.buttonStop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeInstance = null;
                // Any failure while posting is ignored so finish still runs.
                try {
                    Message msg = Cvtz50Fragment.windowHandler.obtainMessage(60);
                    Bundle bundle = new Bundle();
                    bundle.putInt("param1", 0);
                    bundle.putInt("param2", 0);
                    bundle.putString("param3", "");
                    msg.setData(bundle);

                    Cvtz50Fragment.windowHandler.sendMessage(msg);
                } catch (Exception e) {
                }

                finish();
            }
        });
    }
}

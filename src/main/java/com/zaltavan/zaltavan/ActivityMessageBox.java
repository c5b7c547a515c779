/*
 * Dialog-style screen that shows the text passed under the null extra key and closes when OK is
 * pressed, sending no result back.
 */
package com.zaltavan.zaltavan;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zaltavan.cvtz50demo.R;

public class ActivityMessageBox extends Activity {
    private TextView messageView;
    private Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_message_box);

        messageView = (TextView) findViewById(R.id.textViewActivityMessageBoxMessage);
        String message = getIntent().getStringExtra(null);
        // An absent or empty message leaves the layout's default text in place.
        if (message != null && message.length() > 0) {
            messageView.setText(message);
        }

        okButton = (Button) findViewById(R.id.buttonActivityMessageBoxOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

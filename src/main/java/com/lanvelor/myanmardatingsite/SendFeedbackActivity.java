/*
 * Shows a feedback form whose text box is prefilled from the intent's "text" extra when there is
 * one; Send shows the progress bar and passes this activity, the stored simple token, the typed
 * text and the bar to APIHelper.sendFeedback.
 */
package com.lanvelor.myanmardatingsite;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

public class SendFeedbackActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_feedback);

        final EditText feedbackEditText = (EditText) findViewById(R.id.editTextFeedback);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        Button sendButton = (Button) findViewById(R.id.buttonSend);

        String text = getIntent().getStringExtra("text");
        if (text != null) {
            feedbackEditText.setText(text);
        }

        // Read once when the screen is created, so a token stored later is not used; with no token
        // stored this is an empty string.
        final String token = PreferenceManager.getDefaultSharedPreferences(this).getString("simple_token", "");

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                APIHelper.sendFeedback(SendFeedbackActivity.this, token, feedbackEditText.getText().toString(), progressBar);
            }
        });
    }
}

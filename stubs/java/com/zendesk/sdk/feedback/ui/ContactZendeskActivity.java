// Stand-in for the Zendesk Support SDK's contact screen com.zendesk.sdk.feedback.ui.ContactZendeskActivity
// (the SDK is not served by Maven Central). Plain screen built in code: it shows the contact
// configuration's subject, tags and additional info, a message field and a send button. Sending keeps
// the request in ZendeskConfig for this run (shown by RequestActivity); the support service itself is not
// rebuilt, so nothing leaves the device.
package com.zendesk.sdk.feedback.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import java.util.ArrayList;
import java.util.List;

public class ContactZendeskActivity extends Activity {

    private String subject;
    private List<String> tags;
    private String additionalInfo;
    private EditText message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Contact us");

        ZendeskFeedbackConfiguration config = ZendeskConfig.INSTANCE.getContactConfiguration();
        subject = config != null ? config.getRequestSubject() : null;
        tags = config != null && config.getTags() != null ? new ArrayList<String>(config.getTags()) : new ArrayList<String>();
        additionalInfo = config != null ? config.getAdditionalInfo() : null;

        int pad = dp(16);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        root.addView(text("Subject: " + (subject != null ? subject : "")));
        root.addView(text("Tags: " + String.join(", ", tags)));
        root.addView(text("Additional info: " + (additionalInfo != null ? additionalInfo : "")));

        message = new EditText(this);
        message.setHint("Your message");
        message.setMinLines(4);
        message.setGravity(Gravity.TOP | Gravity.START);
        message.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        root.addView(message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        root.addView(send);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }

    private void send() {
        String text = message.getText().toString().trim();
        if (text.length() == 0) {
            message.setError("Please enter a message.");
            return;
        }
        CreateRequest request = new CreateRequest();
        request.setSubject(subject);
        request.setDescription(additionalInfo == null || additionalInfo.length() == 0
                ? text : text + "\n\n" + additionalInfo);
        request.setTags(tags);
        ZendeskConfig.INSTANCE.addSentRequest(request);
        Toast.makeText(this, "Request sent.", Toast.LENGTH_SHORT).show();
        finish();
    }

    private TextView text(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setPadding(0, 0, 0, dp(8));
        return t;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

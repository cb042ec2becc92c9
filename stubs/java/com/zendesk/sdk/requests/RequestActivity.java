// Stand-in for the Zendesk Support SDK's request list com.zendesk.sdk.requests.RequestActivity (the SDK
// is not served by Maven Central). Plain screen built in code: it lists the requests sent from the
// contact screen in this run (kept by ZendeskConfig); the support service itself is not rebuilt, so
// there are no answers and no requests from earlier runs.
package com.zendesk.sdk.requests;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import java.util.List;

public class RequestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("My requests");

        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        List<CreateRequest> requests = ZendeskConfig.INSTANCE.getSentRequests();
        if (requests.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("No requests sent yet.");
            root.addView(empty);
        }
        for (CreateRequest r : requests) {
            TextView t = new TextView(this);
            StringBuilder b = new StringBuilder();
            b.append(r.getSubject() != null ? r.getSubject() : "").append('\n');
            b.append(r.getDescription() != null ? r.getDescription() : "");
            if (!r.getTags().isEmpty())
                b.append("\nTags: ").append(String.join(", ", r.getTags()));
            t.setText(b.toString());
            t.setPadding(0, 0, 0, pad);
            root.addView(t);
        }

        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }
}

package com.github.prirodor.bilisound.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.model.VideoInfoParser;
import com.github.prirodor.bilisound.server.ServerManager;
import com.github.prirodor.bilisound.server.VideoFetcher;
import com.github.prirodor.cappuccino.callback.Callback1;

/**
 * Utilities' "api_test": sends the typed av number or link to the parser servers, as a search
 * does, and shows the raw reply.
 */
public class ApiTestActivity extends BaseActivity {

    private EditText input;
    private TextView reply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_api_test);
        setToolbarTitle(getString(R.string.api_test));
        input = (EditText) findViewById(R.id.api_test_input);
        reply = (TextView) findViewById(R.id.api_test_reply);
        findViewById(R.id.api_test_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendQuery();
            }
        });
    }

    private void sendQuery() {
        int aid = ServerManager.parseAid(input.getText().toString());
        if (aid < 0) {
            reply.setText(R.string.input_format_incorrect);
            return;
        }
        reply.setText("aid=" + aid + " ...");
        int reqCode = VideoFetcher.fetchVideo(aid, new Callback1<VideoInfoParser>() {
            @Override
            public void onCallback(final VideoInfoParser result) {
                // Replies come on an OkHttp thread; null means no server gave a valid reply.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reply.setText(result != null ? result.json : "no valid reply from any server");
                    }
                });
            }
        });
        // -1: DISCONNECT flag set, -2: no server known yet (a refresh was started). The callback
        // is not called then.
        if (reqCode != 0) {
            reply.setText("not sent, code " + reqCode);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
    }
}

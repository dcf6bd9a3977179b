package com.github.prirodor.bilisound.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.avos.avoscloud.AVAnalytics;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.model.DownloadEntry;

/**
 * Sends a message to the developer through App.getFeedbackAgent(): the contact, the text, and,
 * when opened from a task's log dialog, that task's log, with an optional screenshot.
 */
public class FeedbackActivity extends BaseActivity {

    private static final int REQUEST_SCREENSHOT = 1;

    @BindView(R.id.feedback_scroll_container)
    ScrollView scrollContainer;
    @BindView(R.id.feedback_contact)
    EditText contactEditText;
    @BindView(R.id.feedback_content)
    EditText contentEditText;
    @BindView(R.id.feedback_add_screenshot)
    Button addScreenshot;
    @BindView(R.id.feedback_remove_screenshot)
    Button removeScreenshot;
    @BindView(R.id.feedback_screenshot)
    SimpleDraweeView draweeScreenshot;
    @BindView(R.id.feedback_screenshot_container)
    ViewGroup screenshotContainer;
    @BindView(R.id.feedback_send)
    Button sendButton;

    /**
     * The task whose log goes along; null when the screen was opened without one.
     */
    private DownloadEntry entry;
    private Uri screenshot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        ButterKnife.bind(this);
        setToolbarTitle(getString(R.string.feedback));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The task log dialog leaves the task in App.sharedData under the key it passes here. The
        // entry is taken out, so the map does not keep it; without the extra, remove(null) gives
        // null.
        entry = (DownloadEntry) App.sharedData.remove(getIntent().getStringExtra("FeedbackActivity/FEEDBACK_TASK_BUCKET_ID"));
        addScreenshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_SCREENSHOT);
            }
        });
        removeScreenshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setScreenshot(null);
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = contentEditText.getText().toString().trim();
                // An empty text is refused and nothing is sent.
                if (content.length() == 0) {
                    Toast.makeText(FeedbackActivity.this, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                App.getFeedbackAgent().send(contactEditText.getText().toString().trim(), content,
                        entry != null ? entry.log.toString() : null, screenshot);
                Toast.makeText(FeedbackActivity.this, R.string.feedback_sent, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * A null uri drops the screenshot and shows the add button again.
     */
    private void setScreenshot(Uri uri) {
        screenshot = uri;
        draweeScreenshot.setImageURI(uri);
        if (uri != null) {
            gone(addScreenshot);
            visible(screenshotContainer);
        } else {
            gone(screenshotContainer);
            visible(addScreenshot);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCREENSHOT && resultCode == RESULT_OK && data != null) {
            setScreenshot(data.getData());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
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

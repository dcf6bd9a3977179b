// Stand-in for the AVOSCloud SDK's feedback agent (com.avos.avoscloud.feedback.FeedbackAgent), a
// cloud feedback service that is not served here. Only the members the app calls. Nothing leaves
// the device: what is sent is kept in memory, where a run reads it back with getSentFeedback().
package com.avos.avoscloud.feedback;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class FeedbackAgent {

    /**
     * One message as it was sent. log and screenshot are null when none went along.
     */
    public static class Feedback {
        public final String contact;
        public final String content;
        public final String log;
        public final Uri screenshot;

        Feedback(String contact, String content, String log, Uri screenshot) {
            this.contact = contact;
            this.content = content;
            this.log = log;
            this.screenshot = screenshot;
        }
    }

    private final List<Feedback> sentFeedback = new ArrayList<>();

    public FeedbackAgent(Context context) {
    }

    /**
     * The service would fetch the developer's replies here; the stand-in has none.
     */
    public void sync() {
    }

    public synchronized void send(String contact, String content, String log, Uri screenshot) {
        sentFeedback.add(new Feedback(contact, content, log, screenshot));
    }

    /**
     * A copy, oldest first.
     */
    public synchronized List<Feedback> getSentFeedback() {
        return new ArrayList<>(sentFeedback);
    }
}

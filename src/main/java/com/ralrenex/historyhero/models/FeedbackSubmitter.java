/*
 * Uploads one Feedback message as the body of an HTTP PUT on a background thread and reports the
 * outcome to a listener on the UI thread. The constructor builds the target URL from the
 * feedback's site base URL plus a file name made from the feedback date and a random suffix. If
 * that URL is malformed, mURL stays null and the task reports failure without connecting.
 * doInBackground returns true only for response codes 200 through 202, and onPostExecute routes
 * the result to onFeedbackPosted or onFeedbackFailed.
 */
package com.ralrenex.historyhero.models;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class FeedbackSubmitter extends AsyncTask<Void, Void, Boolean> {
    private Feedback mFeedback;
    public interface FeedbackPostListener {
        void onFeedbackPosted(FeedbackSubmitter submitter);
        void onFeedbackFailed(FeedbackSubmitter submitter);
    }

    private FeedbackPostListener mFeedbackPostListener;
    private URL mURL;
    /**
     * Pool of 62 characters that the random suffix draws from.
     */
    private static final String mLetters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Random mRandom = new Random();

    public FeedbackSubmitter(Feedback feedback, FeedbackPostListener listener) {
        mFeedback = feedback;
        mFeedbackPostListener = listener;

        // No separator is inserted between the base and the file name, so the base URL must
        // already end with one.
        String urlStr = feedback.getSite().getPostFeedbackUrlBase() + createFeedbackFileName();

        try {
            mURL = new URL(urlStr);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    // Builds the uploaded file name from the feedback date and a random suffix.
    private String createFeedbackFileName() {
        Date date = mFeedback.getDate();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
        String dateStr = df.format(date);
        // E.g. 14:05:09 on 2 March 2014 gives "2014-03-02_14-05-09_" followed by ten random
        // letters or digits, so two submissions in the same second rarely clash.
        return dateStr + "_" + getRandomString(10);
    }

    private static String getRandomString(int len) {
        String randomString = "";

        // Each pass picks a uniform index into mLetters and appends that single character.
        for (int i = 0; i < len; i++) {
            int r = mRandom.nextInt(mLetters.length());
            randomString += mLetters.substring(r, r+1);
        }

        return randomString;
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        if (mURL != null) {
            try {
                HttpURLConnection urlConnection = (HttpURLConnection)mURL.openConnection();
                urlConnection.setRequestMethod("PUT");
                urlConnection.setDoOutput(true);
                urlConnection.connect();
                OutputStream outputStream = urlConnection.getOutputStream();
                // getBytes encodes the message with the platform's default charset.
                outputStream.write(mFeedback.getMessage().getBytes());
                int responseCode = urlConnection.getResponseCode();

                // 200, 201 and 202 count as success; any other code, 204 included, disconnects and
                // falls through to false.
                if (responseCode >= 200 && responseCode <= 202) {
                    return true;
                } else {
                    urlConnection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With a null listener the result is dropped.
        if (mFeedbackPostListener != null) {
            if (success) {
                mFeedbackPostListener.onFeedbackPosted(this);
            } else {
                mFeedbackPostListener.onFeedbackFailed(this);
            }
        }
    }
}

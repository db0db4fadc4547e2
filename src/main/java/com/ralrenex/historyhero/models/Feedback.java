package com.ralrenex.historyhero.models;

import java.util.ArrayList;
import java.util.Date;

/**
 * Representation of feedback from the user.
 */
public class Feedback implements FeedbackSubmitter.FeedbackPostListener {
	private String mMessage;
	private Site mSite;
	/**
	 * Shared across all feedback; holds items whose submission failed until postCachedFeedback
	 * resends them.
	 */
	private static final ArrayList<Feedback> mCache = new ArrayList<Feedback>();
	private Date mDate;

	/**
	 * Constructs a Feedback object
	 * 
	 * @param message
	 *            the feedback from the user
	 * @param site
	 *            the site this feedback is associated with
	 * @param date
	 * 			the date this feedback is associated with
	 */
	public Feedback(String message, Site site, Date date) {
		mMessage = message;
		mSite = site;
		mDate = date;
	}

	/**
	 * Submits the feedback in the background
	 */
	public void submit() {
		// This feedback acts as its own listener, so the outcome goes to its cache handlers.
		FeedbackSubmitter submitter = new FeedbackSubmitter(this, this);
		submitter.execute();
	}

	/**
	 * Called by FeedbackSubmitter onPostExecute on success. Removes the
	 * feedback from the cache.
	 */
	public void onFeedbackPosted(FeedbackSubmitter submitter) {
		// A failed item resubmitted and then posted is removed here; one posted on its first try
		// is never in the cache.
		if (mCache.contains(this)) {
			mCache.remove(this);
		}
	}

	/**
	 * Called by FeedbackSubmitter onPostExecute on failure. Adds the feedback
	 * to the cache.
	 */
	public void onFeedbackFailed(FeedbackSubmitter submitter) {
		// A failure on a retry finds the object already in the cache, so it is kept there once.
		if (!mCache.contains(this)) {
			mCache.add(this);
		}
	}

	/**
	 * Provides the site which the feedback is associated with
	 * 
	 * @return the site
	 */
	public Site getSite() {
		return mSite;
	}

	/**
	 * Provides the user's feedback
	 * 
	 * @return feedback message
	 */
	public String getMessage() {
		return mMessage;
	}
	
	/**
	 * Provides the date the feedback is associated with.
	 * 
	 * @return the date
	 */
	public Date getDate() {
		return mDate;
	}

	/**
	 * Posts feedback from the cache
	 */
	public static void postCachedFeedback() {
		// Only starts the submissions; the cache changes later in onPostExecute on the main
		// thread, not during this loop.
		for (Feedback f : mCache) {
			f.submit();
		}
	}
}

package com.galrelio.trainer.stubs;

import android.content.Context;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the Play Store's in-app review: the review library's own FakeReviewManager. */
@Implements(ReviewManagerFactory.class)
public class ShadowReviewManagerFactory {

	@Implementation
	protected static ReviewManager create(Context context) {
		return new FakeReviewManager(context);
	}
}

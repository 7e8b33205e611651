/*
 * Stand-in for the Facebook SDK's error, handed to Facebook.DialogListener.onFacebookError.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
}

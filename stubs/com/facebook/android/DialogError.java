/*
 * Stand-in for the Facebook SDK's dialog error, handed to Facebook.DialogListener.onError.
 */
package com.facebook.android;

public class DialogError extends Throwable {
}

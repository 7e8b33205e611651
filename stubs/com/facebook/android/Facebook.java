/*
 * Stand-in for the Facebook SDK's sign-in client, which needs Facebook's servers: authorize signs
 * in at once, without a dialog or the network, and request answers "me" with that account.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

	/** The one account the stand-in signs in. */
	private static final String ACCOUNT_NAME = "Local Driver";

	private final String appId;
	private String accessToken;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		accessToken = appId + "|" + System.currentTimeMillis();
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	/**
	 * Answers "me" for a request that carries a token; anything else fails as the server would.
	 */
	public String request(String graphPath, Bundle params, String httpMethod) throws MalformedURLException, IOException, JSONException {
		String token = params.getString("access_token");
		if (!"me".equals(graphPath) || token == null || token.length() == 0) {
			throw new FileNotFoundException(graphPath);
		}
		return new JSONObject().put("name", ACCOUNT_NAME).toString();
	}
}

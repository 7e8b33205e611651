/*
 * Shows the Facebook menu and runs the Facebook login for the TwoFastOneFurious activity. The menu
 * changes with the stored token: with no token it offers the app wall and sign-in; with a token it
 * offers the app wall, sign-out and the user's profile. Sign-in calls autorizeFacebook, which on
 * success stores the token, bumps the shared session id, then loads the user's name and posts a
 * welcome message on the very first connection. Sign-out only clears the stored token and resets
 * the name label.
 */
package com.evverex.she.speedMania;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

public class FacebookNameLoginWall
	{
		public void chooser(final TwoFastOneFurious activity, final Facebook facebook)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Facebook");

				// Built once when the dialog opens, and the click handler uses its length to tell
				// which meaning option 1 has.
				final String[] label;

				if (ConfigurationPreferences.getMe().getFacebookAuthToken()
						.length() == 0)
					label = new String[] {
							activity.getString(R.string.AppWall),
							activity.getString(R.string.SignIn), };
				else
					label = new String[] { activity.getString(R.string.AppWall),
							activity.getString(R.string.SignOut),
							activity.getString(R.string.WallProfile), };
				// Item 0 starts checked, and a tap acts at once and closes the dialog instead of
				// waiting for a confirm button.
				builder.setSingleChoiceItems(label, 0,
						new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int which)
									{
										dialog.dismiss();
										switch (which)
											{
												// Both menu forms start with the app wall, so index
												// 0 always opens it in a browser.
												case 0 :
													{
														Intent intent = new Intent(
																Intent.ACTION_VIEW,
																Uri.parse("http://m.facebook.com/stories.php?tab=app_YOUR_FACEBOOK_APP_ID"));
														activity.startActivity(intent);
													}
													break;

												case 1 :
													// two entries means not signed in yet
													if (label.length == 2)
														autorizeFacebook(
																activity,
																facebook);
													else
													{
														// Signing out clears only the stored token and the
														// name label; the session id is not changed here.
														ConfigurationPreferences
																.getMe()
																.setFacebookToken(
																		"");
														activity.facebookNameScrollingView
																.setText("facebook");
													}
													break;
												// Only reachable in the three-item menu shown while
												// a token is stored.
												case 2 :
													{
														Intent intent = new Intent(
																Intent.ACTION_VIEW,
																Uri.parse("http://m.facebook.com/"));
														activity.startActivity(intent);

													}
													break;
											}

									}
							});
				builder.setNegativeButton(activity.getString(R.string.Annulla),
						null);
				builder.show();
			}

		public void autorizeFacebook(final TwoFastOneFurious _activity,
				final Facebook _facebook)
			{
				// Asks for permission to publish to and read the user's stream; the request code
				// identifies the login result when it returns to the activity.
				_facebook.authorize(_activity, new String[] {
						"publish_stream", "read_stream" }, 123456,
						new Facebook.DialogListener()
							{
								public void onComplete(Bundle values)
									{
										// The token is saved before anything else, so the
										// emptiness check below sees the value Facebook just
										// returned.
										ConfigurationPreferences.getMe().setFacebookToken(_facebook.getAccessToken());
										
										// The session id is incremented on every successful login,
										// matching the increment made when an auto-post setting
										// changes.
										int sessionId = ConfigurationPreferences
												.getMe().getSessionId();
								 
										++sessionId;
								 
										ConfigurationPreferences
												.getMe()
												.setSessionId(sessionId);										
										
										if (ConfigurationPreferences.getMe()
												.getFacebookAuthToken()
												.length() != 0)
											_activity.new GetName()
													.execute(null, null);
										else
											_activity.facebookNameScrollingView
													.setText("");	
										
										// The flag is cleared before the welcome post is started,
										// so a second login does not post again.
										if (ConfigurationPreferences.getMe().getFirstConnection())
										{
											ConfigurationPreferences.getMe().setFirstConnection();
											// PostOnFacebook gets ten strings, with the Welcome
											// text passed twice and "1" in the seventh position.
											_activity.new PostOnFacebook().execute(new String[] {_activity.getString(R.string.Welcome),_activity.getString(R.string.Welcome), "",null,null,null,"1","","",""});
										}
									}

								public void onFacebookError(FacebookError e)
									{
										// Both error callbacks show the same network-unreachable
										// alert; cancelling the login shows nothing.
										Library.securedAlert(
												_activity,
												_activity
														.getString(R.string.networkunreachable));
									}

								public void onError(DialogError e)
									{
										Library.securedAlert(
												_activity,
												_activity
														.getString(R.string.networkunreachable));
									}

								public void onCancel()
									{
									}
							});
			}
	}

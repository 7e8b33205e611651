/*
 * Builds a speedometer screen from the JSON layout in the app's files directory, then drives it
 * from GPS fixes through self-rescheduling Handler loops. onLocationChanged keeps the latest fix
 * in _location and appends its speed in m/s to _speed; runnable averages and empties that vector
 * into currentAverageSpeed, and runnableGUI steps rampingSpeed towards that average, redraws the
 * speed, record and chart labels and stores per-area records through EngineSql. runnableLocation
 * resolves a place label in a background task, caching it by a coordinate key.
 * runnablePostFacebook reads unpublished records and hands each to PostOnFacebook, whose result
 * moves the record's published flag between "0", "2" and "1", while the shared posting field makes
 * later rounds wait. The layout handlers must run in onCreate before the loops start, because the
 * loops write to the views those handlers store in fields.
 */
package com.evverex.she.speedMania;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.evverex.she.SQL.EngineSql;
import com.evverex.she.SQL.MyLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that is also the LocationListener registered in startListening, so GPS fixes arrive
 * directly on this object.
 */
public class TwoFastOneFurious extends BaseActivity implements
		LocationListener {

	/**
	 * Parsed ui.json; its "default" object supplies the design size, the background file name and
	 * the list of views to build.
	 */
	private JSONObject ui;
	/**
	 * Set in handleDigitalLabel for the view named fbName; GetName and onActivityResult write the
	 * account name or "facebook" into it.
	 */
	public TextScrollingView facebookNameScrollingView;
	private ImageView imgTutorial;
	private LocationManager myManager;
	/**
	 * Highest rampingSpeed reached in this session, in m/s; parseSpeedForChart divides it into 16
	 * bands.
	 */
	public  double absoluteMaxSpeed;
	/**
	 * Mean of the speeds collected since the previous run of runnable, in m/s; the target that
	 * runnableGUI moves rampingSpeed towards, kept unchanged while no new fixes arrive.
	 */
	private double currentAverageSpeed = 0;
	/**
	 * Speed currently displayed, in m/s, moved 0.28 per GUI tick; it is also the value saved as a
	 * record and the threshold test for automatic posting.
	 */
	private double rampingSpeed = 0;
	/**
	 * Starts empty so the location label's tap handler treats the place as unknown until
	 * runnableLocation fills it.
	 */
	private String labelCity = "";
	/**
	 * Filled together with labelCity and addressBook by runnableLocation; each falls back to the
	 * coordinate key when geocoding gives too little.
	 */
	private String city;
	private String addressBook;
	private ImageView imageWarning;
	private ImageView imageSpeedLimit;
	private TextScrollingView chartScrollingView;
	private TextScrollingView maxSpeedScrollingView;
	private TextScrollingView speedScrollingView;
	private TextScrollingView currentLocationScrollingView;
	private TextScrollingView currentWarningScrollingView;
	private ImageView imageViewAvatar;
	/**
	 * Read in onCreate and re-read in onActivityResult; runnablePostFacebook does nothing while
	 * both are false.
	 */
	private boolean autoPostUserWall;
	private boolean autoPostAppWall;
	private TextScrollingView currentLimitScrollingView;

	/**
	 * Each Handler drives one self-rescheduling loop: averaging, display, place lookup and
	 * posting.
	 */
	Handler handler;
	Handler handlerGUI;
	Handler handlerLocation;
	Handler handlerPostFacebook;

	/**
	 * Speeds in m/s appended on every fix; runnable replaces it with a fresh vector after
	 * averaging so each mean covers only new fixes.
	 */
	Vector<Double> _speed;

	/**
	 * Stays null until the first runnableGUI run, which creates it and starts the chart loop
	 * exactly once.
	 */
	Handler handlerChart = null;

	/**
	 * Design-space size from ui.json; adaptCoordinateToScreen scales every layout coordinate by
	 * screen size over these values.
	 */
	private float originalWidth;
	private float originalHeight;
	private AbsoluteLayout absoluteLayout;

	/**
	 * Single SDK client shared by login, the name request in getName and the token set in
	 * PostOnFacebook.
	 */
	Facebook facebook = new Facebook(StaticVariable.appId);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title bar must be dropped before setContentView, which is called further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The same preference is read by adaptCoordinateToScreen to decide whether 35 pixels are
		// reserved at the top.
		if (ConfigurationPreferences.getMe().getGenericBooleanPreferences(
				"fullScreen")) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		File dir = getFilesDir();

		// The FrameLayout stacks the tutorial image over the dashboard so it can simply be hidden
		// later.
		FrameLayout fl = new FrameLayout(this);

		absoluteLayout = new AbsoluteLayout(this);

		// With banners on, a vertical LinearLayout puts the ad above the dashboard; the 75-pixel
		// banner height is why the tutorial padding and adaptCoordinateToScreen also use 75.
		if (StaticVariable.adsBanner) {
			LinearLayout linLay = new LinearLayout(this);
			linLay.setOrientation(LinearLayout.VERTICAL);
			addAds(linLay);
			linLay.addView(absoluteLayout);
			fl.addView(linLay);
		} else {
			fl.addView(absoluteLayout);
		}

		// Inizio tutorial
		imgTutorial = new ImageView(this);

		// The tutorial image is loaded from the files directory, not from resources.
		imgTutorial.setImageDrawable(Drawable.createFromPath(getFilesDir()
				+ "/Help.png"));
		imgTutorial.setScaleType(ScaleType.FIT_XY);

		int pad = 0;
		if (StaticVariable.adsBanner) {
			pad = 75;
		}

		imgTutorial.setPadding(0, pad, 0, 25);

		fl.addView(imgTutorial);

		setContentView(fl);

		// Hides the tutorial overlay after 5 seconds.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				imgTutorial.setVisibility(View.GONE);
			}
		}, 5000);

		// In the limited edition, 15 seconds after start the authorization flow opens if no access
		// token is stored.
		if (StaticVariable.limitedEdition) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (ConfigurationPreferences.getMe()
							.getFacebookAuthToken().length() == 0) {
						new FacebookNameLoginWall().autorizeFacebook(
								TwoFastOneFurious.this, facebook);
					}
				}
			}, 15000);
		}

		// FINE tutorial
		StaticVariable.enabledMiles = ConfigurationPreferences.getMe()
				.getGenericBooleanPreferences("enabledMiles");
		// se abilitato mantiene lo schermo acceso anche senza tocco
		absoluteLayout.setKeepScreenOn(ConfigurationPreferences.getMe()
				.getGenericBooleanPreferences("disableDim"));

		autoPostUserWall = ConfigurationPreferences.getMe()
				.getGenericBooleanPreferences("fbAutoPost");
		autoPostAppWall = ConfigurationPreferences.getMe()
				.getGenericBooleanPreferences("fbAutoPostWallApp");

		// Any failure while parsing below is swallowed, which leaves the view fields unassigned.
		String uiString = FlashAccess.txtLoader(dir + "/ui.json");

		try {
			ui = new JSONObject(uiString);

			// The design size must be read before any handler runs, because
			// adaptCoordinateToScreen divides by it.
			originalWidth = ui.getJSONObject("default")
					.getInt("contentWidth");
			originalHeight = ui.getJSONObject("default").getInt(
					"contentHeight");

			String background = ui
					.getJSONObject("default")
					.getString("contentBackground");
			absoluteLayout.setBackgroundDrawable(Drawable
					.createFromPath(dir + "/" + background));

			// Inserisco elementi
			JSONArray viewsJA = ui.getJSONObject("default").getJSONArray(
					"views");
			// Each view is dispatched by its "class" value; unknown classes are skipped without
			// error.
			for (int i = 0; i < viewsJA.length(); i++) {
				JSONObject view = viewsJA.getJSONObject(i);

				String classS = view.getString("class");

				if (classS.equals("UIButton")) {
					handleImage(view);
				}

				if (classS.equals("UIDigitalLabel")) {
					handleDigitalLabel(view);
				}

				if (classS.equals("UIChartSimpleHistogram")) {
					handleChart(view);
				}
			}

		} catch (Exception e) {
			// Nothing
		}

		// ui.json must define digital labels named currentLocation and maxSpeed, since both are
		// used here without a check.
		currentLocationScrollingView.setText("Please Wait"); 

		// The records screen is reachable from the record label only outside the limited edition.
		if (!StaticVariable.limitedEdition) {
			maxSpeedScrollingView.getView().setOnClickListener(
					new OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(TwoFastOneFurious.this,
									Records.class);
							startActivityForResult(intent, RECORDS);
						}
					});
		}

		// The location manager is kept so stopListening can remove the updates requested in
		// startListening.
		myManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		_speed = new Vector<Double>();

		startListening();

		// The averaging, display and place loops first run after 2 seconds; posting first runs
		// after 30 seconds (2000 × 15).
		handler = new Handler();
		handler.postDelayed(runnable, 2000);

		handlerGUI = new Handler();
		handlerGUI.postDelayed(runnableGUI, 2000);

		handlerLocation = new Handler();
		handlerLocation.postDelayed(runnableLocation, 2000);

		handlerPostFacebook = new Handler();
		handlerPostFacebook.postDelayed(runnablePostFacebook, 2000 * 15);

		// Fetches the account name in the background; onPostExecute writes it into
		// facebookNameScrollingView.
		new GetName().execute(null, null);

		maxSpeedScrollingView.setText("0 \u00a7");
	}

	/**-------------------------------------------------------------------------------**/

	private void handleChart(JSONObject viewJO) {
		// Adds the histogram view at its scaled position; only a view named speedHistory becomes
		// the target of runnableChart.
		try {
			int x = viewJO.getInt("x");
			int y = viewJO.getInt("y");
			int w = viewJO.getInt("w");
			int h = viewJO.getInt("h");

			// Position and size both go through the same scaling, so the view keeps its share of
			// the design area on any screen.
			int resultCoo[] = adaptCoordinateToScreen(x, y);
			int resultDim[] = adaptCoordinateToScreen(w, h);
			
			// The initial text has the same "#n" form that parseSpeedForChart produces later.
			TextScrollingView scrollingView = new TextScrollingView("#0 ", this, resultDim[0], resultDim[1], true, false);
			View view = scrollingView.getView();
			
			view.setLayoutParams(new AbsoluteLayout.LayoutParams(resultDim[0], resultDim[1], resultCoo[0], resultCoo[1]));
			absoluteLayout.addView(view);


			if (viewJO.getString("name").equals("speedHistory")) {
				chartScrollingView = scrollingView;
			}
		} catch (Exception e) {
			// Nothing
		}
	}

	/**
	 * Creates a TextScrollingView at the scaled position and, by its "name", keeps it in a field
	 * and wires its tap action.
	 */
	private void handleDigitalLabel(JSONObject viewJO) {
		try {
			int x = viewJO.getInt("x");
			int y = viewJO.getInt("y");
			int w = viewJO.getInt("w");
			int h = viewJO.getInt("h");

			int resultCoo[] = adaptCoordinateToScreen(x, y);
			int resultDim[] = adaptCoordinateToScreen(w, h);

			String name = viewJO.getString("name");
			
			TextScrollingView scrollingView;
			// The speed label never scrolls; every other label scrolls unless the textNotScroll
			// preference is set.
			if(name.equals("currentSpeed")) {
				scrollingView = new TextScrollingView(" ", this, resultDim[0], resultDim[1], false, false);
			}
			else {
				scrollingView = new TextScrollingView(" ", this, resultDim[0], resultDim[1], false,  !ConfigurationPreferences.getMe().getGenericBooleanPreferences("textNotScroll"));						
			}
			View view = scrollingView.getView();

			view.setLayoutParams(new AbsoluteLayout.LayoutParams(
					resultDim[0], resultDim[1], resultCoo[0], resultCoo[1]));
			absoluteLayout.addView(view);

			if (name.equals("fbName")) {

				facebookNameScrollingView = scrollingView;

				facebookNameScrollingView.setText("facebook");

				facebookNameScrollingView.getView().setOnClickListener(
						new OnClickListener() {
							public void onClick(android.view.View v) {
								new FacebookNameLoginWall().chooser(
										TwoFastOneFurious.this, facebook);
							}
						});
			}

			// Tapping the place label needs a stored token; with one, and once a place is known,
			// it asks before posting the location by hand.
			if (name.equals("currentLocation")) {

				currentLocationScrollingView = scrollingView;
				currentLocationScrollingView.getView().setOnClickListener(
						new OnClickListener() {
							public void onClick(View v) {

								if (ConfigurationPreferences.getMe()
										.getFacebookAuthToken().length() <= 0) {
									Library.securedAlert(
											TwoFastOneFurious.this,
											getString(R.string.ThisFeatureRequireFacebookConnection));
								} else {

									// Nothing happens until runnableLocation has filled both
									// labelCity and addressBook.
									if (labelCity.length() == 0 || addressBook.length() == 0) {
										// location not known yet, nothing to post
									} else {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												TwoFastOneFurious.this);

										builder.setTitle(getString(R.string.app_name));

										builder.setMessage(getString(R.string.DoYouWantToPostLocation));

										builder.setPositiveButton(
												getString(R.string.PostLocation),
												new android.content.DialogInterface.OnClickListener() {

													public void onClick(
															DialogInterface dialog,
															int which) {

														try {

															String message = getString(R.string.ImIn);

															// With the privacy preference on, the message uses
															// addressBook; otherwise labelCity.
															if (ConfigurationPreferences
																	.getMe()
																	.getGenericBooleanPreferences(
																			"privacy")) {
																message = message
																		.replace(
																				"#1",
																				addressBook);
															} else {
																message = message
																		.replace(
																				"#1",
																				labelCity);
															}

															// StaticVariable.avatar is set when handleImage
															// builds the avatar view; if it was never set, this
															// throws and the catch below drops the post.
															message = message
																	.replace(
																			"#2",
																			StaticVariable.avatar
																					.getString("label"));

															String lat = String.valueOf(_location.getLatitude());
															String lon = String.valueOf(_location.getLongitude());

															// Keeps the point plus two digits of each
															// coordinate, e.g. 45.123456 and 9.87654 give
															// "45.12,9.87"; a value with fewer than two decimals
															// throws and the post is dropped.
															String stringKey = lat
																	.substring(
																			0,
																			lat.indexOf(".") + 3)
																	+ ","
																	+ lon.substring(
																			0,
																			lon.indexOf(".") + 3);

															// Current time in GMT, formatted "yyyy-MM-dd
															// HH:mm:ss" and then given a T in place of the
															// space.
															Calendar cal = new GregorianCalendar(
																	TimeZone.getTimeZone("GMT"));
															SimpleDateFormat dateFormat = new SimpleDateFormat(
																	"yyyy-MM-dd HH:mm:ss");
															dateFormat.setTimeZone(cal.getTimeZone());

															String rawTime = dateFormat
																	.format(cal
																			.getTime())
																	.replace(
																			" ",
																			"T");

															// Argument order for PostOnFacebook: message,
															// success text, failure text, key, time, speed,
															// manual "1" (always posts to the user wall) and
															// record "0" (the published flag is left untouched),
															// then limit and warning icons.
															new PostOnFacebook()
																	.execute(
																			new String[] {
																					message,
																					getString(R.string.Published),
																					getString(R.string.networkunreachable),
																					stringKey,
																					rawTime,
																					String.valueOf(rampingSpeed) /* 5 */,
																					"1",
																					"0",
																					ConfigurationPreferences
																							.getMe()
																							.getSpeedLimitIcon(),
																					ConfigurationPreferences
																							.getMe()
																							.getWarningIcon() });

														} catch (Exception e) {
															// Nothing
														}
													}

												});// positive button

										builder.setNegativeButton(
												getString(R.string.Annulla),
												null);

										builder.show();
									}

								}

							}
						});
			}

			// Shows "Good" when no warning label is stored; onActivityResult applies the same rule
			// after each return.
			if (name.equals("currentWarning")) {

				currentWarningScrollingView = scrollingView;

				if (ConfigurationPreferences.getMe().getWarningLabel().length() == 0) {
					currentWarningScrollingView.setText("Good");
				} else {
					currentWarningScrollingView.setText(ConfigurationPreferences
							.getMe().getWarningLabel());
				}

				currentWarningScrollingView.getView().setOnClickListener(
						new OnClickListener() {
							public void onClick(View arg0) {
								Intent intent = new Intent(
										TwoFastOneFurious.this, Warning.class);
								// Every sub-screen is started with the RECORDS request code, so
								// onActivityResult refreshes the labels whichever screen returns.
								startActivityForResult(intent, RECORDS);
							}
						});
			}

			if (name.equals("currentLimit")) {
				currentLimitScrollingView = scrollingView;
                    			// Shows "No Limit" when no speed limit label is stored, matching
                    			// the fallback in onActivityResult.
                    			if (ConfigurationPreferences.getMe().getSpeedLimitLabel().length() == 0) {
                    				currentLimitScrollingView.setText("No Limit");
                    			} else {
                    				currentLimitScrollingView.setText(ConfigurationPreferences.getMe().getSpeedLimitLabel());
                    			}

                    			currentLimitScrollingView.getView().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
                        				Intent intent = new Intent(TwoFastOneFurious.this,
                        						SpeedLimit.class);
		
		                          				startActivityForResult(intent,RECORDS);
                        			}
                    			});  
			}
			
			if (name.equals("maxSpeed")) {
				maxSpeedScrollingView = scrollingView;
			}

			if (name.equals("currentSpeed")) {
				speedScrollingView = scrollingView;
				// Initial text already padded to three characters like the values runnableGUI
				// writes.
				speedScrollingView.setText("  0\u00a7");
			}
		} catch (Exception e) {
			// A label whose JSON lacks any field throws before addView and is simply not created.
			e.getMessage();
			// Nothing
		}
	}

	/**
	 * Adds an image view at its scaled position from the named file; views named warningIcon,
	 * limitIcon, settings and avatar then get their own picture and tap action.
	 */
	private void handleImage(JSONObject viewJO) {
		File dir = getFilesDir();
		try {
			int x = viewJO.getInt("x");
			int y = viewJO.getInt("y");
			int w = viewJO.getInt("w");
			int h = viewJO.getInt("h");

			int resultCoo[] = adaptCoordinateToScreen(x, y);
			int resultDim[] = adaptCoordinateToScreen(w, h);

			ImageView imageView = new ImageView(this);

			imageView.setLayoutParams(new AbsoluteLayout.LayoutParams(
					resultDim[0], resultDim[1], resultCoo[0], resultCoo[1]));

			// This picture is replaced below for the warning, limit and avatar views.
			imageView.setImageDrawable(Drawable.createFromPath(dir + "/" + viewJO.getString("image")));
			imageView.setScaleType(ScaleType.FIT_XY);
			absoluteLayout.addView(imageView);

			if (viewJO.getString("name").equals("warningIcon")) {
				// Warning picture lookup order: stored icon name, then stored label name, then
				// alert_off.png.
				Bitmap bitmap = BitmapFactory.decodeFile(dir + "/" + ConfigurationPreferences.getMe().getWarningIcon() + ".png");
				if (bitmap == null) {
					bitmap = BitmapFactory.decodeFile(dir + "/" + ConfigurationPreferences.getMe().getWarningLabel() + ".png");
				}

				if (bitmap == null) {
					bitmap = BitmapFactory.decodeFile(dir + "/alert_off.png");
				}

				imageView.setImageBitmap(bitmap);
				imageWarning = imageView;
				imageWarning.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						Intent intent = new Intent(TwoFastOneFurious.this,
								Warning.class);
						startActivityForResult(intent, RECORDS);
					}
				});
			}

			if (viewJO.getString("name").equals("limitIcon")) {
				// Limit picture lookup order: stored icon name, then stored label name, then No
				// Limit.png.
				Bitmap bitmap = BitmapFactory.decodeFile(dir + "/" + ConfigurationPreferences.getMe().getSpeedLimitIcon() + ".png");

				if (bitmap == null) {
					bitmap = BitmapFactory.decodeFile(dir + "/" + ConfigurationPreferences.getMe().getSpeedLimitLabel() + ".png");
				}

				if (bitmap == null) {
					bitmap = BitmapFactory.decodeFile(dir + "/No Limit.png");
				}

				imageView.setImageBitmap(bitmap);
				imageSpeedLimit = imageView;
				imageSpeedLimit.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						Intent intent = new Intent(TwoFastOneFurious.this,
								SpeedLimit.class);
						startActivityForResult(intent, RECORDS);
					}
				});
			}

			if (viewJO.getString("name").equals("settings")) {
				imageView.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						Intent intent = new Intent(TwoFastOneFurious.this,
								ConfigurationActivity.class);
						startActivityForResult(intent, RECORDS);
					}
				});
			}

			if (viewJO.getString("name").equals("avatar")) {
				// The avatar comes from the first element of the chooser JSON, indexed by the
				// stored avatar index; an index outside its values array throws, the catch absorbs
				// it and StaticVariable.avatar is not set here.
				String chooserString = FlashAccess
						.txtLoader(dir + "/TFOFAvatarChooser.json");
				JSONObject chooser = new JSONArray(chooserString)
						.getJSONObject(0);
				JSONArray valuesJA = chooser.getJSONArray("values");

				StaticVariable.avatar = valuesJA.getJSONObject(ConfigurationPreferences.getMe()
						.getAvatar());

				Bitmap bitmap = BitmapFactory.decodeFile(dir + "/" + StaticVariable.avatar.getString("label") + ".png");

				// car.png is shown when no picture matches the avatar's label.
				if (bitmap == null) {
					imageView.setImageBitmap(BitmapFactory.decodeFile(dir + "/car.png"));
				} else {
					imageView.setImageBitmap(bitmap);
				}

				imageViewAvatar = imageView;

				// In the limited edition the avatar view has no tap action.
				if (StaticVariable.limitedEdition) {
					// Limited edition non permette la gestione
					// dell'avatar
				} else {
					imageView.setOnClickListener(new OnClickListener() {
						public void onClick(View arg0) {
							Intent intent = new Intent(TwoFastOneFurious.this,
									Avatar.class);
							startActivityForResult(intent, RECORDS);
						}
					});
				}
			}

			if (viewJO.getString("name").equals("maxSpeedIcon")) {

			}
		} catch (Exception e) {
			e.getMessage();
			// Nothing
		}
	}

	/**
	 * Scales a design-space pair to screen pixels: x by width over originalWidth, y by the usable
	 * height over originalHeight. Example: design 320×480, screen 480×800, not fullscreen, no ads:
	 * usable height 765, so (160, 240) becomes (240, 382).
	 */
	int[] adaptCoordinateToScreen(float x, float y) {

		// 35 pixels are taken off the height when the fullscreen preference is off, and 75 more
		// for the ad banner.
		int diff = 0;

		if (!ConfigurationPreferences.getMe().getGenericBooleanPreferences(
				"fullScreen")) {
			diff = 35;
		}

		if (StaticVariable.adsBanner) {
			diff += 75;
		}

		Display display = getWindowManager().getDefaultDisplay();
		float width = display.getWidth();// deprecated
		float height = display.getHeight() - diff;// deprecated

		// Target result
		int xRes = (int) (width * x / originalWidth);
		// The cast truncates, so 382.5 becomes 382.
		int yRes = (int) (height * y / originalHeight);

		int[] result = new int[2];
		result[0] = xRes;
		result[1] = yRes;

		return result;
	}

	/**
	 * Converts m/s to the display unit and truncates: 10 m/s gives 36 km/h, or 22 mph with miles
	 * enabled; negative results become 0.
	 */
	int convertSpeedToUserUnit(double speed) {
		int tmp;

		if (!StaticVariable.enabledMiles) {
			tmp = (int) (3.6 * speed);
		} else {
			tmp = (int) (2.236936 * speed);
		}

		if (tmp <= 0) {
			tmp = 0;
		}

		return tmp;
	}

	/**
	 * Requests the "me" object with the token and stores its name; on any failure it falls back to
	 * the name saved earlier and returns false only when none is saved, which makes GetName retry.
	 */
	boolean getName(String accessToken) {
		boolean mreturn = true;

		Bundle params = new Bundle();
		params.putString("access_token", accessToken);

		// The shown name is reset to a space before the request so a stale name is not kept.
		StaticVariable._name = " ";

		try {
			String resp = facebook.request("me", params, "GET");
 
			// The name is saved to preferences so later failures can still show it.
			String name = new JSONObject(resp).optString("name");

			if (name != null) {
				ConfigurationPreferences.getMe().setFacebookName(name);
				StaticVariable._name = name;
			} else {
				String tmp = ConfigurationPreferences.getMe().getFacebookName();

				if (tmp.length() > 0) {
					StaticVariable._name = tmp;
				} else {
					mreturn = false;
				}
			}
		} catch (FileNotFoundException exception) {
			String tmp = ConfigurationPreferences.getMe().getFacebookName();

			if (tmp.length() > 0) {
				StaticVariable._name = tmp;
			} else {
				exception.getMessage(); 
				mreturn = false;
			}
		} catch (MalformedURLException exception) {

			String tmp = ConfigurationPreferences.getMe().getFacebookName();

			if (tmp.length() > 0) {
				StaticVariable._name = tmp;
			} else {
				exception.getMessage();
				mreturn = false;
			}

		} catch (IOException exception) {

			String tmp = ConfigurationPreferences.getMe().getFacebookName();

			if (tmp.length() > 0) {
				StaticVariable._name = tmp;
			} else {
				exception.getMessage();
				mreturn = false;
			}

		} catch (JSONException e) {
			String tmp = ConfigurationPreferences.getMe().getFacebookName();

			if (tmp.length() > 0) {
				StaticVariable._name = tmp;
			} else {
				mreturn = false;
			}

		} catch (Exception e) {
			String tmp = ConfigurationPreferences.getMe().getFacebookName();

			if (tmp.length() > 0) {
				StaticVariable._name = tmp;
			} else {
				mreturn = false;
			}
		}

		return mreturn;
	}

	// Automatic tasks

	// Averages the collected GPS speeds and refreshes the location label
	Runnable runnable = new Runnable() {

		// Averages the speeds collected since its last run and refreshes the place label for
		// low-accuracy fixes.
		public void run() {

			// With no fix yet it retries after 3 seconds.
			if (_location == null) {
				// no valid data, wait
				handler.postDelayed(runnable, 3000);
			} else {

				// At 48 m or worse accuracy the label is written here; better fixes are labelled
				// by runnableLocation's onPostExecute, so each fix is labelled by one of them.
				if (_location.getAccuracy() >= 48) {

					if (ConfigurationPreferences.getMe()
							.getGenericBooleanPreferences("privacy")
							&& addressBook != null) {
						currentLocationScrollingView.setText(addressBook);
					} else {
						currentLocationScrollingView.setText(labelCity);
					}

				}

				// Example: fixes of 10, 12 and 14 m/s give an average of 12; the next run starts
				// from an empty vector, 500 ms later, or 3 seconds later when no fix arrived.
				if (_speed.size() > 0) {
					// Mean of the contents of the vector
					currentAverageSpeed = 0;

					double sum = 0;

					for (int i = 0; i < _speed.size(); i++) {
						sum = sum + _speed.elementAt(i);
					}

					currentAverageSpeed = sum / _speed.size();
					_speed = new Vector<Double>();

					// rischedula dopo 500 ms

					handler.postDelayed(runnable, 500);

				} else {
					// no valid data, wait
					// 3 seconds
					handler.postDelayed(runnable, 3000);
				}

			}

		}
	};

	// Updates the speed histogram
	Runnable runnableChart = new Runnable() {
		// Redraws the histogram from rampingSpeed every 200 ms.
		public void run() {
			chartScrollingView.setText(parseSpeedForChart());

			handlerChart.postDelayed(runnableChart, 200);

		}
	};

	// Animates the displayed speed towards the average speed and stores new records
	Runnable runnableGUI = new Runnable() {

		// Shows the stored record for the current area, saves a new one when the displayed speed
		// beats it, then steps the displayed speed one notch towards the average.
		public void run() {

			double record;

			if (_location != null) {

				String lat = String.valueOf(_location.getLatitude());
				String lon = String.valueOf(_location.getLongitude());

				// The key precision comes from the slidePrecisionMap preference through
				// createStringkey.
				String stringKey = createStringkey(lat, lon);

				record = EngineSql.getRecord(stringKey); 

				maxSpeedScrollingView.setText(convertSpeedToUserUnit(record) + " \u00a7");
 

				// 0.30 m/s is about 1 km/h, so no record is saved while standing still.
				if (rampingSpeed > 0.30) { 

					// A record is saved only when it beats the stored one by more than 0.001 m/s,
					// and is saved with published false so the posting loop picks it up.
					if (rampingSpeed > (record + 0.001)) {
						maxSpeedScrollingView.setText(convertSpeedToUserUnit(rampingSpeed) + " \u00a7");
						
						EngineSql
								.insertRecord(
										lat,
										lon,
										stringKey,
										city,
										labelCity,
										ConfigurationPreferences.getMe()
												.getWarningIcon(),
										ConfigurationPreferences.getMe()
												.getSpeedLimitIcon(),
										false, rampingSpeed, addressBook);
						MyLog.saveLog(stringKey + " " + rampingSpeed + " false", "runnableGUI + insertRecord");
					}

					if (rampingSpeed > absoluteMaxSpeed) {
						absoluteMaxSpeed = rampingSpeed;
					}

				}
			}

			// 300 ms is the tick when the displayed speed already equals the average.
			int interval = 300;

			// Each step is 0.28 m/s, about 1 km/h; ticks are 50 ms while more than 8.4 m/s (30
			// steps) away, then 100 ms.
			if (rampingSpeed < currentAverageSpeed) {
				rampingSpeed = rampingSpeed + 0.28;
				
				String tmp = String.valueOf(convertSpeedToUserUnit(rampingSpeed));
				
				// Left-pads to three characters: "5" becomes "  5" and "42" becomes " 42".
				if(tmp.length() == 1) {
					tmp  = "  " + tmp;
				}
				if(tmp.length() == 2) {
					tmp  = " " + tmp;
				}				
				
				speedScrollingView.setText(tmp + "\u00a7");

				if ((currentAverageSpeed - rampingSpeed) > 8.4) {
					interval = 50;
				} else {
					interval = 100;
				}
			}

			// Because this test follows the increase, a step that overshoots the average is undone
			// in the same run, so the value settles within 0.28 below the average.
			if (rampingSpeed > currentAverageSpeed) {
				rampingSpeed = rampingSpeed - 0.28;
				
				String tmp = String.valueOf(convertSpeedToUserUnit(rampingSpeed));
				
				if(tmp.length() == 1) {
					tmp  = "  " + tmp;
				}
				if(tmp.length() == 2) {
					tmp  = " " + tmp;
				}

				speedScrollingView.setText(tmp + "\u00a7");

				interval = 50;
			}

			// The chart loop is started once, on the first display tick.
			if (handlerChart == null) {
				handlerChart = new Handler();
				handlerChart.post(runnableChart);
			}

			handlerGUI.postDelayed(runnableGUI, interval);
		}
	};

	// Resolves the current address every 10 seconds
	Runnable runnableLocation = new Runnable() {

		// Every 10 seconds resolves the place of the latest fix in a background task, using a
		// cache keyed by coordinates.
		public void run() {

			if (_location == null) {
				handlerLocation.postDelayed(runnableLocation, 3000);
			} else {

				// Background task, the geocoder may use the network
				class GetLocation extends AsyncTask<Object, Object, Boolean> {
					@Override
					protected Boolean doInBackground(Object... params) {
						String lat = String.valueOf(_location.getLatitude());
						String lon = String.valueOf(_location.getLongitude());

						// Cache key with three decimals, e.g. 45.123456 and 9.87654 give
						// "45.123,9.876".
						String stringKey = lat.substring(0, lat.indexOf(".")
								+ 4)
								+ ","
								+ lon.substring(0, lon.indexOf(".") + 4);

							String addressBookTmp = EngineSql
									.getGeocitiesAddressBook(stringKey); 
							
						// A cached entry is used only when it is non-empty and has no "@";
						// otherwise the Geocoder is asked again.
						if (addressBookTmp != null && addressBookTmp.length() > 0 && !addressBookTmp.contains("@")) {
							labelCity = EngineSql
									.getGeocities(stringKey); 

							city = EngineSql
									.getGeocitiesLocality(stringKey); 
							
							addressBook = addressBookTmp;							
							
						} else {

							Geocoder gcd = new Geocoder(TwoFastOneFurious.this,
									Locale.getDefault());

							String locality = null;
							String address = "";
							String sublocality = "";
							String postalCode = null;

							boolean exception = false;

							try {
								// Only the first address is read; an empty list is thrown so it
								// takes the same path as a lookup failure.
								List<Address> addresses = gcd.getFromLocation(
										_location.getLatitude(),
										_location.getLongitude(), 1);

								if (addresses.size() > 0) {
									locality = addresses.get(0).getLocality();
									sublocality = addresses.get(0)
											.getSubLocality();
									postalCode = addresses.get(0)
											.getPostalCode();

									address = addresses.get(0)
											.getThoroughfare();
								}

								else {
									throw new Exception();
								}

							} catch (Exception e) {
								// On failure the coordinate key becomes the label.
								labelCity = stringKey;
								exception = true;
							}

							// labelCity becomes locality plus postal code when present, e.g.
							// "Town, 12345".
							if (locality != null && locality.length() > 0) {
								labelCity = locality;
							}

							if (postalCode != null && postalCode.length() > 0) {
								labelCity = labelCity + ", " + postalCode;
							}

							city = locality;
							addressBook = generateAddressBook(locality,
									sublocality, address);
							 
							
							// fall back to the coordinates when the address is unusable
							
							if (addressBook.length() < 3 || labelCity.length() < 3
									|| city == null || city.length() < 3) {
								addressBook = stringKey;
								labelCity = stringKey;
								city = stringKey;

								exception = true;
							}

							// Only complete geocoding results are written to the cache.
							if (!exception) {
								EngineSql.insertGeocities(lat, lon, stringKey,
										city, labelCity, addressBook);
							}
						}

						return null;
					}

					@Override
					protected void onPostExecute(Boolean params) {

						// Only fixes better than 48 m update the label here; worse ones are
						// handled by runnable.
						if (_location.getAccuracy() < 48) {
							
							if ( ConfigurationPreferences.getMe()
									.getGenericBooleanPreferences("privacy")) {
								currentLocationScrollingView.setText(addressBook);
							}
							else {
								currentLocationScrollingView.setText(labelCity); 
							}							

						}

					}
				}

				// A new task starts every 10 seconds whether or not the previous one has finished.
				new GetLocation().execute(null, null);
				handlerLocation.postDelayed(runnableLocation, 10000);
			}

		}
	};

	/**
	 * Set true in PostOnFacebook.doInBackground and cleared in its onPostExecute;
	 * runnablePostFacebook skips its round while it is set.
	 */
	boolean posting = false;

	// Publishes the unpublished records on facebook
	Runnable runnablePostFacebook = new Runnable() {

		// Posts records not yet published, provided no post is in flight, automatic posting is on,
		// a token is stored and the displayed speed is above 0.30 m/s; every path reschedules
		// itself.
		public void run() {
			
			// 30 seconds between rounds, or 3 minutes with postEvery3Minutes on.
			int interval = 30000;

			if(ConfigurationPreferences.getMe().getGenericBooleanPreferences("postEvery3Minutes")) {
				interval = 180000;
			}
			

			if (posting == true) {
				handlerPostFacebook.postDelayed(runnablePostFacebook, interval);
				return;
			}

			if ((autoPostUserWall || autoPostAppWall) == false) {
				handlerPostFacebook.postDelayed(runnablePostFacebook, interval);
				return;
			}

			if (ConfigurationPreferences.getMe().getFacebookAuthToken().length() == 0) {
				handlerPostFacebook.postDelayed(runnablePostFacebook, interval);
				return;
			}

			if (rampingSpeed < 0.30) {
				handlerPostFacebook.postDelayed(runnablePostFacebook, interval);
				return;
			}

			// Each record is marked "2" before its post task starts; PostOnFacebook later sets "1"
			// on success or returns it to "0" otherwise.
			JSONArray recordNotPublished = EngineSql.getRecordNotPublished(); 

			if (recordNotPublished != null) {

				for (int i = 0; i < recordNotPublished.length(); i++) {
					try {

						JSONObject record = recordNotPublished.getJSONObject(i);

						String speedTmp = record.getString("speed");
						
						String rawSpeed = speedTmp;

						// Records store m/s: the raw value goes into the attachment, the converted
						// one into the message.
						speedTmp = String.valueOf(convertSpeedToUserUnit(Double.parseDouble(speedTmp)));

						String cityTmp = record.getString("city");
						String stringKey = record.getString("stringKey");
						String addressBook = record.getString("addressBook");
						String warning = record.optString("warning");
						String limit = record.optString("speedLimit");

						String label;

						if (StaticVariable.avatar == null) {
							label = "";
						} else {
							label = StaticVariable.avatar.getString("label");
						}

					    EngineSql.setPublished(stringKey, "2");
					    MyLog.saveLog(stringKey + "  2 ","runnablePostFacebook + setPublished");
                            
					    String unit;
					    
						if (!StaticVariable.enabledMiles) {
							unit = "km/h";
						} else {
							unit = "mph";
						}

						// Template placeholders: #1 speed with unit, #2 place, #3 avatar label, #4
						// local date and time.
						String message = getString(R.string.RecordSpeedAtNearCityAt); 
						message = message.replace("#1", speedTmp + " " + unit);
						message = message.replace("#3", label);
						
						if (ConfigurationPreferences.getMe()
								.getGenericBooleanPreferences("privacy")) {
							// With privacy on, the address replaces #2 and the "city " text is
							// removed from the template.
							message = message.replace("#2", addressBook);
							message = message.replace("city " , "");
						}
						
						else {
							message = message.replace("#2", cityTmp);
						}

						String time = record.optString("nowTime");

						// nowTime is parsed by Library.parseDate and shown in the device's own
						// date and time formats.
						time = DateFormat.getDateFormat(TwoFastOneFurious.this).format(Library.parseDate(time))
								+ "  " + DateFormat.getTimeFormat(TwoFastOneFurious.this).format(Library.parseDate(time));

						message = message.replace("#4", time);

						time = record.optString("nowTime");

						String rawTime = time;

						// The raw time sent in the attachment keeps the stored value with T in
						// place of the space.
						rawTime = rawTime.replace(" ", "T");

						// manual "0" means only the enabled walls are posted to; record "1" lets
						// the result update the published flag.
						new PostOnFacebook()
								.execute(new String[] {
										message,
										getString(R.string.RecordPublished),
										getString(R.string.networkunreachable),
										stringKey, rawTime, rawSpeed, "0",
										"1", limit, warning });

					} catch (Exception e) {
					}
				}

				handlerPostFacebook.postDelayed(runnablePostFacebook, interval);
				return;
			}

			handlerPostFacebook.postDelayed(runnablePostFacebook, interval);
		}
	};

	/**
	 * Background post; params carry message, success text, failure text, key, time, speed, manual
	 * flag, record flag, limit icon and warning icon, by index 0 to 9.
	 */
	class PostOnFacebook extends AsyncTask<String, Object, Integer> {

		private String trueMessage;
		private String falseMessage;
		private String stringKey;
		/**
		 * Only tasks created with record "1" change a record's published flag.
		 */
		private boolean record = true;

		@Override
		protected Integer doInBackground(String... params) {
			posting = true;

			facebook.setAccessToken(ConfigurationPreferences.getMe().getFacebookAuthToken());

			trueMessage = params[1];
			falseMessage = params[2];

			try {
				this.stringKey = params[3];
				this.record = params[7].equals("1");
			} catch (Exception e) {
				// Nothing
			}

			String time = params[4];
			String speed = params[5];

			// 2 means nothing was posted; postToWall returns 0 on success, 1 on an error reply and
			// 2 on an exception.
			if (ConfigurationPreferences.getMe().getFacebookAuthToken().length() == 0) {
				return 2;
			} else {
				return postToWall(ConfigurationPreferences.getMe()
						.getFacebookAuthToken(), params[0], time, this.stringKey, speed, params[6]
						.equals("1"), params[8], params[9]);
			}
		}

		/**
		 * Maps the result to the record's flag: 0 shows the success text and sets "1"; any
		 * failure, or a token removed meanwhile, shows the failure text where applicable and
		 * resets "0" so a later round retries.
		 */
		@Override
		protected void onPostExecute(Integer mreturn) { 

			if (ConfigurationPreferences.getMe().getFacebookAuthToken().length() == 0) {
				// Signed out meanwhile: a record in flight goes back to "0" for a later try.
				if (record == true && stringKey != null && stringKey.length() > 0) {
					EngineSql.setPublished(stringKey, "0");
				}
				posting = false;
			} else if (mreturn == 2 && (stringKey == null || stringKey.length() == 0)) {
				posting = false;
			} else if (mreturn == 2 && stringKey != null && stringKey.length() > 0) {

				if(record == true) {
					EngineSql.setPublished(stringKey, "0");
					MyLog.saveLog(stringKey + "  0 ","PostOnFacebook + setPublished");
				}
				posting = false;

			} else if (mreturn == 0) {

				Toast.makeText(TwoFastOneFurious.this, trueMessage,
						Toast.LENGTH_SHORT).show();

				if (stringKey != null && stringKey.length() > 0) {
					if(record == true) {
						EngineSql.setPublished(stringKey, "1");
						MyLog.saveLog(stringKey + "  1 ","PostOnFacebook + setPublished");
					}
				}

			} else {

				if (falseMessage.length() > 0) {
					Toast.makeText(TwoFastOneFurious.this, falseMessage,
							Toast.LENGTH_SHORT).show();
				}

				if (stringKey != null && stringKey.length() > 0) {
					if(record == true) {
						EngineSql.setPublished(stringKey, "0");
						MyLog.saveLog(stringKey + "  0 ","PostOnFacebook + setPublished");
					}					
				}

			}

			// posting is cleared on every path so the posting loop can resume.
			posting = false;

		}

	}

	/**
	 * Retries getName every 3 seconds until it succeeds; with no token it returns false at once
	 * and the label is left alone.
	 */
	class GetName extends AsyncTask<Object, Object, Boolean> {

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean nameOk = false;

			String authToken = ConfigurationPreferences.getMe()
					.getFacebookAuthToken();

			if (authToken.length() > 0) {
				while (!getName(authToken)) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						// Nothing
					} catch (Exception e) {
						// Nothing
					}

				}

				nameOk = true;
			}

			return nameOk;
		}

		@Override
		protected void onPostExecute(Boolean params) {

			// facebookNameScrollingView must exist, so ui.json needs a label named fbName.
			if (params) {
				facebookNameScrollingView.setText(StaticVariable._name);
			}

		}
	}

	
	/**
	 * Adds a banner as wide as the screen and 75 pixels high at the top of the given layout.
	 */
	void addAds(LinearLayout linlay) {

		Display display = getWindowManager().getDefaultDisplay();

		float width = display.getWidth();// deprecated
		int x = 0, y = 0, w = (int) width, h = 75;

		AdView adView = new AdView(this, AdSize.BANNER, StaticVariable.admobId);

		AdRequest request = new AdRequest();
		adView.loadAd(request);

		adView.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));

		linlay.addView(adView);

	}

	/**
	 * Builds the record key from the coordinate strings, keeping digits after the point by
	 * slidePrecisionMap: 0 keeps 4, 1 keeps 3, 2 or -1 keep 2, 3 keeps 1, 4 keeps only the integer
	 * part, and other values keep 1.
	 */
	String createStringkey(String lat, String lon) {

		int decimal = ConfigurationPreferences.getMe()
				.getGenericIntPreferences("slidePrecisionMap"); 

		int sum = 2;

		if (decimal == -1) {
			sum = 3;
		}

		if (decimal == 0) {
			sum = 5;
		}

		if (decimal == 1) {
			sum = 4;
		}

		if (decimal == 2) {
			sum = 3;
		}

		if (decimal == 3) {
			sum = 2;
		}

		if (decimal == 4) {
			sum = 0;
		}

		// A value without a point gets one so indexOf finds it.
		if (!lat.contains(".")) {
			lat = lat + ".";
		}

		if (!lon.contains(".")) {
			lon = lon + ".";
		}

		// Zero padding keeps substring within bounds: "45" becomes "45.000000", and with 4 digits
		// yields "45.0000".
		lat = lat + "000000";
		lon = lon + "000000";

		return lat.substring(0, lat.indexOf(".") + sum) + ","
				+ lon.substring(0, lon.indexOf(".") + sum);
	}

	/**
	 * Joins the non-empty parts with ", ", e.g. ("Town", null, "Main Street") gives "Town, Main
	 * Street"; an empty result makes runnableLocation fall back to the key.
	 */
	String generateAddressBook(String locality, String sublocality,
			String address) {
		String result = "";

		if (locality != null && locality.length() > 0) {
			result += locality;
		}

		if (sublocality != null && sublocality.length() > 0) {
			result += ", " + sublocality;
		}

		if (address != null && address.length() > 0) {
			result += ", " + address;
		}

		return result;
	}


	/**
	 * GPS updates at most every 125 ms with no minimum distance, so every fix is delivered.
	 */
	private void startListening() {
		myManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 125, 0,
				this);
	}

	private void stopListening() {
		if (myManager != null) {
			myManager.removeUpdates(this);
		}
	}

	/**
	 * Latest fix; null until the first one arrives, which is why every loop checks it.
	 */
	private Location _location;

	/**
	 * Location.getSpeed returns 0 for fixes without a speed, so those lower the next average.
	 */
	@Override
	public void onLocationChanged(Location location) {
		_location = location;

		double speed = location.getSpeed();
		
		_speed.add(speed);
	}

	/**
	 * Provider changes are ignored; the loops simply wait while no fix arrives.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Back asks before leaving; confirming stops GPS, sets result 1, finishes and ends the
	 * process. Other keys return false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean decision = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			decision = true;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.app_name));
			builder.setMessage(getString(R.string.WantExit));

			builder.setPositiveButton("ok",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							stopListening();
							setResult(1);
							finish();
							System.exit(0);
						}

					});

			builder.setNegativeButton(getString(R.string.Annulla), null);

			builder.show();

		}

		return decision;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Runs after every sub-screen: re-reads the auto-post flags, refreshes the name, warning and
	 * limit labels and pictures, and reloads the avatar for one result code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// riapplico le preferenze di pubblicazione automatica
		autoPostUserWall = ConfigurationPreferences.getMe()
				.getGenericBooleanPreferences("fbAutoPost");
		autoPostAppWall = ConfigurationPreferences.getMe()
				.getGenericBooleanPreferences("fbAutoPostWallApp");

		// Results for request code 123456 go only to facebook.authorizeCallback.
		if (requestCode == 123456) {
			facebook.authorizeCallback(requestCode, resultCode, data);
		} else {

			if (ConfigurationPreferences.getMe().getFacebookAuthToken().length() == 0) {
				facebookNameScrollingView.setText("facebook");
			}

			else {
				new GetName().execute(null, null);
			}

			File dir = getFilesDir();

			Bitmap bitmap; 

			// Same fallbacks as at build time: "Good" with alert_off.png, or icon name, then label
			// name, then alert_off.png.
			if (ConfigurationPreferences.getMe().getWarningLabel().length() == 0) {
				currentWarningScrollingView.setText("Good");
				bitmap = BitmapFactory.decodeFile(dir + "/" + "alert_off"
						+ ".png");
				imageWarning.setImageBitmap(bitmap);
			} else {
				currentWarningScrollingView.setText(ConfigurationPreferences
						.getMe().getWarningLabel());
				bitmap = BitmapFactory.decodeFile(dir
						+ "/"
						+ ConfigurationPreferences.getMe().getWarningIcon()
						+ ".png");

				if (bitmap == null) {
					bitmap = BitmapFactory.decodeFile(dir
							+ "/"
							+ ConfigurationPreferences.getMe().getWarningLabel()
							+ ".png");
				}

				if (bitmap == null) {
					bitmap = BitmapFactory.decodeFile(dir + "/" + "alert_off"
							+ ".png");
				}
				
				imageWarning.setImageBitmap(bitmap);

			}

			// Same fallbacks as at build time, ending in No Limit.png.
			if (ConfigurationPreferences.getMe().getSpeedLimitLabel().length() == 0) {
				currentLimitScrollingView.setText("No Limit");
				bitmap = BitmapFactory.decodeFile(dir + "/" + "No Limit"
						+ ".png");

				imageSpeedLimit.setImageBitmap(bitmap);

			} else {
				currentLimitScrollingView.setText(ConfigurationPreferences.getMe()
						.getSpeedLimitLabel());
				bitmap = BitmapFactory.decodeFile(dir
						+ "/"
						+ ConfigurationPreferences.getMe()
								.getSpeedLimitIcon() + ".png");

				if (bitmap == null) {
					bitmap = BitmapFactory.decodeFile(dir
							+ "/"
							+ ConfigurationPreferences.getMe()
									.getSpeedLimitLabel() + ".png");
				}

				if (bitmap == null) {
					bitmap = BitmapFactory.decodeFile(dir + "/" + "No Limit"
							+ ".png");
				}

				imageSpeedLimit.setImageBitmap(bitmap);

			}

			switch (resultCode) {
			// Only this result code reloads the avatar picture; the code then falls into default,
			// which just exits the switch.
			case 2147877:
				try {

					bitmap = BitmapFactory.decodeFile(dir + "/"
							+ StaticVariable.avatar.getString("label") + ".png");

					if (bitmap == null) {
						imageViewAvatar.setImageBitmap(BitmapFactory.decodeFile(dir + "/"+"car"+".png"));								
					} else {
						imageViewAvatar.setImageBitmap(bitmap);
					}
				} catch (Exception e) {
					e.getMessage();
				}

			default:
				break;
			}

		}
	}

	/**
	 * Builds the attachment and sends stream.publish calls: to the user wall when autoPostUserWall
	 * or manual, and to the target id when fbAutoPostWallApp is set. Returns 2 on any exception, 1
	 * if the last reply contains "error", else 0.
	 */
	int postToWall(String accessToken, String message, String time,
			String stringkey, String speed, boolean manual, String limit,
			String warning) { 

		int mreturn = 2;

		try {

			JSONObject attachment = new JSONObject();

			// The extra object is added only for posts with a key; it needs StaticVariable.avatar,
			// and without it the exception path returns 2.
			if (stringkey != null && stringkey.length() > 0) {
				JSONObject extra = new JSONObject();

				extra.put("date", time);
				extra.put("stringKey", stringkey);
				extra.put("car", StaticVariable.avatar.getString("label"));
				extra.put("speed", speed);

				extra.put("actor_label", StaticVariable._name);

				if (StaticVariable.adsBanner == true) {
					extra.put("m", "0");
				} else {
					extra.put("m", "1");
				}
				attachment.put("extra", extra);
			}

			// Three images are attached: the avatar, the warning sign and the limit sign.
			if (speed != null) {
				JSONArray media = new JSONArray();

				JSONObject media1 = new JSONObject();

				String labelEncoded = URLEncoder.encode(StaticVariable.avatar
						.getString("label"));
				
				// URLEncoder turns spaces into "+"; they are replaced with "%20" for the path, so
				// "My Car" becomes "My%20Car".
				labelEncoded = labelEncoded.replace("+", "%20");

				String urlAv = "http://media.example/2f1f/app/"
						+ "com.evverex.she.speed" + "/model/" + Build.MODEL + "/id/"
						+ Library.uniqueIdentifierForInstall()
						+ "/resource/brands/75x75/" + labelEncoded + ".png";

				media1.put("src", urlAv);

				media1.put("type", "image");
				media1.put("href", StaticVariable.avatar.getString("detailLabel"));

				media.put(media1);

				// alert_off is encoded as an empty name.
				labelEncoded = URLEncoder.encode((warning.equals("alert_off")) ? "" : warning );
				
				labelEncoded = labelEncoded.replace("+", "%20");

				JSONObject media2 = new JSONObject();

				media2.put("src", "http://media.example/2f1f/signals/75x75/"
						+ labelEncoded + ".png");
				media2.put("type", "image");
				media2.put("href", "http://media.example/?ref=nf");
				media.put(media2);

				labelEncoded = URLEncoder.encode(limit);
				
				labelEncoded = labelEncoded.replace("+", "%20");

				JSONObject media3 = new JSONObject();

				media3.put("src", "http://media.example/2f1f/signals/75x75/"
						+ labelEncoded + ".png");
				media3.put("type", "image");
				media3.put("href", "http://media.example/?ref=nf");
				media.put(media3);

				attachment.put("media", media);

			}
			
			// Starts as "{}" so a call that posts to no wall returns 0.
			String resp = "{}";
			
			// Re-read here so a change in settings applies without waiting for onActivityResult.
			this.autoPostAppWall = ConfigurationPreferences.getMe()
					.getGenericBooleanPreferences("fbAutoPostWallApp");

			if (this.autoPostUserWall == true || manual == true) {
				String url = "https://api.facebook.com/method/stream.publish?access_token="
						+ URLEncoder.encode(ConfigurationPreferences.getMe()
								.getFacebookAuthToken())
						+ "&message="
						+ URLEncoder.encode(message)
						+ "&attachment="
						+ URLEncoder.encode(attachment.toString());

				// the access token is masked in the log
				MyLog.saveLog(url.replaceFirst("access_token=[^&]*", "access_token=***") + "   ", "postToWall + autoPostUserWall");				
			
				resp = HttpDownloader.get(url);
			

				MyLog.saveLog(resp + "   ", "postToWall + autoPostUserWall");
					
			}

			if (this.autoPostAppWall == true) {
				String url = "https://api.facebook.com/method/stream.publish?access_token="
						+ URLEncoder.encode(ConfigurationPreferences.getMe()
								.getFacebookAuthToken())
						+ "&message="
						+ URLEncoder.encode(message)
						+ "&attachment="
						+ URLEncoder.encode(attachment.toString())
						+ "&target_id=YOUR_FACEBOOK_TARGET_ID";
				
				// the access token is masked in the log
				MyLog.saveLog(url.replaceFirst("access_token=[^&]*", "access_token=***") + "  1 ","postToWall + autoPostAppWall"); 

				resp = HttpDownloader.get(url);
				
				MyLog.saveLog(resp + "   ", "postToWall + autoPostUserWall");

			}

			// When both walls are posted to, only the second reply decides the result.
			if (resp.contains("error")) {
				mreturn = 1;
			} else {
				mreturn = 0;
			}

		} catch (Exception e) {
			// Nothing
		}

		return mreturn;
	}
	
	
	/**
	 * Menu item ids; RECORDS is also the request code for every sub-screen.
	 */
	private static final int WARNING = Menu.FIRST;
	private static final int LIMIT = Menu.FIRST + 1;
	private static final int RECORDS = Menu.FIRST + 2;
	private static final int SETTINGS = Menu.FIRST + 3;
	private static final int AVATAR = Menu.FIRST + 6;
	private static final int SIGNIN = Menu.FIRST + 7;

	/**
	 * The menu is rebuilt each time it opens; Speed Records is left out in the limited edition.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();

		menu.add(0, WARNING, 10, "Warning");
		menu.add(0, LIMIT, 20, "Speedlimit");
		
		if(!StaticVariable.limitedEdition) {
			menu.add(0, RECORDS, 30, "Speed Records");
		}
		
		menu.add(0, SETTINGS, 40, "Settings");

		menu.add(0, AVATAR, 70, "Avatar");

		menu.add(0, SIGNIN, 80, "Facebook account");

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case WARNING:
			intent = new Intent(this, Warning.class);
			startActivityForResult(intent, RECORDS);
			break;

		case LIMIT:
			intent = new Intent(this, SpeedLimit.class);
			startActivityForResult(intent, RECORDS);
			break;

		case RECORDS:
			intent = new Intent(this, Records.class);
			startActivityForResult(intent, RECORDS);
			break;

		case SETTINGS:
			intent = new Intent(this, ConfigurationActivity.class);
			startActivityForResult(intent, RECORDS);
			break;

		case AVATAR:
			intent = new Intent(this, Avatar.class);
			startActivityForResult(intent, RECORDS);
			break;

		case SIGNIN:

			// Sign-in opens the account chooser directly, with no sub-screen and no
			// onActivityResult refresh.
			new FacebookNameLoginWall().chooser(this, facebook);
			break;

		default:
			break;
		}
		return true;
	}

	/*
	 * -------------------------------------------------------------------------
	 * ---------------------------------- chart
	 * ----------------------------------------------------------------
	 * -------------------
	 */

	private String parseSpeedForChart() {
		// Maps rampingSpeed to a band of one sixteenth of absoluteMaxSpeed, e.g. maximum 32 and
		// current 10 m/s give "#5"; bands 15 and 16 are shown as 14.
		String s = "#14";

		try {
			double speedForChart = rampingSpeed;
			// With absoluteMaxSpeed at 0, 0/0 gives NaN, which casts to 0, and a positive speed
			// gives infinity, which is clamped to 14.
			double interval = absoluteMaxSpeed / 16;
			int result = (int) (speedForChart / interval);

			if (result >= 15) {
				result = 14;
			}
			
			s = "#" + result;

		} catch (Exception e) {
			// Nothing
		}

		return s;
	}

	/*
	 * -------------------------------------------------------------------------
	 * ---------------------------------- END chart
	 * ----------------------------------------------------------------
	 * -------------------
	 */
	
	@Override
	protected void onDestroy() {
		// Stops GPS and removes every loop; handlerChart stays null if the display loop never ran.
		stopListening();
		handler.removeCallbacks(runnable);
		handlerGUI.removeCallbacks(runnableGUI);
		handlerLocation.removeCallbacks(runnableLocation);
		handlerPostFacebook.removeCallbacks(runnablePostFacebook);
		if (handlerChart != null)
			handlerChart.removeCallbacks(runnableChart);

		super.onDestroy();
	}

	@Override
	protected void onPause() {

		// Only delegates; GPS updates and the Handler loops keep running while the screen is
		// paused.
		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

}

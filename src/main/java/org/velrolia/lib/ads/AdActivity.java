/*
 * Shows one stored advertisement on screen. It reads the ad's JSON description from a per-ad
 * directory named by the launching intent and builds one of six presentations: a web page, an
 * image, a styled dialog, a platform alert dialog, a star rating or a video. Each presentation
 * maps string parameters from the ad data onto views, loads images and fonts from files in that
 * directory, and wires buttons to doClick, which sends an action string to a browser, a market
 * link or a parsed intent. Reactions go to AdManager tagged with the ad id, and most actions end
 * by finishing the activity. adPath, adid and displaymetrics are filled in onCreate and must be
 * set before any init method or file lookup runs.
 */
package org.velrolia.lib.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URISyntaxException;

import org.velrolia.R;
import org.velrolia.lib.MLog;
import org.velrolia.lib.MLogger;
import org.velrolia.lib.widget.BoundedLinearLayout;

public class AdActivity extends Activity {

    /**
     * Reaction tags, passed as the first value to AdManager.onAdReaction through reportAdReaction;
     * the star layout adds the chosen rating as a second value.
     */
    public static final String REACTION_POSITIVE = "positive";
    public static final String REACTION_NEGATIVE = "negative";
    public static final String REACTION_NEUTRAL = "neutral";
    public static final String REACTION_BACK = "back";
	/**
	 * Name of the description file expected inside each ad's own directory.
	 */
	private static final String AD_DATA_FILE = "ad.json";
	/**
	 * The ad id names a subdirectory of the storage directory; onCreate finishes at once if either
	 * extra is missing.
	 */
	public static final String EXTRA_ADID = "ad-id";
	public static final String EXTRA_STORAGE_DIR = "ads-path";
	private static final MLogger logger = MLog.getInstance(AdActivity.class);
	/**
	 * Storage directory joined with the ad id. Every image, font, video and HTML file named in the
	 * ad parameters is resolved against it.
	 */
	private String adPath = null;
	/**
	 * Sent with the displayed notice and with every reaction.
	 */
	private String adid = null;
	/**
	 * Copied from the ad data in onCreate. It makes onBackPressed swallow the back key and makes
	 * the DIALOG2 alert non-cancelable.
	 */
	private boolean preventBackButton;
	/**
	 * Filled in onCreate before any init method runs. Its density turns dp-valued parameters into
	 * pixels; e.g. padding "8" at density 2.0 becomes 16 px.
	 */
	private DisplayMetrics displaymetrics = new DisplayMetrics();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every failure lands in the single catch below, which logs it, reports it to AdManager
		// and finishes without showing anything. This covers missing extras, unreadable data, an
		// unknown type and any exception thrown inside an init method, such as a malformed number
		// parameter.
		try {
			String baseDir = getIntent().getStringExtra(EXTRA_STORAGE_DIR);
			adid = getIntent().getStringExtra(EXTRA_ADID);
			if (baseDir==null || adid == null) {
				throw new Exception("No Ad intent, finishing");
			}
			adPath = new File(baseDir, adid).toString();
			// Must come before the init methods, because they multiply parameters by this density.
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			logger.debug("Trying to display AD on path: " + adPath);
			AdData adData = loadAdData(adPath);
			if (adData != null) {
				preventBackButton = adData.isPreventBackButton();
				switch(adData.getType()) {
				case HTML:
					initHTML(adData);
					break;
				case IMAGE:
					initIMAGE(adData);
					break;
				case DIALOG1:
					initDIALOG1(adData);
					break;
				case DIALOG2:
					initDIALOG2(adData);
					break;
				case STARS:
					initSTARS(adData);
					break;
				case VIDEO:
					initVIDEO(adData);
					break;
				// A type without a case here is reported as an error rather than leaving the
				// screen blank.
				default:
					throw new Exception("Unknow AD type: " + adData.getType());
				}
				// Reached only when the chosen init method returned without throwing, so a broken
				// layout is reported as an error instead of as a display.
				AdManager.getInstance().onAdDisplayed(adid);
			} else {
				throw new Exception("Can't read AD data");
			}
		} catch (Exception e) {
			logger.error("General Ad activity error", e);
			AdManager.getInstance().error("General Ad activity error", e);
			finish();
		}
	}

	/**
	 * Parses ad.json from the given directory with the Gson instance from MyGsonBuilder. It
	 * returns null when the file is missing, unreadable or fails to parse, and onCreate turns that
	 * null into an error. The reader is closed in the finally block on both paths, and errors from
	 * close are ignored.
	 */
	private AdData loadAdData(String adDir) {
		File f = new File(adDir, AD_DATA_FILE);
		if (f.exists() && f.canRead()) {
			FileReader fr = null;
			try {
				fr = new FileReader(f);
				return MyGsonBuilder.build().fromJson(fr, AdData.class);
			} catch(Exception e) {
				logger.error("Error processing spec file", e);
			} finally {
				if (fr != null) {
					try {
						fr.close();
					} catch (IOException e) {
					}
				}
			}
		} else {
			logger.debug("Cant read spec file: " + f);
		}
		return null;
	}

	/**
	 * Tapping img1 runs positiveClick and reports positive. The close image appears only when img2
	 * loads, and tapping it runs negativeClick and reports negative.
	 */
	private void initIMAGE(final AdData ad) {
		setContentView(R.layout.ad_image);
		ImageView imageView = (ImageView)findViewById(R.id.imageView);

		Drawable image = getDrawableResource(ad, "img1");
		if (image != null) {
			imageView.setImageDrawable(image);
		}
		
		Drawable imageClose = getDrawableResource(ad, "img2");
		if (imageClose != null) {
			ImageView closeView = (ImageView)findViewById(R.id.closeView);
			closeView.setImageDrawable(imageClose);
			closeView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					doClick(ad.getParams().get("negativeClick"));
					// finish only schedules the end of the activity, so the report after it still
					// runs with adid set.
					finish();
					reportAdReaction(AdActivity.REACTION_NEGATIVE);
				}
			});
			closeView.setVisibility(View.VISIBLE);
		}

		imageView.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			doClick(ad.getParams().get("positiveClick"));
			finish();
			reportAdReaction(AdActivity.REACTION_POSITIVE);
		}});
	}
	
	/**
	 * Builds a rounded dialog with texts, a custom star RatingBar and up to three buttons. The
	 * rating leads to one of two runners from createStarsRunner. It goes through btn1 when
	 * positiveTitle is given, or acts directly one second after the user picks a rating when no
	 * such button exists.
	 */
	private void initSTARS(final AdData ad) {
		setContentView(R.layout.ad_stars);
		
	    int defRounding = 2;
	    // Corner radius is given in dp (default 2) and converted to pixels; at density 3.0 the
	    // default gives 6 px corners.
	    float r = displaymetrics.density * ad.getFloatParam("backgroundRounding", defRounding);

	    // The eight radii are x/y pairs for the four corners, starting top-left. The body rounds
	    // every corner, while the title strip below rounds only the top two, so it sits flush on
	    // the body.
	    Shape sh = new RoundRectShape(new float[] {r, r, r, r, r, r, r, r }, null, null);
	    ShapeDrawable dr = new ShapeDrawable(sh);
	    dr.getPaint().setColor(ad.getColorParam("backgroundColor", getResources().getColor(android.R.color.background_light)));
	    
	    sh = new RoundRectShape(new float[] { r, r, r, r, 0, 0, 0, 0 }, null, null);
	    ShapeDrawable drt = new ShapeDrawable(sh);
	    drt.getPaint().setColor(ad.getColorParam("titleBackgroundColor", Color.TRANSPARENT));

	    FrameLayout fullLayout = (FrameLayout) findViewById(R.id.customViewWrapper);
	    // dimmColor paints the full-screen wrapper around the dialog box; it defaults to
	    // transparent.
	    fullLayout.setBackgroundColor(ad.getColorParam("dimmColor", getResources().getColor(android.R.color.transparent)));
		
		Typeface customFont = null;
		if (ad.getParams().get("customFont") != null) {
			try {
				// The font file path is relative to the ad directory. A load failure is logged and
				// the default typeface is kept.
				customFont = Typeface.createFromFile(new File(adPath + "/" + ad.getParams().get("customFont")));
			} catch (Exception e) {
				logger.error("Error loading custom font", e);
			}
		}
		// Same view as fullLayout, since it is looked up by the same id.
		FrameLayout topLayout = (FrameLayout)findViewById(R.id.customViewWrapper);
		BoundedLinearLayout inner = (BoundedLinearLayout)findViewById(R.id.innerLayout);
		View titleLayout = findViewById(R.id.titleLayout);

		inner.setBackgroundDrawable(dr);
		titleLayout.setBackgroundDrawable(drt);
		
		TextView title = (TextView) findViewById(R.id.title);
		TextView subtitle = (TextView) findViewById(R.id.subtitle);
		TextView text1 = (TextView) findViewById(R.id.text1);
		TextView text2 = (TextView) findViewById(R.id.text2);
		RatingBar rating = (RatingBar)findViewById(R.id.ratingBar);
		ImageView img2 = (ImageView) findViewById(R.id.img2);
		Button btn1 = (Button) findViewById(R.id.btn1);
		Button btn2 = (Button) findViewById(R.id.btn2);
		Button btn3 = (Button) findViewById(R.id.btn3);
		
		String paddingStr = ad.getParams().get("padding");
		String maxWidthStr = ad.getParams().get("maxWidth");

		if (paddingStr != null) {
			// A non-integer value throws here; onCreate's catch then finishes the activity. For
			// example, "16" at density 1.5 gives 24 px on each side.
			int padding = (int) (Integer.parseInt(paddingStr) * displaymetrics.density);
			topLayout.setPadding(padding, padding, padding, padding);
		}
		if (maxWidthStr != null) {
            int maxWidth = (int) (Integer.parseInt(maxWidthStr) * displaymetrics.density);
            inner.setMaxWidth(maxWidth);
		}
		if (customFont != null) {
			title.setTypeface(customFont);
			subtitle.setTypeface(customFont);
			text1.setTypeface(customFont);
			text2.setTypeface(customFont);
			btn1.setTypeface(customFont);
			btn2.setTypeface(customFont);
			btn3.setTypeface(customFont);
		}

		String titleStr = ad.getParams().get("title");
		String subtitleStr = ad.getParams().get("subtitle");
		String text1Str = ad.getParams().get("text1");
		String text2Str = ad.getParams().get("text2");
		// Zero turns the feature off. Any other color disables btn1 and tints its text while the
		// rating is zero, so a fully transparent color cannot be chosen for this.
		int disabledColor = ad.getColorParam("noStarsDisabledColor", 0);
		String minRatingStr = ad.getParams().get("minRating");
		Float minRating = null;
		// When minRating is absent, every rating counts as positive.
		if (minRatingStr != null) {
		    minRating = Float.parseFloat(minRatingStr);
		}
		
	    // Each runner is built once and shared by btn1 and the rating listener. Each shows its
	    // toast, then runs its click action and finishes.
	    Runnable runPos = createStarsRunner(ad, "positive");
	    Runnable runNeg = createStarsRunner(ad, "negative");
		
		if (titleStr != null) {
			title.setText(Html.fromHtml(titleStr));
			title.setVisibility(View.VISIBLE);
		}
		if (subtitleStr != null) {
			subtitle.setText(Html.fromHtml(subtitleStr));
			subtitle.setVisibility(View.VISIBLE);
		}

		if (text1Str != null) {
			text1.setText(Html.fromHtml(text1Str));
			text1.setVisibility(View.VISIBLE);
		}
		
		if (text2Str != null) {
			text2.setText(Html.fromHtml(text2Str));
			text2.setVisibility(View.VISIBLE);
		}
		
		Drawable sBg = getDrawableResource(ad, "starBg");
		Drawable sHalf = getDrawableResource(ad, "starHalf");
		Drawable sFull = getDrawableResource(ad, "starFull");
		
		// The layer ids follow ProgressBar's drawable convention. The background layer draws the
		// empty stars whole. The ClipDrawable layers are revealed from the left in proportion to
		// progress, so 3.5 of 5 stars shows 70% of the full-star layer's width.
		Drawable[] starsList = { sBg, new ClipDrawable(sHalf, Gravity.LEFT, ClipDrawable.HORIZONTAL), new ClipDrawable(sFull, Gravity.LEFT, ClipDrawable.HORIZONTAL) };
		LayerDrawable ld = new LayerDrawable(starsList);
		ld.setId(0, android.R.id.background);
		ld.setId(1, android.R.id.secondaryProgress);
		ld.setId(2, android.R.id.progress);
		rating.setProgressDrawable(ld);
		rating.setIndeterminateDrawable(ld);
		// Defaults are 5 stars with a step of 1, so only whole stars can be chosen unless "step"
		// is given.
		String starsCount = ad.getParams().get("starsCount");
		if (starsCount != null) {
			rating.setNumStars(Integer.parseInt(starsCount));
		} else {
			rating.setNumStars(5);
		}
        String step = ad.getParams().get("step");
        if (step != null) {
            rating.setStepSize(Float.parseFloat(step));
        } else {
            rating.setStepSize(1);
        }
		
		Drawable d2 = getDrawableResource(ad, "img2");
		if (d2 != null) {
			img2.setImageDrawable(d2);
			img2.setVisibility(View.VISIBLE);
		}

		// Set only when positiveTitle exists. It decides whether the rating acts through btn1 or
		// through the listener's delayed post.
		boolean hasButton = false;
		String posiTitle = ad.getParams().get("positiveTitle");
		if (posiTitle != null) {
			btn1.setText(Html.fromHtml(posiTitle));
			btn1.setVisibility(View.VISIBLE);
			hasButton = true;
			final Float minRatingCopy = minRating;
			final RatingBar ratingView = rating;
			final Runnable positiveRunner = runPos;
			final Runnable negativeRunner = runNeg;
			btn1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button itself does not finish; the chosen runner does, after its toast.
					// With minRating 4, a rating of 3.5 runs the negative runner and reports
					// negative with 3.5.
					if (minRatingCopy != null && !(ratingView.getRating() >= minRatingCopy)) {
					    negativeRunner.run();
					    reportAdReaction(AdActivity.REACTION_NEGATIVE, ratingView.getRating());
				    } else {
				        positiveRunner.run();
				        reportAdReaction(AdActivity.REACTION_POSITIVE, ratingView.getRating());
				    }
				}
			});
		}
		String negaTitle = ad.getParams().get("cancelTitle");
		// An empty title leaves btn2 as the layout defines it, with no listener attached. This
		// layout reads cancelTitle/cancelClick, while the dialog layouts use
		// negativeTitle/negativeClick for the same button.
		if (negaTitle != null && negaTitle.length() > 0) {
			btn2.setText(Html.fromHtml(negaTitle));
			btn2.setVisibility(View.VISIBLE);
			btn2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					doClick(ad.getParams().get("cancelClick"));
					finish();
					reportAdReaction(AdActivity.REACTION_NEGATIVE);
				}
			});
		}
		String neuTitle = ad.getParams().get("neutralTitle");
		if (neuTitle != null && neuTitle.length() > 0) {
			btn3.setText(Html.fromHtml(neuTitle));
			btn3.setVisibility(View.VISIBLE);
			btn3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					doClick(ad.getParams().get("neutralClick"));
					finish();
					reportAdReaction(AdActivity.REACTION_NEUTRAL);
				}
			});
		}
		// Presence is checked first, so the buttons keep their themed text colors when no
		// buttonColor is given.
		if (ad.getParams().get("buttonColor") != null) {
			int color = ad.getColorParam("buttonColor", Color.BLACK);
			btn1.setTextColor(color);
			btn2.setTextColor(color);
			btn3.setTextColor(color);
		}
		
        // A listener is needed only when there is no button, so the rating itself triggers the
        // outcome, or when btn1 must follow a disabled color.
        if (hasButton && disabledColor == 0) {
            //nothing extra to do here
        } else {
            /* here we should either:
             * 
             * 1. Without a button, apply the rating on its own
             * or
             * 2. Disable the button and apply rating to that state
             */
            final ColorStateList originalButtonColor = btn1.getTextColors();
            // Final copies captured by the anonymous listener below.
            final boolean hasBtn = hasButton;
            final Button button = btn1;
            final Float minRatingCopy = minRating;
            final int disabledTint = disabledColor;
            RatingBar.OnRatingBarChangeListener listener = new RatingBar.OnRatingBarChangeListener() {
                // Created on the UI thread while initSTARS runs, so posted runners run on that
                // thread.
                Handler handler = new Handler();
                
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // Each user change cancels any pending runner and posts a fresh one 1000 ms
                    // later, so only the last rating within a second leads to a toast and finish.
                    // Every change is still reported. With minRating 3, tapping 2 then 5 quickly
                    // reports negative, then positive, but runs only the positive runner.
                    if (fromUser && !hasBtn) {
                        handler.removeCallbacks(runPos);
                        handler.removeCallbacks(runNeg);
    
                        if (minRatingCopy != null && !(rating >= minRatingCopy)) {
                            handler.postDelayed(runNeg, 1000);
                            reportAdReaction(AdActivity.REACTION_NEGATIVE, rating);
                        } else {
                            handler.postDelayed(runPos, 1000);
                            reportAdReaction(AdActivity.REACTION_POSITIVE, rating);
                        }
                        
                    }
                    // With a button, the listener only toggles btn1: it is disabled and tinted at
                    // rating zero when a disabled color exists, and otherwise enabled with its
                    // original colors restored.
                    if (hasBtn) {
                        if (disabledTint != 0 && rating == 0) {
                            button.setEnabled(false);
                            button.setTextColor(disabledTint);
                        } else {
                            button.setEnabled(true);
                            button.setTextColor(originalButtonColor);
                        }
                    }
                }
            };
            
            rating.setOnRatingBarChangeListener(listener);
        }

		// Set after the listener is attached. Any callback this causes arrives with fromUser
		// false, so it can update btn1's state but never posts a runner.
		String initialRating = ad.getParams().get("initialRating");
		if (initialRating != null) {
			rating.setRating(Float.parseFloat(initialRating));
		} else {
			rating.setRating(0);
		}
		
		// Covers a starting rating of zero, which may not reach the listener: btn1 starts disabled
		// when a disabled color is configured.
		if (rating.getRating() == 0 && disabledColor != 0) {
		    btn1.setEnabled(false);
		    btn1.setTextColor(disabledColor);
		}
	}

    /**
     * Builds the runner for one outcome from parameters that begin with the prefix; "positive"
     * reads positiveToastText, positiveToastImg, positiveToastWait and positiveClick.
     */
    private Runnable createStarsRunner(final AdData ad, final String prefix) {
        final View toastLayout = findViewById(R.id.toast);
        final ImageView toastImg = (ImageView) findViewById(R.id.toastImg);
        final TextView toastText = (TextView) findViewById(R.id.toastText);
        final View dialogLayout = findViewById(R.id.dialogLayout);

        final String toastTextStr = ad.getParams().get(prefix + "ToastText");
        final Drawable toastImgDrawable = getDrawableResource(ad, prefix + "ToastImg");
        final String toastWaitStr = ad.getParams().get(prefix + "ToastWait");
        final int toastWait;
        if (toastWaitStr != null) {
            toastWait = Integer.parseInt(toastWaitStr);
        } else {
            // Toast display time in milliseconds; the default is 2000.
            toastWait = 2000;
        }
        final boolean showToast = toastTextStr != null || toastImgDrawable != null;
        
        return new Runnable() {
            @Override
            public void run() {
                // Works in two phases. On the first run, when toast content exists and the toast
                // is hidden, it swaps the dialog for the toast and reposts itself after toastWait.
                // The next run finds the toast visible, runs the click action and finishes. Both
                // runners share the same toast views, so once either has shown the toast, any
                // later run of either goes straight to its click. With no toast content, the first
                // run acts at once.
                if (showToast && toastLayout.getVisibility() == View.GONE) {
                    if (toastTextStr != null) {
                        toastText.setVisibility(View.VISIBLE);
                        toastText.setText(Html.fromHtml(toastTextStr));
                    }
                    if (toastImgDrawable != null) {
                        toastImg.setVisibility(View.VISIBLE);
                        toastImg.setImageDrawable(toastImgDrawable);
                    }
                    dialogLayout.setVisibility(View.GONE);
                    toastLayout.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(this, toastWait);
                } else {
        	        doClick(ad.getParams().get(prefix + "Click"));
        	        finish();
                }
            }
        };
    }	
	
	/**
	 * Same styled frame as the star layout: rounded body, title strip, dim color, padding, max
	 * width and font. It adds optional texts, two optional images and up to three buttons, each of
	 * which runs its click action, finishes and reports.
	 */
	private void initDIALOG1(final AdData ad) {
		setContentView(R.layout.ad_dialog1);
		
	    int defRounding = 2;
	    float density = displaymetrics.density;
	    float r = ad.getFloatParam("backgroundRounding", defRounding) * density;
	    Shape sh = new RoundRectShape(new float[] {r, r, r, r, r, r, r, r }, null, null);
	    ShapeDrawable dr = new ShapeDrawable(sh);
	    dr.getPaint().setColor(ad.getColorParam("backgroundColor", getResources().getColor(android.R.color.background_light)));
	    sh = new RoundRectShape(new float[] { r, r, r, r, 0, 0, 0, 0 }, null, null);
	    ShapeDrawable drt = new ShapeDrawable(sh);
	    drt.getPaint().setColor(ad.getColorParam("titleBackgroundColor", Color.TRANSPARENT));

	    FrameLayout fullLayout = (FrameLayout) findViewById(R.id.customViewWrapper);
	    fullLayout.setBackgroundColor(ad.getColorParam("dimmColor", getResources().getColor(android.R.color.transparent)));
		
		Typeface customFont = null;
		if (ad.getParams().get("customFont") != null) {
			try {
				customFont = Typeface.createFromFile(new File(adPath + "/" + ad.getParams().get("customFont")));
			} catch (Exception e) {
				logger.error("Error loading custom font", e);								
			}
		}
		FrameLayout topLayout = (FrameLayout)findViewById(R.id.customViewWrapper);
		BoundedLinearLayout inner = (BoundedLinearLayout)findViewById(R.id.innerLayout);
		LinearLayout titleLayout = (LinearLayout) findViewById(R.id.titleLayout);

		inner.setBackgroundDrawable(dr);
		titleLayout.setBackgroundDrawable(drt);
		
		TextView title = (TextView) findViewById(R.id.title);
		TextView subtitle = (TextView) findViewById(R.id.subtitle);
		TextView text1 = (TextView) findViewById(R.id.text1);
		TextView text2 = (TextView) findViewById(R.id.text2);
		ImageView img1 = (ImageView) findViewById(R.id.img1);
		ImageView img2 = (ImageView) findViewById(R.id.img2);
		Button btn1 = (Button) findViewById(R.id.btn1);
		Button btn2 = (Button) findViewById(R.id.btn2);
		Button btn3 = (Button) findViewById(R.id.btn3);
		
		String paddingStr = ad.getParams().get("padding");
		String maxWidthStr = ad.getParams().get("maxWidth");

		if (paddingStr != null) {
			int padding = (int) (Integer.parseInt(paddingStr) * displaymetrics.density);
			topLayout.setPadding(padding, padding, padding, padding);
		}
		if (maxWidthStr != null) {
            int maxWidth = (int) (Integer.parseInt(maxWidthStr) * displaymetrics.density);
            inner.setMaxWidth(maxWidth);
		}
		if (customFont != null) {
			title.setTypeface(customFont);
			subtitle.setTypeface(customFont);
			text1.setTypeface(customFont);
			text2.setTypeface(customFont);
			btn1.setTypeface(customFont);
			btn2.setTypeface(customFont);
			btn3.setTypeface(customFont);
		}
		
		String titleStr = ad.getParams().get("title");
		String subtitleStr = ad.getParams().get("subtitle");
		String text1Str = ad.getParams().get("text1");
		String text2Str = ad.getParams().get("text2");
		
		if (titleStr != null) {
			title.setText(Html.fromHtml(titleStr));
			title.setVisibility(View.VISIBLE);
		}
		if (subtitleStr != null) {
			subtitle.setText(Html.fromHtml(subtitleStr));
			subtitle.setVisibility(View.VISIBLE);
		}

		if (text1Str != null) {
			text1.setText(Html.fromHtml(text1Str));
			text1.setVisibility(View.VISIBLE);
		}
		
		if (text2Str != null) {
			text2.setText(Html.fromHtml(text2Str));
			text2.setVisibility(View.VISIBLE);
		}

		Drawable d = getDrawableResource(ad, "img1");
		if (d != null) {
			img1.setImageDrawable(d);
			img1.setVisibility(View.VISIBLE);
		}

		Drawable d2 = getDrawableResource(ad, "img2");
		if (d2 != null) {
			img2.setImageDrawable(d2);
			img2.setVisibility(View.VISIBLE);
		}
		
		// btn1 is used with its layout visibility and always gets positiveTitle. btn2 and btn3 are
		// shown only when their titles are non-empty.
		btn1.setText(Html.fromHtml(ad.getParams().get("positiveTitle")));
		btn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doClick(ad.getParams().get("positiveClick"));
				finish();
				reportAdReaction(AdActivity.REACTION_POSITIVE);
			}
		});
		
		String negaTitle = ad.getParams().get("negativeTitle"); 
		if (negaTitle != null && negaTitle.length() > 0) {
			btn2.setText(Html.fromHtml(negaTitle));
			btn2.setVisibility(View.VISIBLE);
			btn2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					doClick(ad.getParams().get("negativeClick"));
					finish();
					reportAdReaction(AdActivity.REACTION_NEGATIVE);
				}
			});
		}
		
		String neuTitle = ad.getParams().get("neutralTitle");
		if (neuTitle != null && neuTitle.length() > 0) {
			btn3.setText(Html.fromHtml(neuTitle));
			btn3.setVisibility(View.VISIBLE);
			btn3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					doClick(ad.getParams().get("neutralClick"));
					finish();
					reportAdReaction(AdActivity.REACTION_NEUTRAL);
				}
			});
		}
		if (ad.getParams().get("buttonColor") != null) {
			int color = ad.getColorParam("buttonColor", Color.BLACK);
			btn1.setTextColor(color);
			btn2.setTextColor(color);
			btn3.setTextColor(color);
		}
	}

	/**
	 * Same styled frame with title, subtitle, img2 and three buttons. The video plays in a wrapper
	 * view added to videoViewHolder, and it is created only once that wrapper has a width.
	 */
	private void initVIDEO(final AdData ad) {
		setContentView(R.layout.ad_video);
		
	    int defRounding = 2;
        float density = displaymetrics.density;
	    float r = ad.getFloatParam("backgroundRounding", defRounding) * density;
	    Shape sh = new RoundRectShape(new float[] {r, r, r, r, r, r, r, r }, null, null);
	    ShapeDrawable dr = new ShapeDrawable(sh);
	    dr.getPaint().setColor(ad.getColorParam("backgroundColor", getResources().getColor(android.R.color.background_light)));
	    sh = new RoundRectShape(new float[] { r, r, r, r, 0, 0, 0, 0 }, null, null);
	    ShapeDrawable drt = new ShapeDrawable(sh);
	    drt.getPaint().setColor(ad.getColorParam("titleBackgroundColor", Color.TRANSPARENT));

	    FrameLayout fullLayout = (FrameLayout) findViewById(R.id.customViewWrapper);
	    fullLayout.setBackgroundColor(ad.getColorParam("dimmColor", getResources().getColor(android.R.color.transparent)));

		Typeface customFont = null;
		if (ad.getParams().get("customFont") != null) {
			try {
				customFont = Typeface.createFromFile(new File(adPath + "/" + ad.getParams().get("customFont")));
			} catch (Exception e) {
				logger.error("Error loading custom font", e);								
			}
		}
		FrameLayout topLayout = (FrameLayout) findViewById(R.id.customViewWrapper);
		BoundedLinearLayout inner = (BoundedLinearLayout)findViewById(R.id.innerLayout);
		LinearLayout titleLayout = (LinearLayout) findViewById(R.id.titleLayout);

		inner.setBackgroundDrawable(dr);
		titleLayout.setBackgroundDrawable(drt);
		
		TextView title = (TextView) findViewById(R.id.title);
		TextView subtitle = (TextView) findViewById(R.id.subtitle);
		ViewGroup videoViewHolder = (ViewGroup) findViewById(R.id.videoViewHolder);
		ImageView img2 = (ImageView) findViewById(R.id.img2);
		Button btn1 = (Button) findViewById(R.id.btn1);
		Button btn2 = (Button) findViewById(R.id.btn2);
		Button btn3 = (Button) findViewById(R.id.btn3);
		
		String paddingStr = ad.getParams().get("padding");
		String maxWidthStr = ad.getParams().get("maxWidth");

		if (paddingStr != null) {
			int padding = (int) (Integer.parseInt(paddingStr) * displaymetrics.density);
			topLayout.setPadding(padding, padding, padding, padding);
		}
		if (maxWidthStr != null) {
            int maxWidth = (int) (Integer.parseInt(maxWidthStr) * displaymetrics.density);
            inner.setMaxWidth(maxWidth);
		}
		if (customFont != null) {
			title.setTypeface(customFont);
			subtitle.setTypeface(customFont);
			btn1.setTypeface(customFont);
			btn2.setTypeface(customFont);
			btn3.setTypeface(customFont);
		}

		String titleStr = ad.getParams().get("title");
		String subtitleStr = ad.getParams().get("subtitle");
		
		if (titleStr != null) {
			title.setText(Html.fromHtml(titleStr));
			title.setVisibility(View.VISIBLE);
		}
		if (subtitleStr != null) {
			subtitle.setText(Html.fromHtml(subtitleStr));
			subtitle.setVisibility(View.VISIBLE);
		}

		Drawable d2 = getDrawableResource(ad, "img2");
		if (d2 != null) {
			img2.setImageDrawable(d2);
			img2.setVisibility(View.VISIBLE);
		}
		
		btn1.setText(Html.fromHtml(ad.getParams().get("positiveTitle")));
		btn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doClick(ad.getParams().get("positiveClick"));
				finish();
				reportAdReaction(AdActivity.REACTION_POSITIVE);
			}
		});
		
		String negaTitle = ad.getParams().get("negativeTitle"); 
		if (negaTitle != null && negaTitle.length() > 0) {
			btn2.setText(Html.fromHtml(negaTitle));
			btn2.setVisibility(View.VISIBLE);
			btn2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					doClick(ad.getParams().get("negativeClick"));
					finish();
					reportAdReaction(AdActivity.REACTION_NEGATIVE);
				}
			});
		}
		
		String neuTitle = ad.getParams().get("neutralTitle");
		if (neuTitle != null && neuTitle.length() > 0) {
			btn3.setText(Html.fromHtml(neuTitle));
			btn3.setVisibility(View.VISIBLE);
			btn3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					doClick(ad.getParams().get("neutralClick"));
					finish();
					reportAdReaction(AdActivity.REACTION_NEUTRAL);
				}
			});
		}
		if (ad.getParams().get("buttonColor") != null) {
			int color = ad.getColorParam("buttonColor", Color.BLACK);
			btn1.setTextColor(color);
			btn2.setTextColor(color);
			btn3.setTextColor(color);
		}

		String videoFileStr = ad.getParams().get("videoFile");
		// Resolved against the ad directory like other resources.
		final File videoFile = getResourceFile(videoFileStr);
		
		// the video view is created on first layout, when the wrapper width is known
		FrameLayout vvWrapper = new FrameLayout(AdActivity.this) {
			// Guards initVideo so the VideoView is built once. Later layout passes, including the
			// one caused by adding the VideoView, return at once.
			boolean videoInitialized;
			
			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {
				super.onLayout(changed, l, t, r, b);
				initVideo();
			}
			public void initVideo() {
			    if (videoInitialized) {
			    	return;
			    }
			    videoInitialized = true;
			    final VideoView videoView = new VideoView(getContext());
			    final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(getWidth(), LayoutParams.WRAP_CONTENT);
			    // Set the width of the VideoView to fill the parent
			    addView(videoView, lp);
			    // On a playback error the video is removed and imgFallback, if it loads, takes its
			    // place with the same layout params. Returning true marks the error as handled, so
			    // MediaPlayer does not follow it with a completion callback.
			    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						removeAllViews();
						Drawable d = getDrawableResource(ad, "imgFallback");
						if (d != null) {
						    ImageView iv = new ImageView(getContext());
						    iv.setImageDrawable(d);
						    addView(iv, lp);
						}
						return true;
					}
				});
			    // When showImgOnFinish is "true" in any letter case, the video turns INVISIBLE and
			    // keeps its space, and img1 is drawn as the wrapper's background in that space.
			    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						String show = ad.getParams().get("showImgOnFinish");
						if (show != null && show.equalsIgnoreCase("true")) {
							Drawable d = getDrawableResource(ad, "img1");
							if (d != null) {
								videoView.setVisibility(View.INVISIBLE);
								setBackgroundDrawable(d);
							}
						}
					}
				});
			    // Playback starts at once. Completion neither finishes the activity nor reports a
			    // reaction; only the buttons do.
			    videoView.setVideoURI(Uri.fromFile(videoFile));
			    videoView.start();
			}
		};
		// The wrapper fills the holder's width, which becomes the VideoView's width on first
		// layout.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		videoViewHolder.addView(vvWrapper, lp);
	}

	/**
	 * Shows a platform AlertDialog without setting a content view for the activity. The style is
	 * AdDialog, or AdDialogLight when theme is "light" in any letter case.
	 */
	private void initDIALOG2(final AdData ad) {
		int theme = R.style.AdDialog;
		String themeStr = ad.getParams().get("theme");
		if (themeStr != null && "light".equalsIgnoreCase(themeStr)) {
		    theme = R.style.AdDialogLight;
		}
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, theme));
		
		final String title = ad.getParams().get("title");
		if (title != null && title.length() > 0) {
			alertDialogBuilder.setTitle(title);
		}
		alertDialogBuilder.setMessage(Html.fromHtml(ad.getParams().get("text1")));
		// When back is not blocked, back or an outside touch cancels the dialog. The cancel
		// listener below then only finishes, reporting no reaction.
		alertDialogBuilder.setCancelable(!preventBackButton);
		final Drawable icon = getDrawableResource(ad, "img1");
		if (icon != null) {
			alertDialogBuilder.setIcon(icon);
		}
		
		// The title is set as plain text, while the message above is parsed as HTML.
		alertDialogBuilder.setPositiveButton(ad.getParams().get("positiveTitle"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				doClick(ad.getParams().get("positiveClick"));
				finish();
				reportAdReaction(AdActivity.REACTION_POSITIVE);
			}
		});
		
		String negaTitle = ad.getParams().get("negativeTitle"); 
		if (negaTitle != null && negaTitle.length() > 0) {
			alertDialogBuilder.setNegativeButton(negaTitle, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doClick(ad.getParams().get("negativeClick"));
					finish();
					reportAdReaction(AdActivity.REACTION_NEGATIVE);

				}
			});
		}
		
		String neuTitle = ad.getParams().get("neutralTitle");
		if (neuTitle != null && neuTitle.length() > 0) {
			alertDialogBuilder.setNeutralButton(neuTitle, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doClick(ad.getParams().get("neutralClick"));
					finish();
					reportAdReaction(AdActivity.REACTION_NEUTRAL);
				}
			});
		}
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
				
			}
		});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	/**
	 * Loads the file named by parameter res from the ad directory and tags the bitmap with the
	 * density from res+"Density", defaulting to DENSITY_DEFAULT (160). BitmapDrawable scales from
	 * that density to the screen's, so a 200 px image tagged 320 draws 300 px wide on a 480 dpi
	 * screen. It returns null when the parameter is absent or decoding fails; a null bitmap makes
	 * setDensity throw, which is caught.
	 */
	private Drawable getDrawableResource(AdData ad, String res) {
		String iconSrc = ad.getParams().get(res);
		String densityStr = ad.getParams().get(res + "Density");
		Integer density = DisplayMetrics.DENSITY_DEFAULT;
		if (densityStr != null) {
			// A non-numeric density is logged and the default is kept.
			try {
				density = Integer.parseInt(densityStr);
			} catch (Exception e) {
				logger.error("Error parsing density", e);
			}
		}
		if (iconSrc != null) {
			try {
				Bitmap bmp = BitmapFactory.decodeFile(getResourceFile(iconSrc).toString());
				bmp.setDensity(density);
				return new BitmapDrawable(getResources(), bmp);
			} catch (Exception e) {
				logger.error("Error processing defined icon: " + iconSrc, e);
			}
		}
		return null;
	}

	/**
	 * Reached from page script as Android.jsDoClick through the interface added in initHTML. Such
	 * calls arrive on a WebView thread, not the UI thread.
	 */
	@JavascriptInterface
	public void jsDoClick(String data) {
		doClick(data);
		finish();
	}
	
	private void doClick(String data) {
		if (data != null && data.length() >= 1) {
			try {
				if (data.startsWith("http://") || data.startsWith("https://")) {
					goToWeb(data);
				} else if (data.startsWith("gotomarket://")) {
					openPlay(data.substring(13));
				} else {
					startIntent(data);
				}
			} catch (Exception e) {
				logger.error("Error processing AD click action: " + data, e);
			}
			
		}
	}

	/**
	 * If no browser is found the error is logged with no further fallback; callers still finish
	 * afterward.
	 */
	private void goToWeb(String data) {
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
			// Every caller finishes this activity right after launching, so it should not count as
			// the top activity when the new one starts.
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			startActivity(browserIntent);
		} catch (ActivityNotFoundException anfe) {
			logger.error("Browser not found", anfe);
		}
	}

	/**
	 * Turns an ad-relative name into a file URI through getResourceFile.
	 */
	private Uri getImageUri(String image) {
		return Uri.fromFile(getResourceFile(image));
	}
	
	/**
	 * Joins the name to adPath; "sub/pic.png" resolves inside a subdirectory of the ad directory.
	 */
	private File getResourceFile(String image) {
		return new File(adPath, image);
	}

	/**
	 * Closes the ad without reporting a reaction.
	 */
	@JavascriptInterface
	public void jsCloseAd() {
		finish();
	}
	
	/**
	 * Passes the page's arguments unchanged as the reaction values sent with adid.
	 */
	@JavascriptInterface
	public void jsReportReaction(Object ... params) {
		reportAdReaction(params);
	}

	@Override
	public void onBackPressed() {
	    // Reported before the check, so every press sends a back reaction, even when back is
	    // blocked and the ad stays.
	    reportAdReaction(REACTION_BACK);
		if (preventBackButton) {
			return;
		}
		super.onBackPressed();
	}
	
	/**
	 * Loads the file named by dataURL from the ad directory into a transparent WebView with
	 * JavaScript on. This activity is exposed as "Android", so the page closes the ad and reports
	 * reactions only through the js methods.
	 */
	private void initHTML(AdData ad) {
		setContentView(R.layout.ad_web);
		WebView webView = (WebView)findViewById(R.id.webView);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(this, "Android");
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		Uri indexUri = Uri.fromFile(new File(adPath, ad.getParams().get("dataURL")));
		webView.loadUrl(indexUri.toString());
	}

	/**
	 * Parses an intent: URI, or an android-app: URI when the string starts that way. It then
	 * clears the explicit component, selector, clip data and URI grant flags, and adds BROWSABLE,
	 * so the intent resolves only by its action, data and categories, as a link from a browser
	 * would.
	 */
	public void startIntent(String intent) {
		try {
			int flags = Intent.URI_INTENT_SCHEME;
			if (intent.startsWith("android-app")) {
				flags = Intent.URI_ANDROID_APP_SCHEME;
			}
			Intent i = Intent.parseUri(intent, flags);
			i.addCategory(Intent.CATEGORY_BROWSABLE);
			i.setComponent(null);
			i.setSelector(null);
			i.setClipData(null);
			i.setFlags(i.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
					| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
					| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
					| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
			i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			startActivity(i);
		} catch (URISyntaxException e) {
			logger.error("Error parsing intent", e);
		}
	}
	
	/**
	 * Tries the market: scheme first; when no app handles it, falls back to the web store page for
	 * the same package.
	 */
	public void openPlay(String appPackageName) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
			i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			startActivity(i);
		} catch (ActivityNotFoundException anfe) {			
			logger.error("Market not found, fallig back to web", anfe);
			goToWeb("https://play.google.com/store/apps/details?id=" + appPackageName);
		}
	}
	
	/**
	 * Sends the values to AdManager with adid. Callers put a reaction tag first and, for star
	 * ratings, the rating second.
	 */
	private void reportAdReaction(Object ... params) {
	    AdManager.getInstance().onAdReaction(adid, params);
	}
	
}

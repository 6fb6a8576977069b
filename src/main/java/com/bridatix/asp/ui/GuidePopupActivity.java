/*
 * Shows one of three tutorial screens chosen by the "type" intent extra: 0 for recent, 1 for home
 * and 2 for contents, each with a layout variant for soft-key devices. Closing it, by button or
 * Back, stores the do-not-show checkbox state under a type-specific preference key, sets the
 * matching dismissed flag in UIContext and finishes. Types 1 and 2 also page through a
 * HorizontalScrollView: arrow clicks, flings and touch releases all move currentPage, which drives
 * the scroll offset and the three indicator dots, and currentPage survives recreation through the
 * saved instance state. While started, a local broadcast receiver records a full device list in
 * UIContext.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.datamodel.UIContext;
import com.bridatix.asp.util.UiUtils;
import com.bridatix.asp.util.WeakReferencingBroadcastReceiver;
import com.sec.pcw.R;

/**
 * Activity that shows the tutorial popup for the recent, home or contents screen.
 */
public class GuidePopupActivity extends Activity {

	/**
	 * Zero-based index of the visible page; movePage clamps it to [0, pageCount - 1], and onCreate
	 * restores it from the saved "PAGE_INDEX" value.
	 */
	int currentPage=0;
	int pageCount;
	/**
	 * These paging fields are assigned only for types 1 and 2; for type 0 they stay null and none
	 * of the paging listeners are wired.
	 */
	HorizontalScrollView scrollView;
	GestureDetector gestureDetector;
	private LinearLayout pagesLayout; 

	/**
	 * Picks the layout and preference key in onCreate, and which UIContext flag close sets.
	 */
	private int type = 0;
	private String dialogKey = null;

    /**
     * Registered in onStart and unregistered in onStop with the same LocalBroadcastManager.
     */
    private DeviceListReceiver receiver = new DeviceListReceiver(this);

	private ImageView dot1 = null;
	private ImageView dot2 = null;
	private ImageView dot3 = null;

	/**
	 * Scrolls one page forward when direction is 0, otherwise one page back.
	 */
	static void movePage(GuidePopupActivity activity, int direction) {
		// Example: with three pages and currentPage 2, moving forward leaves it at 2 and scrolls
		// to 2 * pageWidth; moving back from 0 stays at 0. Each page is taken to be as wide as the
		// scroll view.
		int pageWidth = activity.scrollView.getMeasuredWidth();
		if (direction == 0) {
			activity.currentPage = activity.currentPage < activity.pageCount - 1 ? activity.currentPage + 1 : activity.pageCount - 1;
		} else {
			activity.currentPage = activity.currentPage > 0 ? activity.currentPage - 1 : 0;
		}
		activity.scrollView.smoothScrollTo(pageWidth * activity.currentPage, 0);
		activity.updateDots(activity.currentPage);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The saved page index is read before the layout exists; PageRestorer applies it later,
		// once the scroll view has a width.
		if (savedInstanceState != null) {
			currentPage = savedInstanceState.getInt("PAGE_INDEX");
		}
		Intent intent = getIntent();
		type = intent.getIntExtra("type", 0);
		switch (type) {
		case 0:
			// Unlike types 1 and 2, the recent tutorial uses the plain layout on any tablet and
			// takes the soft-key variant only on phones with soft keys.
			if (ASPApplication.IS_TABLET || !ASPApplication.HAS_SOFTKEY) {
			setContentView(R.layout.tutorial_recent);
			} else {
			setContentView(R.layout.tutorial_recent_softkey);
			}
			dialogKey = "dns_first_use_dialog";
			break;
		case 1:
		    if(ASPApplication.HAS_SOFTKEY) {
		      setContentView(R.layout.tutorial_home_softkey);
		    } else {
		      setContentView(R.layout.tutorial_home);
		    }

			ASPApplication application = ServiceLocator.get(ASPApplication.class);
			TextView pcSetupTextXML = (TextView) findViewById(R.id.guide_home_pc_text);
			// The guide text comes from an HTML-formatted string, so its markup is rendered rather
			// than shown literally.
			pcSetupTextXML.setText(Html.fromHtml(application.getStringChinaFriendly(R.string.guide_home_pc)));
			if (ASPApplication.IS_TABLET) {
				TextView cBanner = (TextView) findViewById(R.id.tutorial_overlay_recent_contents_header);
				cBanner.setText(cBanner.getText().toString().toUpperCase() );
				TextView dandsBanner = (TextView) findViewById(R.id.tutorial_overlay_dands_header);
				dandsBanner.setText(dandsBanner.getText().toString().toUpperCase());
			}
			ImageView storage = (ImageView) findViewById(R.id.tutorial_overlay_storage_image);
			SharedPreferences prefs = getSharedPreferences("asp_pref_15", MODE_PRIVATE);
			// The storage image is shown only when the chinaCSC preference is true, with the
			// landscape or portrait drawable matching the current orientation; otherwise it is set
			// to GONE and takes no space.
			if( prefs.getBoolean("chinaCSC", false) ) {
				if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					storage.setImageResource(R.drawable.land_img_home_china);
				} else {
					storage.setImageResource(R.drawable.port_img_home_china);
				}
				storage.setVisibility(View.VISIBLE);
			} else {
				storage.setVisibility(View.GONE);
			}
			dialogKey = "dns_tutorial_home_dialog";
			break;
		case 2:
			if(ASPApplication.HAS_SOFTKEY) {
				setContentView(R.layout.tutorial_contents_softkey);
			} else {
				setContentView(R.layout.tutorial_contents);
			}
			dialogKey = "dns_tutorial_contents_dialog";
			break;
		}

		((Button) findViewById(R.id.tutorial_close_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				close();
			}
		});
		if(type ==1 || type ==2){
			scrollView = ((HorizontalScrollView)findViewById(R.id.intro_hscroll));
			pagesLayout = (LinearLayout)findViewById(R.id.intro_hscroll_layout);
			pageCount = pagesLayout.getChildCount();
			// The first scroll to currentPage is deferred: the thread only posts PageRestorer back
			// to the UI thread, which waits for layout if the scroll view has no width yet.
			new Thread(new PageRestoreStarter(this)).start();

			View dotsLayout = findViewById(R.id.intro_dots_layout);
			dot1 = (ImageView)dotsLayout.findViewById(R.id.intro_dot1);
			dot2 = (ImageView)dotsLayout.findViewById(R.id.intro_dot2);
			dot3 = (ImageView)dotsLayout.findViewById(R.id.intro_dot3);
			// The fling detector is fed by the touch listener below, which also snaps to the
			// nearest page when a drag ends without a fling.
			gestureDetector = new GestureDetector(this, new PageFlingListener(this));

			scrollView.setOnTouchListener(new PageSnapTouchListener(this));
			ImageView nextArrow0;
			ImageView previousArrow1;
			ImageView nextArrow1;
			ImageView previousArrow2;
			// Four arrows are wired, two to NextPageClickListener and two to
			// PreviousPageClickListener; only the view ids differ between the home and contents
			// tutorials.
			if (type == 1) {
				nextArrow0 = (ImageView)findViewById(R.id.home1_arrow_r);
				previousArrow1 = (ImageView)findViewById(R.id.home2_arrow_l);
				nextArrow1 = (ImageView)findViewById(R.id.home2_arrow_r);
				previousArrow2 = (ImageView)findViewById(R.id.home3_arrow_l);
			} else {
				nextArrow0 = (ImageView)findViewById(R.id.content1_arrow_r);
				previousArrow1 = (ImageView)findViewById(R.id.content2_arrow_l);
				nextArrow1 = (ImageView)findViewById(R.id.content2_arrow_r);
				previousArrow2 = (ImageView)findViewById(R.id.content3_arrow_l);
			}
			nextArrow0.setOnClickListener(new NextPageClickListener(this));
			previousArrow1.setOnClickListener(new PreviousPageClickListener(this));
			nextArrow1.setOnClickListener(new NextPageClickListener(this));
			previousArrow2.setOnClickListener(new PreviousPageClickListener(this));
		}



		CheckBox checkbox = (CheckBox) findViewById(R.id.tutorial_do_not_show_checkbox);
		UiUtils.addClickListener(checkbox);
	}

	@Override
	public void onBackPressed() {
		close();
	}

	private void close() {
		CheckBox checkbox = (CheckBox) findViewById(R.id.tutorial_do_not_show_checkbox);

		SharedPreferences prefs = getSharedPreferences("asp_pref_15", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// commit writes synchronously, so the choice is stored before finish runs.
		editor.putBoolean(dialogKey, checkbox.isChecked());
		editor.commit();

		if (0 == type) {
			UIContext.getInstance().mfirstUsePopupDismissed = true;
		} else if (1 == type) {
			UIContext.getInstance().mTutorialHomePopupDismissed = true;
		} else if (2 == type)  {
			UIContext.getInstance().mTutorialContentsPopupDismissed = true;
		}

		finish();
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER || event.getAction() == MotionEvent.ACTION_HOVER_MOVE || event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
			// Consume hover events.
			return true;
		}
		return super.dispatchGenericMotionEvent(event);
	}

	final void updateDots(int page) {
		// All dots are first reset to the unselected image and then one is lit: page 1 lights the
		// second dot, page 2 the third, and any other value, including 0, the first.
		int res1 = R.drawable.intro_next;
		int res2 = R.drawable.intro_next_select;
		dot1.setImageResource(res1);
		dot2.setImageResource(res1);
		dot3.setImageResource(res1);

		switch (page) {
		case 1:
			dot2.setImageResource(res2);
			break;
		case 2:
			dot3.setImageResource(res2);
			break;
		default:
			dot1.setImageResource(res2);
			break;
		}
	}

	@Override
	protected void onDestroy() {
	    receiver = null;
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the unregister in onStop, so device-list-full broadcasts are handled only
		// while the activity is started.
		LocalBroadcastManager.getInstance(this)
			.registerReceiver(receiver,new IntentFilter("com.bridatix.asp.DataModel.BROADCAST_DEVICE_LIST_FULL"));
	}

	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this)
			.unregisterReceiver(receiver);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		outState.putInt("PAGE_INDEX", currentPage);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Runs after the framework restores view state, so this text setting is the one that
		// remains.
		final CheckBox checkBox = (CheckBox)findViewById(R.id.tutorial_do_not_show_checkbox);
		if (null != checkBox) {
			checkBox.setText(R.string.do_not_open_again);
		}
	}

    /**
     * Sets the device-list-full status in UIContext when the matching local broadcast arrives.
     */
    private static final class DeviceListReceiver extends WeakReferencingBroadcastReceiver {
        public DeviceListReceiver(GuidePopupActivity guidePopupActivity) {
            super(guidePopupActivity);
        }

        @Override
        protected final void onReceive(final Context context, final Intent intent, final Object contextObject) {
            final String action = intent.getAction();

            if ("com.bridatix.asp.DataModel.BROADCAST_DEVICE_LIST_FULL".equals(action)) {
                UIContext.getInstance().setDeviceListFullStatus();
            }
        }
    }

    /**
     * Started on a new thread from onCreate; its only job is to post PageRestorer to the UI
     * thread, where the views may be touched.
     */
    private static final class PageRestoreStarter implements Runnable {
        final GuidePopupActivity activity;

        PageRestoreStarter(final GuidePopupActivity activity) {
            this.activity = activity;
        }

        public final void run() {
            this.activity.runOnUiThread(new PageRestorer(this));
        }
    }

    private static final class PageRestorer implements Runnable {
        final PageRestoreStarter parent;

        PageRestorer(final PageRestoreStarter parent) {
            this.parent = parent;
        }

        public final void run() {
            final HorizontalScrollView horizontalScrollView = (HorizontalScrollView)this.parent.activity.findViewById(R.id.intro_hscroll);
            // An unmeasured scroll view makes the restore wait for the next global layout pass;
            // the listener removes itself first so the retry happens once per registration.
            if (horizontalScrollView.getMeasuredWidth() == 0) {
                horizontalScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        horizontalScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        PageRestorer.this.run();
                    }
                });
                return;
            }
            // Jumps without animation to currentPage times the scroll view width; a width of 720
            // and page 2 give an offset of 1440.
            horizontalScrollView.setScrollX(horizontalScrollView.getMeasuredWidth() * this.parent.activity.currentPage);
            this.parent.activity.updateDots(this.parent.activity.currentPage);
        }
    }

    private static final class PageFlingListener implements GestureDetector.OnGestureListener {
        final GuidePopupActivity activity;

        PageFlingListener(final GuidePopupActivity activity) {
            this.activity = activity;
        }

        public final boolean onDown(final MotionEvent motionEvent) {
            return false;
        }

        public final boolean onFling(final MotionEvent from, final MotionEvent to, final float xVelocity, final float yVelocity) {
            if (from != null && to != null) {
                try {
                    // A fling turns the page only when the pointer moved more than 5 px
                    // horizontally and the horizontal speed is above 300; a leftward fling
                    // (negative velocity) goes to the next page, a rightward one to the previous.
                    // Any exception leads to returning false.
                    if (Math.abs(from.getX() - to.getX()) > 5.0f && Math.abs(xVelocity) > 300.0f) {
                        if (xVelocity < 0.0f) {
                            GuidePopupActivity.movePage(this.activity, 0);
                            return true;
                        }
                        GuidePopupActivity.movePage(this.activity, 1);
                        return true;
                    }
                } catch (Exception ex) {
                }
            }
            return false;
        }

        public final void onLongPress(final MotionEvent motionEvent) {
        }

        public final boolean onScroll(final MotionEvent motionEvent, final MotionEvent motionEvent2, final float n, final float n2) {
            return false;
        }

        public final void onShowPress(final MotionEvent motionEvent) {
        }

        public final boolean onSingleTapUp(final MotionEvent motionEvent) {
            return false;
        }
    }

    /**
     * The gesture detector sees each touch first; when it reports a fling the event is consumed
     * and no snapping happens.
     */
    private static final class PageSnapTouchListener implements View.OnTouchListener {
        final GuidePopupActivity activity;

        PageSnapTouchListener(final GuidePopupActivity activity) {
            this.activity = activity;
        }

        public final boolean onTouch(final View view, final MotionEvent motionEvent) {
            if (this.activity.gestureDetector.onTouchEvent(motionEvent)) {
                return true;
            }
            // On release or cancel the page is rounded to the nearest one: with width 1000,
            // scrollX 1400 gives (1400 + 500) / 1000 = 1 and scrollX 1600 gives 2. The scroll view
            // then animates to that page and the dots follow.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                final int scrollX = this.activity.scrollView.getScrollX();
                final int measuredWidth = view.getMeasuredWidth();
                this.activity.currentPage = (scrollX + measuredWidth / 2) / measuredWidth;
                final int n = this.activity.currentPage * measuredWidth;
                this.activity.scrollView.smoothScrollTo(n, 0);
                this.activity.updateDots(this.activity.currentPage);
                return true;
            }

            // Other actions are not consumed, so the scroll view keeps handling drags itself.
            return false;
        }
    }

    private static final class NextPageClickListener implements View.OnClickListener {
        final GuidePopupActivity activity;

        NextPageClickListener(final GuidePopupActivity activity) {
            this.activity = activity;
        }

        public final void onClick(final View view) {
            GuidePopupActivity.movePage(this.activity, 0);
        }
    }

    private static final class PreviousPageClickListener implements View.OnClickListener {
        final GuidePopupActivity activity;

        PreviousPageClickListener(final GuidePopupActivity activity) {
            this.activity = activity;
        }

        public final void onClick(final View view) {
            GuidePopupActivity.movePage(this.activity, 1);
        }
    }
}

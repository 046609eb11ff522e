/*
 * Shows the splash layout through a chain of three animations. onCreate loads fadeIn, showSplash
 * and fadeOut, attaches a listener to each and starts fadeIn on the layout. When fadeIn ends,
 * showSplash starts; when showSplash ends, fadeOut starts, this activity finishes and the index
 * screen is launched. The listener fields are set by field initializers, which run before
 * onCreate, so they are already non-null when attached.
 */
package hu.jalrorio.android.szelessav;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class ActivitySzelessavSplash extends Activity {
	
	private LinearLayout splashView;
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView below, because Android rejects window feature requests
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeIn.setAnimationListener(fadeInListener);
        showSplash = AnimationUtils.loadAnimation(this, R.anim.show_splash);
        showSplash.setAnimationListener(splashShownListener);
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeOut.setAnimationListener(fadeOutListener);
        setContentView(R.layout.splash);
        splashView = (LinearLayout)findViewById(R.id.splashlayout);
        splashView.startAnimation(fadeIn);
    }

    Animation fadeIn = null;
    Animation showSplash = null;
    Animation fadeOut = null;

    Animation.AnimationListener fadeInListener = new Animation.AnimationListener() {

        public void onAnimationEnd(Animation animation) {
        	splashView.startAnimation(showSplash);
        }

        public void onAnimationRepeat(Animation animation) {}

        public void onAnimationStart(Animation animation) {}
        
    };

    Animation.AnimationListener splashShownListener = new Animation.AnimationListener() {

        public void onAnimationEnd(Animation animation) {
        	// The index screen starts right away, without waiting for fadeOut to end, and is named
        	// by package and class name rather than by a class reference.
        	splashView.startAnimation(fadeOut);
        	finish();
        	startActivity(new Intent().setClassName("hu.jalrorio.android.szelessav", "hu.jalrorio.android.szelessav.ActivitySzelessavIndex"));
        }

        public void onAnimationRepeat(Animation animation) {}

        public void onAnimationStart(Animation animation) {}
        
    };

    Animation.AnimationListener fadeOutListener = new Animation.AnimationListener() {

        public void onAnimationEnd(Animation animation) {
        	finish();
        }

        public void onAnimationRepeat(Animation animation) {}

        public void onAnimationStart(Animation animation) {}
        
    };

}

package app.reservations.core;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import gmin.app.reservations.ds.free.R;

/**
 * Handles footer-related animations and UI behaviors.
 * Manages hiding footer info bars and setting up a menu with slide animations.
 */
public class FooterAnimator {
    /**
     * Both animations are created once in setupFooterMenu and reused on every tap. That method
     * must run before the menu button is tapped.
     */
    private Animation menuOutAnimation;
    private Animation menuInAnimation;

    /**
     * Animates the footer info bar out of view, then sets its visibility to GONE.
     */
    private void hideFooterInfoBar(Activity activity) {
        Animation slideUpAnim = AnimationUtils.loadAnimation(activity.getApplicationContext(),
                R.anim.anim_hide_fotter_infobar);

        slideUpAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // no action needed
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // no action needed
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The bar is removed from layout only after the slide ends; until then it still
                // takes up space.
                activity.findViewById(R.id.listview_footerA).setVisibility(View.GONE);
            }
        });

        activity.findViewById(R.id.listview_footerA).startAnimation(slideUpAnim);
    }

    /**
     * Hides the footer info bar only if it is currently visible.
     */
    public void hideFooterIfVisible(Activity activity) {
        // During a running hide animation the bar is still VISIBLE, so another call restarts the
        // hide.
        if (activity.findViewById(R.id.listview_footerA).getVisibility() == View.VISIBLE) {
            hideFooterInfoBar(activity);
        }
    }

    /**
     * Initializes the footer menu button, animations for showing/hiding the menu buttons,
     * and sets visibility states with initial icon.
     */
    public void setupFooterMenu(final Activity activity) {
        // Prepare out-going animation for menu buttons (show)
        menuOutAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(),
                R.anim.anim_ft_btns_out);
        menuOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The button layout starts INVISIBLE, so it is made visible at animation start for
                // the slide to be seen.
                activity.findViewById(R.id.footer_btns_layout).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ImageButton iv = activity.findViewById(R.id.ft_menu);
                iv.setImageResource(ThemeUtils.getThemeResourceId(activity, R.attr.fotterMenuRoundHide_ico));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        // Prepare in-coming animation for menu buttons (hide)
        menuInAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(),
                R.anim.anim_ft_btns_in);
        menuInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE rather than GONE keeps the layout's space. The toggle below also
                // checks for INVISIBLE exactly, so GONE would be read as shown.
                activity.findViewById(R.id.footer_btns_layout).setVisibility(View.INVISIBLE);
                ImageButton iv = activity.findViewById(R.id.ft_menu);
                iv.setImageResource(ThemeUtils.getThemeResourceId(activity, R.attr.fotterMenuRoundMenu_ico));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        // Set initial menu button icon and visibility
        ImageButton iv = activity.findViewById(R.id.ft_menu);
        iv.setImageResource(ThemeUtils.getThemeResourceId(activity, R.attr.fotterMenuRoundMenu_ico));
        // This initial state matches what menuInAnimation leaves: menu icon shown and buttons
        // INVISIBLE.
        activity.findViewById(R.id.footer_btns_layout).setVisibility(View.INVISIBLE);

        // Set up menu button click to toggle visibility and play animations
        activity.findViewById(R.id.ft_menu).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A tap during the show animation sees VISIBLE, since it is set at start, and
                // plays the hide instead.
                if (activity.findViewById(R.id.footer_btns_layout).getVisibility() == View.INVISIBLE) {
                    activity.findViewById(R.id.footer_btns_layout).startAnimation(menuOutAnimation);
                } else {
                    activity.findViewById(R.id.footer_btns_layout).startAnimation(menuInAnimation);
                }
            }
        });
    }

}

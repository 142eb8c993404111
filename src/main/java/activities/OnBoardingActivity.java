/*
 * Shows a two-page onboarding flow made of two layout fragments, switching pages with hide and
 * show rather than replacing fragments. onCreate shows the first page and records it in
 * currentFragment. Both the next button and the back key read that field to decide which way to
 * move. Going forward reveals the start button and fades out the next button, and going back
 * reverses both. The start button leaves the flow for LoginSignupActivity and finishes this
 * activity.
 */
package activities;

import android.animation.Animator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import infinit.android.R;

public class OnBoardingActivity extends Activity {

    /**
     * Each page shows one of these buttons: btnNext on the first page and btnStart on the second.
     */
    private TextView btnNext, btnStart;

    /**
     * currentFragment is only ever set to one of the two page fragments, and it is compared by
     * reference to choose the direction of a move.
     */
    private Fragment fragmentPage1, fragmentPage2, currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        fragmentPage1 = getFragmentManager().findFragmentById(R.id.fragmentPage1);
        fragmentPage2 = getFragmentManager().findFragmentById(R.id.fragmentPage2);

        btnNext = (TextView) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                // Custom animations apply to the hide and show operations added after them, so
                // they must be set first.
                fragmentTransaction.setCustomAnimations(R.anim.fragment_push_right_in, R.anim.fragment_push_left_out);
                fragmentTransaction.hide(currentFragment);

                if(currentFragment == fragmentPage1) {
                    currentFragment = fragmentPage2;

                    fragmentTransaction.show(currentFragment);

                    // btnStart is assigned later in onCreate, but this listener only runs on a
                    // click after onCreate returns, so the field is set by then. Setting alpha to
                    // 0 makes the fade-in start from fully transparent.
                    btnStart.setVisibility(View.VISIBLE);
                    btnStart.setAlpha(0);

                    btnStart.animate().alpha(1).setDuration(300).start();
                    btnNext.animate().alpha(0).setDuration(300).setListener(new Animator.AnimatorListener() {
                        @Override public void onAnimationStart(Animator animation) { }
                        @Override public void onAnimationRepeat(Animator animation) { }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            btnNext.setVisibility(View.INVISIBLE);
                            // The view's animator keeps its listener for later animations.
                            // Clearing it stops a later fade-in of this button, such as the one in
                            // onBackPressed, from hiding the button again when that animation
                            // ends.
                            btnNext.animate().setListener(null);
                        }

                        @Override public void onAnimationCancel(Animator animation) { }
                    }).start();
                }

                fragmentTransaction.commit();
            }
        });

        btnStart = (TextView) findViewById(R.id.btnStart);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(OnBoardingActivity.this, LoginSignupActivity.class));
                OnBoardingActivity.this.finish();
                OnBoardingActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
            }
        });

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        // The assignment inside show sets the starting page before any click or back press can
        // read currentFragment.
        fragmentTransaction.show(currentFragment = fragmentPage1);
        fragmentTransaction.hide(fragmentPage2);
        fragmentTransaction.commit();
    }

    // ON BACK PRESSED ------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // On the first page the default back behaviour finishes the activity, while on the second
        // page back steps to the first page instead.
        if(currentFragment == fragmentPage1)
            super.onBackPressed();

        else {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            // These mirror the forward animations, so the pages slide the opposite way.
            fragmentTransaction.setCustomAnimations(R.anim.fragment_push_left_in, R.anim.fragment_push_right_out);
            fragmentTransaction.hide(currentFragment);

            if(currentFragment == fragmentPage2) {
                currentFragment = fragmentPage1;

                fragmentTransaction.show(currentFragment);

                btnNext.setVisibility(View.VISIBLE);
                btnNext.setAlpha(0);

                btnNext.animate().alpha(1).setDuration(300).start();
                // The same listener-clearing pattern as the forward path, applied here to
                // btnStart.
                btnStart.animate().alpha(0).setDuration(300).setListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animation) { }
                    @Override public void onAnimationRepeat(Animator animation) { }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        btnStart.setVisibility(View.INVISIBLE);
                        btnStart.animate().setListener(null);
                    }

                    @Override public void onAnimationCancel(Animator animation) { }
                }).start();
            }

            fragmentTransaction.commit();
        }
    }
}

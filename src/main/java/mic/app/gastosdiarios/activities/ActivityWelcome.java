/*
 * Runs a three-page introduction in a ViewPager2, with a continue image that moves forward one
 * page and a dots image that shows the current position. onCreate installs AdapterWelcome, then
 * registers a page-change callback that swaps the dots drawable for each page and hides the
 * continue image on the last page, and then wires the continue click. Back moves to the previous
 * page and leaves the activity only from page 0. The pager, continue image and dots image are
 * fields shared by onCreate, the callback, the click listener and onBackPressed.
 */
package mic.app.gastosdiarios.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.fragments.FragmentIntro01;
import mic.app.gastosdiarios.fragments.FragmentIntro02;
import mic.app.gastosdiarios.fragments.FragmentIntro03;

public class ActivityWelcome extends AppCompatActivity {

    private ViewPager2 viewPager;
    private ImageView imageContinue;
    private ImageView imagePoints;

    // goes back one page, or leaves the activity from the first page
    @Override
    public void onBackPressed() {
        if (viewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            // Any page after the first moves back by one instead of closing the activity, e.g.
            // from page 2 to page 1.
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        viewPager = findViewById(R.id.viewPager);
        AdapterWelcome welcome = new AdapterWelcome(this);
        viewPager.setAdapter(welcome);
        // onPageSelected runs on every page change. Positions 0 and 1 each get their own dots
        // drawable. Any other position, which with three pages can only be 2, hides the continue
        // image.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Visibility is reset to VISIBLE before the switch because the default branch sets
                // it to GONE. Without this, swiping back from the last page would leave the
                // continue image hidden.
                imageContinue.setVisibility(View.VISIBLE);
                switch (position) {
                    case 0:
                        imageContinue.setImageResource(R.drawable.continue_blue);
                        imagePoints.setImageResource(R.drawable.points_01);
                        break;
                    case 1:
                        imageContinue.setImageResource(R.drawable.continue_blue);
                        imagePoints.setImageResource(R.drawable.points_02);
                        break;
                    default:
                        imageContinue.setVisibility(View.GONE);
                        imagePoints.setImageResource(R.drawable.points_03);
                        break;
                }
            }
        });
        imageContinue = findViewById(R.id.imageContinue);
        // Sets the blue continue drawable directly, so the image shows it from the start without
        // relying on the callback.
        imageContinue.setImageResource(R.drawable.continue_blue);
        imageContinue.setOnClickListener(view -> {
            // Moves from the current page to the next with a smooth scroll, e.g. page 0 to page 1.
            // On page 2 the image is GONE, so it cannot receive the click there.
            int iCurrentFragment = viewPager.getCurrentItem();
            viewPager.setCurrentItem(iCurrentFragment + 1, true);
        });
        imagePoints = findViewById(R.id.imagePoints);

    }

    /**
     * Supplies the three intro fragments to the pager. The list built in the constructor only
     * fixes the page count; createFragment returns a new fragment instance for each requested
     * position.
     */
    static class AdapterWelcome extends FragmentStateAdapter {

        private final List<Fragment> listFragments = new ArrayList<>();

        public AdapterWelcome(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);
            listFragments.add(new FragmentIntro01());
            listFragments.add(new FragmentIntro02());
            listFragments.add(new FragmentIntro03());
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Maps 0 and 1 to the first two intro fragments. Every other position, which is only 2
            // given the count of 3, falls through to the third.
            switch (position) {
                case 0:
                    return new FragmentIntro01();
                case 1:
                    return new FragmentIntro02();
                default:
                    return new FragmentIntro03();
            }
        }

        @Override
        public int getItemCount() {
            // Always 3, since the constructor adds exactly three fragments and nothing else
            // changes the list.
            return listFragments.size();
        }
    }
}

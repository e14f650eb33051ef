/*
 * Shows the four report screens as swipeable tabs under a toolbar titled with the reports string.
 * The pager's adapter creates a fragment for each position and gives each tab its title.
 * setupWithViewPager builds the tabs from those titles, so the order of cases in getItem and
 * getPageTitle must match. The tab opened first is read from the launching intent, and it is set
 * only after the adapter is attached.
 */
package org.solredor.breathewell;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import org.solredor.breathewell.fragment.ReportHeartFragment;
import org.solredor.breathewell.fragment.ReportSessionFragment;
import org.solredor.breathewell.fragment.ReportStressFragment;
import org.solredor.breathewell.fragment.ReportSurveyFragment;

/**
 * Tabs of the four reports. The int extra "startTab" (0 to 3) picks the tab shown first.
 */
public class ReportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared main layout must contain the toolbar, container and tabs ids looked up below.
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is not null here because setSupportActionBar was called on the line
        // before.
        getSupportActionBar().setTitle(R.string.reports);

        ViewPager viewPager = findViewById(R.id.container);
        viewPager.setAdapter(new ReportPagerAdapter(getSupportFragmentManager()));

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // This must come after setAdapter. ViewPager clamps the index to 0..getCount()-1, so
        // startTab 7 opens Survey and -1 opens Breathing.
        viewPager.setCurrentItem(getIntent().getIntExtra("startTab", 0));
    }

    /**
     * FragmentPagerAdapter keeps the fragments it has created in the FragmentManager. It calls
     * getItem only for a position that has no fragment yet, so getItem must return a new instance
     * each time.
     */
    public class ReportPagerAdapter extends FragmentPagerAdapter {
        public ReportPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0, 1 and 2 falls to the survey fragment. Since getCount is
            // 4, that can only be position 3.
            switch (position) {
                case 0:
                    return new ReportSessionFragment();
                case 1:
                    return new ReportStressFragment();
                case 2:
                    return new ReportHeartFragment();
                default:
                    return new ReportSurveyFragment();
            }
        }

        @Override
        public int getCount() {
            // This must stay equal to the number of cases in getItem and getPageTitle. Raising it
            // alone would show extra Survey tabs.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Breathing";
                case 1:
                    return "Stress";
                case 2:
                    return "Heart rate";
                default:
                    return "Survey";
            }
        }
    }
}

/*
 * Shows a pager of task lists with ACTIVE, INACTIVE and HISTORY tabs, and refreshes it on a timer
 * while the activity is in the foreground. onResume starts a Timer that posts rbNotify to the UI
 * thread every 700 ms. rbNotify notifies the pager adapter and calls notifyAdapter on the fragment
 * at currentPage, and onPause stops the timer. The page listener keeps currentPage in step with
 * the shown tab. It also sets pauseNotify while a swipe is dragging or settling, so ticks during a
 * swipe do nothing. The options menu opens the download root through a chooser, and the home
 * button finishes the activity.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.ui.Stylizer;
import com.github.prirodor.bilisound.ui.fragment.TaskMgrFragment;
import com.github.prirodor.bilisound.util.BSUtils;

import io.karim.MaterialTabs;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TaskMgrActivity extends BaseActivity {
    @BindView(R.id.taskmgr_tab)
    MaterialTabs materialTabs;
    @BindView(R.id.taskmgr_viewpager)
    ViewPager viewPager;
    private Stylizer stylizer;
    private NavPagerAdapter navPagerAdapter;
    /**
     * Starts at 0 to match the pager's first page, and onPageSelected updates it afterwards;
     * rbNotify uses it to pick which fragment to refresh.
     */
    private int currentPage = 0;
    /**
     * True from the start of a drag until the pager is idle again; while it is set, timer ticks
     * skip all refresh work.
     */
    private boolean pauseNotify = false;
    private Timer timer;
    private TimerTask taskNotifyAdapter;
    /**
     * Runs on the UI thread because the timer task posts it with runOnUiThread. The null check
     * covers a tick that arrives before onCreate has built the adapter.
     */
    private Runnable rbNotify = new Runnable() {
        @Override
        public void run() {
            if (navPagerAdapter != null && !pauseNotify) {
                // Notifies the adapter's observers of a change before refreshing the shown
                // fragment's own list.
                navPagerAdapter.notifyDataSetChanged();
                ((TaskMgrFragment) navPagerAdapter.getItem(currentPage)).notifyAdapter();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taskmgr);
        ButterKnife.bind(this);
        stylizer = new Stylizer(this);
        stylizer.initToolbar(R.string.taskmgr, null);
        stylizer.initStatusBarTint();
        // The home arrow enabled here is handled as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        navPagerAdapter = new NavPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(navPagerAdapter);
        materialTabs.setViewPager(viewPager);
        materialTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Updated first, so the next timer tick and the two calls below act on the newly
                // shown fragment.
                currentPage = position;
                ((TaskMgrFragment) navPagerAdapter.getItem(currentPage)).pauseNotifyUnlock();
                ((TaskMgrFragment) navPagerAdapter.getItem(currentPage)).notifyAdapter();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Only SCROLL_STATE_IDLE clears the pause; dragging, settling and any other state
                // set it.
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        pauseNotify = false;
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                    case ViewPager.SCROLL_STATE_DRAGGING:
                    default:
                        pauseNotify = true;
                        break;
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.open_dl_dir)
                .setIcon(R.drawable.ic_folder_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Item id 0 is the folder item added in onCreateOptionsMenu.
            case 0:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The Uri is built by parsing the absolute path of BSUtils.getBSRoot().
                Uri uri = Uri.parse(BSUtils.getBSRoot().getAbsolutePath());
                intent.setDataAndType(uri, "resource/folder");
                startActivity(Intent.createChooser(intent, getString(R.string.open_dl_dir)));
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so each onResume needs a fresh instance
     * from here.
     */
    private void initTimerTask() {
        taskNotifyAdapter = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(rbNotify);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A cancelled Timer also refuses new tasks, so onResume creates a new one every time,
        // paired with the cancel in onPause.
        timer = new Timer();
        initTimerTask();
        // Delay 0 gives an immediate first refresh, then one every 700 ms until onPause.
        timer.schedule(taskNotifyAdapter, 0, 700);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling both the task and the timer stops refreshes while the activity is paused;
        // purge drops the cancelled task from the timer's queue.
        taskNotifyAdapter.cancel();
        timer.cancel();
        timer.purge();
    }

    /**
     * Keeps its own three fragment instances, and getItem returns them rather than creating new
     * ones. After a recreation the pager shows the fragments the system restored instead, so
     * instantiateItem puts the one shown in its place. The casts to TaskMgrFragment and the notify
     * calls depend on that.
     */
    private class NavPagerAdapter extends FragmentPagerAdapter {
        /**
         * Index i here, TITLES_RES[i] and the i-th fragment added in the constructor all describe
         * the same tab, so the three must stay in the same order.
         */
        private final TaskMgrFragment.Label[] F_ORDER = new TaskMgrFragment.Label[]{
                TaskMgrFragment.Label.ACTIVE,
                TaskMgrFragment.Label.INACTIVE,
                TaskMgrFragment.Label.HISTORY
        };
        private final int[] TITLES_RES = new int[]{
                R.string.taskmgr_active, R.string.taskmgr_inactive,
                R.string.taskmgr_history
        };
        private ArrayList<TaskMgrFragment> taskMgrFragmentArrayList;
        private Context mContext;

        public NavPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            mContext = context;
            taskMgrFragmentArrayList = new ArrayList<TaskMgrFragment>();
            taskMgrFragmentArrayList.add(new TaskMgrFragment(TaskMgrFragment.Label.ACTIVE));
            taskMgrFragmentArrayList.add(new TaskMgrFragment(TaskMgrFragment.Label.INACTIVE));
            taskMgrFragmentArrayList.add(new TaskMgrFragment(TaskMgrFragment.Label.HISTORY));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int count = 0;
            // Position must be 0 to 2; any other value goes past the end of F_ORDER.
            switch (F_ORDER[position]) {
                case ACTIVE:
                    count = App.getBsQueue().getActiveTasksCount();
                    break;
                case INACTIVE:
                    count = App.getBsQueue().getInactiveTasksCount();
                    break;
                case HISTORY:
                    count = App.getLFHandler().size();
                    break;
            }
            // Appends the count only when it is positive; for example, 3 active tasks give the
            // active title followed by " 3", and 0 gives the bare title.
            return mContext.getString(TITLES_RES[position]) + (count > 0 ? " " + count : "");
        }

        @Override
        public int getCount() {
            // Always 3, since the list is filled with three fragments in the constructor and
            // instantiateItem only replaces entries.
            return taskMgrFragmentArrayList.size();
        }

        @Override
        public Fragment getItem(int position) {
            return taskMgrFragmentArrayList.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TaskMgrFragment fragment = (TaskMgrFragment) super.instantiateItem(container, position);
            taskMgrFragmentArrayList.set(position, fragment);
            return fragment;
        }
    }
}

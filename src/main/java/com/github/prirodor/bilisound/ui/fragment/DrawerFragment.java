/*
 * Builds the navigation drawer's content. It inflates the drawer layout, binds its views, pads the
 * container clear of the system bars, and wires two entries to open the task queue and settings
 * screens. The hosting activity must be a MainActivity, because each click casts getActivity() to
 * close the drawer.
 */
package com.github.prirodor.bilisound.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.ui.activity.MainActivity;
import com.github.prirodor.bilisound.ui.activity.SettingsActivity;
import com.github.prirodor.bilisound.ui.activity.TaskMgrActivity;
import com.github.prirodor.bilisound.util.MktoUtils;

public class DrawerFragment extends Fragment {

    private View rootView;
    @Bind(R.id.main_drawer)
    LinearLayout drawerContentsContainer;
    @Bind(R.id.inc_drawer_task_queue)
    View vTaskQueue;
    @Bind(R.id.inc_drawer_bschan_bg)
    ImageView imageViewBSChan;
    @Bind(R.id.inc_drawer_settings)
    View vSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frgament_drawer,container,false);
        // Binding must run right after inflation, since the padding and listeners below use the
        // bound fields.
        ButterKnife.bind(this, rootView);
        // Top padding grows by the status bar height on API 19 and above, and bottom padding grows
        // by the navigation bar height when there are no hardware keys. For example, a top padding
        // of 8 with a status bar of 24 becomes 32.
        drawerContentsContainer.setPadding(
                drawerContentsContainer.getPaddingLeft(),
                drawerContentsContainer.getPaddingTop() + (MktoUtils.getApiLevel()>=19?MktoUtils.getStatusBarHeight():0),
                drawerContentsContainer.getPaddingRight(),
                drawerContentsContainer.getPaddingBottom() + ((!MktoUtils.hasHardwareKey()) ? MktoUtils.getNavBarHeight() : 0)
        );
        vTaskQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The task screen starts at once, and the drawer closes 1000 ms later on this
                // thread's looper. So the drawer closes after the new screen has been launched,
                // not before.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) getActivity()).closeDrawer();
                    }
                }, 1000);
                Intent intent = new Intent(getActivity(), TaskMgrActivity.class);
                startActivity(intent);
            }
        });
        vSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as the task entry: settings opens at once, and the drawer closes
                // after 1000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) getActivity()).closeDrawer();
                    }
                }, 1000);
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
            }
        });
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}

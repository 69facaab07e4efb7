/*
 * Builds a three-row list of version, site and contact entries and reacts to taps on the second
 * and third rows; the toolbar's navigation button finishes the host activity.
 */
package com.evrarel.next.alarmlist;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrarel.frame.utils.BitmapUtils;
import com.evrarel.next.R;
import com.evrarel.next.adapter.AboutAdapter;
import com.evrarel.next.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * About page: the version, the web site and the contact address.
 */
public class MusicFragment extends BaseFragment implements View.OnClickListener, AboutAdapter.OnItemClickListener {

    @Override
    public void onItemSelected(int position) {
        // Row 0 is the version and does nothing.
        if (position == 1) {
            // Positions follow the order in which onCreateView adds the rows: 1 is the site and 2
            // the contact entry, so reordering those adds changes what each tap does.
            BitmapUtils.openUrl(getActivity(), "http://" + getString(R.string.about_internet_site));
        } else if (position == 2) {
            BitmapUtils.contactUs(getContext(), "");
        }
    }

    @Override
    public void onClick(View v) {
        // The navigation button closes the whole host activity, not just this fragment.
        getActivity().finish();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_about, container, false);
        final Toolbar toolbar = v.findViewById(R.id.toolbar_root);
        toolbar.setNavigationOnClickListener(this);

        // If the package lookup fails, the version text is formatted with an empty string and the
        // page still opens.
        String version = "";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.about_version, version));
        items.add(getString(R.string.about_internet_site));
        items.add(getString(R.string.contact_email));

        AboutAdapter adapter = new AboutAdapter(getContext(), items);
        adapter.setListener(this);
        RecyclerView list = v.findViewById(R.id.fragment_about_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        return v;
    }
}

package com.galvolor.hdc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The home tab of the tab UI: the home list, with MainActivity's own HomeAdapter, which
 * MainActivity.onResume refreshes.
 */
public class HDHomeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.table, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        UtilUI.addItemDecorations(recyclerView);
        MainActivity activity = (MainActivity) requireActivity();
        activity.mAdapter = activity.new HomeAdapter(activity);
        recyclerView.setAdapter(activity.mAdapter);
        return view;
    }
}

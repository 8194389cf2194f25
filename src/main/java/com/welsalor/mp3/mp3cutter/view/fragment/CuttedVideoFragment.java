/*
 * Inflates the fragment_cutted_video layout and keeps the parent container's context and the
 * inflated view in fields, with no other behaviour.
 */
package com.welsalor.mp3.mp3cutter.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mp3cutter.mergeaudio.R;

public class CuttedVideoFragment extends Fragment {
    Context context;
    View view;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The container must be non-null, since its context is read before inflation.
        context=container.getContext();
        view=inflater.inflate(R.layout.fragment_cutted_video,container,false);
        return view;
    }
}

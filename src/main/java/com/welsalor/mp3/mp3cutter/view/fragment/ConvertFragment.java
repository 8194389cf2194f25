/*
 * Shows conversion progress as a percentage and forwards the user's cancel and run-in-background
 * choices, plus a result URI, to the host activity. The host must implement MergeOptionsListener,
 * which onAttach checks and onDetach clears. Work elsewhere reports progress through the
 * ProgressCallback this fragment itself implements.
 */
package com.welsalor.mp3.mp3cutter.view.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welsalor.mp3.mp3cutter.model.ProgressCallback;

import mp3cutter.mergeaudio.R;

public class ConvertFragment extends Fragment implements ProgressCallback {

    Context context;
    TextView progressText;
    View view;

    ProgressBar progressBar;
    Button runBgButton,cancelButton;
    private MergeOptionsListener listener;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context=container.getContext();
        view=inflater.inflate(R.layout.fragment_loading,container,false);
        progressBar=view.findViewById(R.id.progressBarFm);
        progressText=view.findViewById(R.id.tvProgressFr);
        progressText.setText("0%");
        runBgButton=view.findViewById(R.id.btnRunBG);
        cancelButton=view.findViewById(R.id.btnCancelFm);
        // Both buttons call the host directly, so they rely on the fragment being attached when
        // clicked.
        cancelButton.setOnClickListener(v->{
            listener.onCancel();
        });
        runBgButton.setOnClickListener(v->{
            listener.onRunInBackground();

        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * A result delivered after onDetach is dropped, since listener is null then.
     */
    public void deliverResult(Uri result){
        if(listener!=null) listener.onResult(result);
    }

    public interface MergeOptionsListener {
        public void onResult(Uri uri);
        public void onCancel();
        public void onRunInBackground();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof MergeOptionsListener){
            listener=(MergeOptionsListener) context;
        }else{
            throw new RuntimeException(context.toString()+" must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener=null;
    }


    @Override
    public void onProgress(int current, int total) {
        // Only the percentage label is updated; progressBar serves as the sign that onCreateView
        // has run.
        if(progressBar!=null){
            new Handler(Looper.getMainLooper()).post(()->{
                int percent=current*100/total;
                progressText.setText((percent)+"%");
            });
        }else{
            Log.d("nulllllllllll", "onChange: ");
        }

    }



    /**
     * Returns the fragment itself, so progress reports go straight to onProgress.
     */
    public ProgressCallback getProgressCallback() {
        return this;
    }
}

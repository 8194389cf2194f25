/*
 * Builds two kinds of full-width, untitled dialogs from static helpers. The first shows a message
 * with yes and no buttons and reports the choice through ConfirmDialogListener after dismissing
 * itself. The second gathers a file name and three spinner choices, cleans the name, and hands the
 * result to NameInputCallback. When an existing setup is edited and nothing changed, it reuses the
 * first helper to ask for confirmation before applying. Callers supply the Context and the
 * listener or callback, and neither helper returns a value.
 */
package com.welsalor.mp3.mp3cutter.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.welsalor.mp3.mp3cutter.files.MediaFiles;

import mp3cutter.mergeaudio.R;

public class ConfirmDialog {

    /**
     * Each click dismisses the dialog before calling the listener, so the listener can open
     * another dialog while this one is already gone. The listener must be non-null or a click
     * throws NullPointerException.
     */
    public static void show(Context context, String message, String yesText, String noText,
                                  ConfirmDialogListener listener,boolean isServiceDialog) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm);
        dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        // A service dialog has no activity window to attach to, so its window type is switched to
        // an overlay type: TYPE_APPLICATION_OVERLAY from Android O onward, TYPE_SYSTEM_ALERT
        // before it.
        if(isServiceDialog){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }
        TextView tvMessage = dialog.findViewById(R.id.messageConfirmDeleteIm);
        tvMessage.setText(message);
        Button btnOk =dialog.findViewById(R.id.btnYesDeleteIm);
        btnOk.setText(yesText);
        Button btnCancel = dialog.findViewById(R.id.btnNoDeleteIm);
        btnCancel.setText(noText);

        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
            listener.onCancel();
        });
        btnOk.setOnClickListener(v -> {
            dialog.dismiss();
            listener.onConfirm();

        });
        dialog.show();
    }
    public static void show(Context context, String name, NameInputCallback callback,String oldType,String oldBitrate) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_setup_merge_audio);
        dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Touching outside does not close the setup; only the back button or a successful OK
        // dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        EditText edtFileName=dialog.findViewById(R.id.edtFileNameMerge);
        Spinner spnDinhDang=dialog.findViewById(R.id.spnDinhDang);
        Spinner spnPhanLoaiFile=dialog.findViewById(R.id.spnChatLuongMerge);
        Spinner spnPhanLoaiMerge=dialog.findViewById(R.id.spnPhanLoaiMerge);
        Button btnBack=dialog.findViewById(R.id.btnBackMerge);
        Button btnOk=dialog.findViewById(R.id.btnOkMerge);
        // The passed name is only a hint, so an untouched field reads as empty and OK falls back
        // to the hint.
        edtFileName.setHint(name);

        String[] arrayDinhDang= context.getResources().getStringArray(R.array.dinh_dang);
        String[] arrayChatLuong=context.getResources().getStringArray(R.array.chat_luong);
        String[] arrayPhanLoai=context.getResources().getStringArray(R.array.phan_loai_vi_tri);

        ArrayAdapter<String> adapterDinhDang= new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, arrayDinhDang);
        ArrayAdapter<String> adapterChatLuong= new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, arrayChatLuong);
        ArrayAdapter<String> adapterPhanLoai=new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, arrayPhanLoai);

        adapterDinhDang.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        adapterChatLuong.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        adapterPhanLoai.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);

        spnDinhDang.setAdapter(adapterDinhDang);
        spnPhanLoaiFile.setAdapter(adapterChatLuong);
        spnPhanLoaiMerge.setAdapter(adapterPhanLoai);

        // A previous choice is restored only if its text matches an array entry exactly;
        // ArrayAdapter.getPosition returns -1 for any other text.
        if(oldType!=null){
            int oldTypePosition=adapterDinhDang.getPosition(oldType);
            Log.d("àasfsa", "showDialogSetup: "+oldTypePosition);
            spnDinhDang.setSelection(oldTypePosition);
        }else{
            spnDinhDang.setSelection(0);
        }
        if(oldBitrate!=null){
            int oldBitratePosition= adapterChatLuong.getPosition(oldBitrate);
            Log.d("àasfsa", "showDialogSetup:sss "+oldBitratePosition);
            spnPhanLoaiFile.setSelection(oldBitratePosition);
        }else {
            // Without earlier values the spinners start at index 0 and index 2, and
            // spnPhanLoaiMerge always starts at index 3, so the three string arrays need at least
            // one, three and four entries.
            spnPhanLoaiFile.setSelection(2);
        }

        spnPhanLoaiMerge.setSelection(3);


        btnBack.setOnClickListener(v -> dialog.dismiss());
        btnOk.setOnClickListener(v -> {
            // An empty name is rebuilt from the hint. For a hint of song.mp3, the text before the
            // first dot, song, gets the current date appended in yyMMdd form. A hint that starts
            // with a dot has dotIndex 0, so it is kept whole and then loses its dots below.
            String newFileName = edtFileName.getText().toString().trim();
            if(newFileName.isEmpty()){
                newFileName=edtFileName.getHint().toString();
                int dotIndex=newFileName.indexOf(".");

                if(dotIndex>0){
                    newFileName=newFileName.substring(0,dotIndex);
                }
                String saveName=new SimpleDateFormat("yyMMdd").format(new Date());
                newFileName+=saveName;
            }
            //loại bỏ tất cả dấu chấm
            String fileName=newFileName.replace(".","");
            //kiểm tra ký tự đặc biệt
            if(!MediaFiles.isValidFileName(fileName)){
                // An invalid name only shows a toast and leaves the setup dialog open for editing.
                Toast.makeText(context, context.getString(R.string.ky_tu_dac_biet), Toast.LENGTH_SHORT).show();
            }else if(oldType!=null){
                Log.d("àasfsa","onClick: "+spnDinhDang.getSelectedItem().toString()+"_"+oldType+"\n"+spnPhanLoaiFile.getSelectedItem().toString()+"_"+oldBitrate+"\n"+fileName+"_"+name);
                // When an existing setup is edited and the format, the bitrate and the dot-free
                // name all equal the old values, the user is asked to confirm before the same
                // settings are applied again. A null oldBitrate never matches, so that case
                // applies directly.
                if(spnDinhDang.getSelectedItem().toString().equals(oldType)
                        && spnPhanLoaiFile.getSelectedItem().toString().equals(oldBitrate)
                        && fileName.equals(name.replace(".",""))
                ){
                    show(context,context.getString(R.string.cai_dat_chua_thay_doi),context.getString(R.string.btn_co),context.getString(R.string.btn_khong),new ConfirmDialogListener(){
                        @Override
                        public void onConfirm() {
                            callback.onSetup(fileName,spnDinhDang.getSelectedItem().toString(),spnPhanLoaiFile.getSelectedItem().toString()
                                    ,spnPhanLoaiMerge.getSelectedItem().toString());
                            // Confirming applies the unchanged settings and closes the setup;
                            // cancelling leaves the setup open.
                            dialog.dismiss();
                        }
                        @Override
                        public void onCancel() { }
                    },false);
                }else{
                    callback.onSetup(fileName,spnDinhDang.getSelectedItem().toString(),spnPhanLoaiFile.getSelectedItem().toString()
                            ,spnPhanLoaiMerge.getSelectedItem().toString());
                    dialog.dismiss();
                }
            }else{
                callback.onSetup(fileName,spnDinhDang.getSelectedItem().toString(),spnPhanLoaiFile.getSelectedItem().toString()
                        ,spnPhanLoaiMerge.getSelectedItem().toString());
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Receives the cleaned name followed by the selected texts of spnDinhDang, spnPhanLoaiFile and
     * spnPhanLoaiMerge, in that order.
     */
    public interface NameInputCallback {
        void onSetup(String newName, String dinhDang,String bitRate,String phanloai);
    }

    /**
     * Exactly one method is called per click, after the dialog is dismissed.
     */
    public interface ConfirmDialogListener {
        void onConfirm();
        void onCancel();
    }
}

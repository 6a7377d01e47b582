package com.lorlebex.lorlebex;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

/**
 * Edits a chat's local title, passed in as the PROPERTY_CHAT_TITLE argument. Every way out reports
 * a title exactly once: the trimmed text on OK, or the old title when the text is blank or the
 * dialog is cancelled. Callers clear their long-click state in the listener.
 */
public class DialogChatTitle extends DialogFragment implements View.OnClickListener {

    public interface ChatTitleDialogListener {
        void onChatTitleUpdated(String chatTitle);
    }

    private ChatTitleDialogListener mCallback;
    private EditText edt_chatTitle;
    private Button btn_ok;

    private String mChatTitle;
    private boolean mReported = false;

    public void setChatTitleDialogListener(ChatTitleDialogListener listener) {
        mCallback = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mChatTitle = args != null ? args.getString(getString(R.string.PROPERTY_CHAT_TITLE)) : null;
        if (mChatTitle == null) {
            mChatTitle = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_chat_title, container);

        edt_chatTitle = (EditText) view.findViewById(R.id.edt_chatTitle);
        edt_chatTitle.setText(mChatTitle);
        // The cursor starts after the old title.
        edt_chatTitle.setSelection(edt_chatTitle.getText().length());

        btn_ok = (Button) view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.equals(btn_ok)) {
            String chatTitle = edt_chatTitle.getText().toString().trim();
            reportTitle(chatTitle.length() > 0 ? chatTitle : mChatTitle);
            dismiss();
        }
    }

    /**
     * The callers make the dialog non-cancelable; this covers one that is not.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        reportTitle(mChatTitle);
    }

    private void reportTitle(String chatTitle) {
        if (!mReported && mCallback != null) {
            mReported = true;
            mCallback.onChatTitleUpdated(chatTitle);
        }
    }
}

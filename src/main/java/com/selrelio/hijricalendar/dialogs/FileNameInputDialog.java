/*
 * Asks for one line of text in a Material alert dialog and hands it to the OnDoneListener when OK
 * is pressed. Cancel just closes the dialog.
 */
package com.selrelio.hijricalendar.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.selrelio.hijricalendar.R;

public class FileNameInputDialog extends DialogFragment {

	private Context mContext;
	private EditText mEditText;

    private OnDoneListener mOnDoneListener;

	public interface OnDoneListener {

		void onDone(String text);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getContext();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Inflated with no parent, because the dialog builder supplies the container through
		// setView.
		View view = LayoutInflater.from(mContext)
				.inflate(R.layout.input_dialog_layout, null);
		mEditText = view.findViewById(R.id.editText);

		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext);
		builder.setPositiveButton(android.R.string.ok, (dialog, which) ->
		{
			// The text is passed exactly as typed, possibly empty. Without a listener, OK only
			// closes the dialog.
			if (mOnDoneListener != null)
				mOnDoneListener.onDone(mEditText.getText().toString());
			dialog.dismiss();
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setView(view);
		return builder.create();
	}

	public void setOnDoneListener(OnDoneListener onDoneListener) {
		mOnDoneListener = onDoneListener;
	}
}

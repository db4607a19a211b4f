/*
 * Shows DurationFragment inside a full-screen dialog with a toolbar whose back icon dismisses it.
 * onCreate prepares the style and icon, onCreateDialog colours the status bar a darker shade of
 * the theme's primary colour, and onViewCreated adds the fragment to the inflated container and
 * sets up the toolbar. Any arguments passed to this dialog are forwarded unchanged to the
 * fragment.
 */
package com.selrelio.hijricalendar.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.fragments.DurationFragment;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.utils.ColorUtil;
import com.selrelio.hijricalendar.utils.DialogUtils;

public class DurationDialog extends DialogFragment {
    private Drawable mBackIcon;
    private Context mContext;

    private void setupUi(View v) {
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.duration);
        toolbar.setNavigationIcon(mBackIcon);
        toolbar.setBackgroundColor(AppTheme.colorPrimary);
        toolbar.setNavigationOnClickListener(v1 -> dismiss());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate, ahead of onCreateDialog, so the full-screen setup is in place when the
        // Dialog is built.
        DialogUtils.applyFullScreenStyle(getContext(), this);
        mContext = getContext();
        mBackIcon = ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_back_black_24dp);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // getWindow can return null, and in that case the status bar colour is left unchanged.
        if (window != null) {
            int color = AppTheme.colorPrimary;
            color = ColorUtil.toDarkerColor(color);
            window.setStatusBarColor(color);
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_container, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View itemView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(itemView, savedInstanceState);
        DurationFragment durationFragment = new DurationFragment();
        Bundle savedBundle = getArguments();
        // getArguments may be null, and then the fragment also gets null arguments.
        durationFragment.setArguments(savedBundle);
        // Uses the child manager so the fragment lives inside this dialog's view; replace swaps
        // out any fragment already in the container.
        getChildFragmentManager().beginTransaction().replace(R.id.container, durationFragment).commit();
        setupUi(itemView);
    }
}

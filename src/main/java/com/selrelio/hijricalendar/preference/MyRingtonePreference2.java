/*
 * A ringtone picker preference whose summary shows the title of the stored sound, or of the system
 * default for the configured ringtone type. A tap opens a list dialog fed by RingtoneAdapter. OK
 * saves the adapter's selected URI as a string under the preference key and updates the summary.
 * The dialog and adapter are built on the first tap and reused after.
 */
package com.selrelio.hijricalendar.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ListView;

import androidx.preference.Preference;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.adapters.RingtoneAdapter;
import com.selrelio.hijricalendar.misc.Settings;

public class MyRingtonePreference2 extends Preference
{
    
    private Context mContext;
    /**
     * Passed to RingtoneManager.getDefaultUri and to the adapter; the ringtoneType XML attribute
     * or setType can override it.
     */
    private int mRingtoneType = RingtoneManager.TYPE_ALL;
    private RingtoneAdapter mAdapter;
    private Uri currentUri;
    private AlertDialog mDialog;
    private LayoutInflater mInflater;
    
    public MyRingtonePreference2(Context context)
    {
        super(context);
        init(context, null);
    }
    
    public MyRingtonePreference2(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }
    
    public MyRingtonePreference2(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }
    
    public MyRingtonePreference2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }
    
    private void init(Context context, AttributeSet attrs)
    {
        // Attributes are read first so that updateSummary picks the default URI for the right
        // type.
        readAttrs(attrs);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        updateSummary();
    }
    
    private void readAttrs(AttributeSet attrs)
    {
        if (attrs == null)
        {
            return;
        }
        
        for (int i = 0; i < attrs.getAttributeCount(); i++)
        {
            String attr = attrs.getAttributeName(i);
            String value = attrs.getAttributeValue(i);
            if (attr.equalsIgnoreCase("ringtoneType"))
            {
                // The raw attribute value is parsed as a plain integer, and 5 is widened to 7, the
                // value of RingtoneManager.TYPE_ALL.
                mRingtoneType = Integer.parseInt(value);
                if (mRingtoneType == 5) mRingtoneType = 7;
            }
        }
    }
    
    private void save()
    {
        Uri uri = mAdapter.getSelectedUri();
        // With no selection, both the stored value and the summary stay as they were.
        if (uri == null) return;
        setSummary(mAdapter.getSelectedTitle());
        Settings.getPrefs(mContext).edit().putString(getKey(), uri.toString()).apply();
    }
    
    private void updateSummary()
    {
        try
        {
            Uri defaultUri = RingtoneManager.getDefaultUri(mRingtoneType);
            SharedPreferences prefs = Settings.getPrefs(mContext);
            // currentUri is set only here, during construction, and the adapter is given it as the
            // starting selection.
            currentUri = Uri.parse(prefs.getString(getKey(), defaultUri.toString()));
            // If any step fails, e.g. getRingtone returning null, the catch below leaves the
            // summary as it was.
            Ringtone r = RingtoneManager.getRingtone(mContext, currentUri);
            setSummary(r.getTitle(mContext));
        }
        catch (Exception ignored)
        {
        }
    }
    
    @Override
    protected void onClick()
    {
        super.onClick();
        
        // Built lazily once; later taps reuse the same dialog and adapter, so the type and
        // starting URI are those in effect at the first tap.
        if (mDialog == null)
        {
            mAdapter = new RingtoneAdapter(mContext, mRingtoneType, currentUri);
            
            ListView lv = (ListView) mInflater.inflate(R.layout.list_layout, null);
            lv.setAdapter(mAdapter);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface di, int i)
                {
                    save();
                    di.dismiss();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setView(lv);
            builder.setTitle(getTitle());
            
            mDialog = builder.create();
            
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialogInterface)
                {
                    // Runs on every dismiss, whether by OK, Cancel or touching outside, so the
                    // adapter is told each time the list closes.
                    mAdapter.dismiss();
                }
            });
        }
        
        mDialog.show();
    }
    
    /**
     * Affects the dialog only if called before the first tap, and never changes the summary
     * already set in the constructor.
     */
    public void setType(int type)
    {
        mRingtoneType = type;
    }
}

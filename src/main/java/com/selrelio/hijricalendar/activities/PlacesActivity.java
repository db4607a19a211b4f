/*
 * Shows the user's saved places as a reorderable list where each row has a live clock in that
 * place's time zone, a country flag and a name. `onCreate` applies the theme and locale, loads
 * `PlaceData` and builds the list, and the adapter reads rows straight from that `PlaceData`. New
 * places come from `PlacePickerDialog` and are appended through `onPicked`. Dragging a row swaps
 * and saves entries, and tapping one opens `PlaceEditDialog`, which either replaces or removes the
 * entry and then saves. Starting with the `ADD_PLACE` intent action opens the picker at once.
 */
package com.selrelio.hijricalendar.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.database.PlaceData;
import com.selrelio.hijricalendar.databinding.PlacesActivityLayoutBinding;
import com.selrelio.hijricalendar.databinding.SimpleListItem1Binding;
import com.selrelio.hijricalendar.dialogs.PlaceEditDialog;
import com.selrelio.hijricalendar.dialogs.PlacePickerDialog;
import com.selrelio.hijricalendar.helpers.TimezoneDbApi;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.ColorUtil;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.ViewUtil;

public class PlacesActivity extends AppCompatActivity implements PlacePickerDialog.OnAddressPickedListener, TimezoneDbApi.OnResultListener {

    private MyAdapter mAdapter;
    private final String[] list = new String[]{"test1","test2","test3","test4"};

    private PlacesActivityLayoutBinding binding;
    /**
     * Holds the model behind the adapter; each adapter position is the same index here, so it must
     * be loaded before `initRecyclerView` attaches the adapter that reads its size.
     */
    private PlaceData placeData;
    private TimezoneDbApi timezoneDbApi;
    /**
     * Read once in `onCreate`; every row bound later uses these for its clock format and font.
     */
    private boolean mUse24Hour;
    private Typeface mTypeFace;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the app's chosen locale so resources resolve in that
        // language from the start.
        Context ctx = LocaleHelper.onAttach(base);
        super.attachBaseContext(ctx);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changeLanguage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before `super.onCreate` so the window and every inflated view pick it
        // up.
        setTheme(Preferences.getThemeId(this));
        super.onCreate(savedInstanceState);
        changeLanguage();

        binding = PlacesActivityLayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        ViewUtil.initActivityToolBar(this);
        setSupportActionBar(binding.toolbar);
        setTitle("");
        applyCustomColors();

        // This activity is registered as the result listener of the time-zone lookup.
        timezoneDbApi = new TimezoneDbApi(this);
        timezoneDbApi.setOnResultListener(this);

        placeData = new PlaceData();
        placeData.load(this);

        initRecyclerView();

        binding.fab.setOnClickListener(view -> showAddPlaceDialog());

        mUse24Hour = Settings.use24Hour(this);
        mTypeFace = ViewUtil.getDefTypeface(this);

        // The action is matched case-insensitively and then cleared on the intent, so later reads
        // of the same intent do not open the picker again.
        if (getIntent().getAction() != null && "com.selrelio.action.ADD_PLACE".equalsIgnoreCase(getIntent().getAction()))
        {
            showAddPlaceDialog();
            getIntent().setAction(null);
        }

        ViewUtil.loadBanner(this, R.string.settingsUnitId);
    }

    private void initRecyclerView() {
        mAdapter = new MyAdapter();
        binding.recyclerView.setAdapter(mAdapter);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
                LinearLayoutManager.VERTICAL);
        binding.recyclerView.addItemDecoration(dividerItemDecoration);

        // Rows can be dragged up or down; the swipe direction passed here leads to `onSwiped`,
        // whose body is empty.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                                  @NonNull RecyclerView.ViewHolder target) {

                // Each drag step moves a row by one slot, so swapping the two entries matches the
                // move; dragging row 2 above row 1 swaps indices 2 and 1.
                int fromPos = viewHolder.getAdapterPosition();
                int toPos = target.getAdapterPosition();
                mAdapter.notifyItemMoved(fromPos, toPos);

                placeData.swap(fromPos, toPos);
                // The new order is saved on every drag step, not when the drag ends.
                placeData.saveAll(PlacesActivity.this);

                // The tags are swapped so a later tap reads the row's new index without waiting
                // for a rebind.
                target.itemView.setTag(fromPos);
                viewHolder.itemView.setTag(toPos);

                return true;
            }
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            }
        });
        itemTouchHelper.attachToRecyclerView(binding.recyclerView);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    private void changeLanguage() {
        LocaleHelper.setLocale(this);
    }

    private void applyCustomColors() {
        // The toolbar and status bar take their colour from the app-wide primary colour, not from
        // the theme's attributes.
        int primary = AppTheme.colorPrimary;
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(primary);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(colorDrawable);
            actionBar.setTitle("");
        }
        setStatusBarColor(primary);
    }

    private void setStatusBarColor(int primary) {
        // The status bar uses a darker shade of the toolbar colour from `ColorUtil`.
        getWindow().setStatusBarColor(ColorUtil.toDarkerColor(primary));
    }

    private void showAddPlaceDialog() {
        PlacePickerDialog dialog = new PlacePickerDialog();
        dialog.setOnAddressPickedListener(this);
        dialog.show(getSupportFragmentManager(), "");
    }

    @Override
    public void onPicked(Address address, TimezoneDbApi.TimezoneDbInfo dbInfo) {
        // The time-zone result arrives on its download thread; the list is changed on the UI thread.
        runOnUiThread(() -> {
            placeData.add(this, address, dbInfo);
            // The place is appended at the end, so the inserted position is `size - 1`; after
            // adding a third place that is index 2.
            mAdapter.notifyItemInserted(placeData.size() - 1);
        });
    }

    @Override
    public void onOffsetResult(TimezoneDbApi.TimezoneDbInfo info) {

    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> implements View.OnClickListener {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            SimpleListItem1Binding itemBinding = SimpleListItem1Binding.inflate(getLayoutInflater(), parent, false);
            return new MyViewHolder(itemBinding.getRoot());
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            // Binds to the row view that already exists instead of inflating a new one.
            SimpleListItem1Binding binding = SimpleListItem1Binding.bind(holder.itemView);
            // The tag carries the row's index to `onClick`, which has only the view.
            holder.itemView.setTag(position);
            binding.getRoot().setOnClickListener(this);

            PlaceData.PlaceHolder placeHolder = placeData.get(position);

            // The same pattern goes into both formats, so the clock follows the app setting
            // whatever the system 24-hour setting is; 14:05:09 shows as "14:05:09" or "02:05:09
            // PM".
            String format = mUse24Hour ? "HH:mm:ss" : "hh:mm:ss a";
            binding.textClock.setFormat12Hour(format);
            binding.textClock.setFormat24Hour(format);
            binding.textClock.setTimeZone(placeHolder.getTimeZoneId());
            binding.textClock.setTypeface(mTypeFace);
            binding.flagImage.setCountryCode(placeHolder.getCountryCode());
            binding.text1.setText(placeHolder.getLocationName());
        }


        @Override
        public void onClick(View v) {
            // The index comes from the tag set in `onBindViewHolder` or updated in `onMove`.
            int pos = (int) v.getTag();
            PlaceData.PlaceHolder placeHolder = placeData.get(pos);
            Bundle args = new Bundle();
            args.putBundle("place_bundle", placeHolder.toBundle());
            PlaceEditDialog dialog = new PlaceEditDialog();
            // A non-null result replaces the entry at the same index and redraws only that row. A
            // null result deletes the entry, and the whole list is redrawn because every later
            // row's index and tag shift down by one. Both outcomes are then saved.
            dialog.setCallback(placeHolder1 -> {
                if (placeHolder1 != null) {
                    placeData.set(pos, placeHolder1);
                    mAdapter.notifyItemChanged(pos);
                } else {
                    placeData.remove(pos);
                    mAdapter.notifyDataSetChanged();
                }
                placeData.saveAll(PlacesActivity.this);
            });
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), PlaceEditDialog.class.getName());
        }

        @Override
        public int getItemCount() {
            // The count always comes from `placeData`, so adds and removes there show up after the
            // matching notify call.
            return placeData.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            public MyViewHolder(View v) {
                super(v);
            }
        }
    }
}

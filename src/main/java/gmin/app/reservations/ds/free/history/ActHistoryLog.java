/*
 * Lists history rows for one time window and display mode, narrowed by an optional text search,
 * and rebuilds the list on each onResume. limitMode (values 1 to 5) is kept in the app's shared
 * preferences and changed from a popup menu. displayMode comes from the "md" extra, and searchText
 * from a search box. Both are passed to HistoryRepository.queryHistoryRecent or applied to its
 * rows. showFooter slides in a panel for one entry whose edit button opens ActEditHistoryEntry
 * under requestCode, and an OK result from it reloads the list. Rows selected in the adapter can
 * be deleted after a confirmation. Back closes an open footer before it closes the screen.
 */
package gmin.app.reservations.ds.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.ds.free.R;

import java.util.ArrayList;
import java.util.Calendar;

import display.ScreenUtils;

import app.reservations.core.ConfirmDialogs;
import app.reservations.core.UserTable;
import app.reservations.core.DatabaseHelper;
import app.reservations.core.DateTimeFormatter;
import app.reservations.core.HistoryRepository;
import app.reservations.core.ReservationRepository;
import app.reservations.core.RowValues;
import app.reservations.core.ThemeUtils;
import app.reservations.core.ViewPopupHelper;

import app.history.footer.FooterBinder;
import app.history.footer.HistoryAdapter;
import app.history.footer.HistoryItem;

public class ActHistoryLog extends Activity {

    /**
     * Request code for ActEditHistoryEntry. onActivityResult reloads the list only for this code
     * together with RESULT_OK.
     */
    private final int  requestCode = 6895;

    private Activity     activity              = this;
    private DatabaseHelper   dbHelper              ;
    private Handler      handler                ;
    /**
     * Passed as is to queryHistoryRecent. It defaults to 3 unless the "md" extra overrides it.
     */
    private int          displayMode            = 3;
    /**
     * Time window: 1 today, 2 two days, 3 seven days, 4 month, 5 all. These follow the menu items
     * and icons they map to.
     */
    private int          limitMode              = 3;
    /**
     * Null or empty means no filter. A non-empty value is always at least 2 characters.
     */
    private String       searchText             = null;
    private boolean      loaded                 = false;

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    //=====================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_history_log);
        // The footer starts hidden, and hideFooter returns early while it is not visible.
        findViewById(R.id.fotter_infobar).setVisibility(View.GONE);

        // Create Database Object and Handler for callback communication.
        dbHelper = new DatabaseHelper(this.getApplicationContext());
        handler = new Handler();
        loaded = false;

        if(null != this.getIntent() && this.getIntent().hasExtra("md"))
            this.displayMode = this.getIntent().getIntExtra("md", 3);

        // Any failure while reading the preference leaves limitMode at its default of 3.
        try {
            SharedPreferences viewTodoShPr =
                    getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            this.limitMode = viewTodoShPr.getInt(getString(R.string.appShPref_viewHistoryLogLen), 3);
        } catch (Exception e) { }
        updateLimitIcon();

        layoutManager = new LinearLayoutManager(this);
        recyclerView = findViewById(R.id.rows_recycler_view);
        recyclerView.setLayoutManager(layoutManager);

        findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick( View v) {
                // The popup offers five window choices, and limitCallback turns the chosen id into
                // limitMode.
                ViewPopupHelper.showButtonPopup(activity, limitCallback, R.layout.todo_limit_dlg,
                        new int[] { R.id.limit_today, R.id.limit_in2days, R.id.limit_in7days,
                                R.id.limit_inMonth, R.id.limit_all },
                        activity.getString(R.string.text_Limit), v);
            }
        });

        ((EditText)findViewById(R.id.search_etv)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void afterTextChanged(Editable s) {
                // Text of one character clears the filter instead of searching for it. Every edit
                // reloads and re-queries the list.
                if (null == s.toString()) return;
                if (s.toString().length() >= 2)
                    searchText = s.toString();
                else
                    searchText = "";
                reloadList();
            }
        });
        ((EditText)findViewById(R.id.search_etv)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                // Gaining or losing focus both close the footer.
                hideFooter(activity);
            }
        });

        findViewById(R.id.top_right_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The adapter is only set by reloadList, which first runs in onResume. With
                // nothing selected, the button does nothing.
                if(((HistoryAdapter)adapter).hasSelection())
                    ConfirmDialogs.showConfirmDeleteDialog(v, "?", "",
                            deleteCallback, false);
            }
        });
    }

    /**
     * Sets the footer to 40% of the screen height, both as its minimum and as its layout height; a
     * 2000 px screen gives 800 px. A height of 20 px or less leaves the footer untouched.
     */
    private void adjustFooterHeight() {
        int displayHeight = ScreenUtils.getScreenHeight(activity);
        if(20 < displayHeight)
            findViewById(R.id.fotter_infobar_rl).setMinimumHeight((int)(displayHeight * 0.40f));

        if(20 < displayHeight)
            findViewById(R.id.fotter_infobar_rl).getLayoutParams().height = (int)(displayHeight * 0.40f);
    }
    /**
     * For example, a 1080 px wide screen with a 16 px margin gives the list a minimum width of
     * 1080 - 2*16 = 1048 px.
     */
    private void adjustListWidth() {
        int displayWidth = ScreenUtils.getScreenWidth(activity);
        if(10 < displayWidth)
            findViewById(R.id.rows_recycler_view).setMinimumWidth(
                    displayWidth - this.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin) * 2);
    }

    /**
     * Hides the footer, refreshes the limit icon, then queries rows for the current window and
     * display mode. It keeps the rows that pass the search and shows them through a new adapter.
     */
    private void reloadList() {
        hideFooter(activity);
        updateLimitIcon();
        SharedPreferences viewHistoryLogShPr = this.getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

        ArrayList<HistoryItem> historyItemArr = new ArrayList<>();

        int displayMode = this.displayMode;
        Calendar rightNow = Calendar.getInstance();
        int historyRow = 0;
        String description;
        for(RowValues rowValues : HistoryRepository.queryHistoryRecent(activity, this.dbHelper, this.limitMode, displayMode)) {
            boolean currAddRow = true;
            // A row is kept if any one of title, resource, employee, participant names,
            // description, progress or closing comment contains the search text. The match is
            // String.contains, so it is case-sensitive.
            if(null != this.searchText && !this.searchText.isEmpty()) {
                currAddRow = false;
                //Check Title
                if(null != rowValues.getValues().getAsString(getString(R.string.tc_hist_title))
                        && rowValues.getValues().getAsString(getString(R.string.tc_hist_title)).contains(this.searchText))
                    currAddRow = true;
                //Check RESOURCE
                if(null != rowValues.getValues().getAsString(getString(R.string.tc_hist_rsv_resource_text))
                        && rowValues.getValues().getAsString(getString(R.string.tc_hist_rsv_resource_text)).contains(this.searchText))
                    currAddRow = true;
                //Check EMPLOYEE
                if(null != rowValues.getValues().getAsString(getString(R.string.tc_hist_rsv_employee_text))
                        && rowValues.getValues().getAsString(getString(R.string.tc_hist_rsv_employee_text)).contains(this.searchText))
                    currAddRow = true;
                //Check Participants
                if(null != rowValues.getValues().getAsString(getString(R.string.tc_hist_rsv_participants_text))
                        && !rowValues.getValues().getAsString(getString(R.string.tc_hist_rsv_participants_text)).isEmpty()) {
                    //read each participant name and check
                    String participantsNames = "";
                    // The participants column holds ids. Each id is resolved to a display name,
                    // names that are null or empty are skipped, and the rest are joined with ", "
                    // before the search test. A search can therefore match across a separator, so
                    // "Ann, Bo" contains "n, B".
                    for(Long contactID : ReservationRepository.parseIds(rowValues.getValues().getAsString(getString(R.string.tc_hist_rsv_participants_text)))) {
                        String name = UserTable.getDisplayName(activity, dbHelper, contactID, 2);
                        if(null == name || name.isEmpty())
                            continue;
                        if(!participantsNames.isEmpty())
                            participantsNames += ", ";
                        participantsNames += name;
                    }
                    if(participantsNames.contains(this.searchText))
                        currAddRow = true;
                }
                //Check Description
                if(null != rowValues.getValues().getAsString(getString(R.string.tc_hist_desc))
                        && rowValues.getValues().getAsString(getString(R.string.tc_hist_desc)).contains(this.searchText))
                    currAddRow = true;
                //Check Progress
                if(null != rowValues.getValues().getAsString(getString(R.string.tc_hist_progress))
                        && rowValues.getValues().getAsString(getString(R.string.tc_hist_progress)).contains(this.searchText))
                    currAddRow = true;
                //Check Closing comment
                if(null != rowValues.getValues().getAsString(getString(R.string.tc_hist_closing_comment))
                        && rowValues.getValues().getAsString(getString(R.string.tc_hist_closing_comment)).contains(this.searchText))
                    currAddRow = true;
            }
            if(currAddRow) {
                description = rowValues.getValues().getAsString(getString(R.string.tc_hist_closing_comment));
                // A comment longer than 50 characters becomes its first 47 characters plus "...",
                // exactly 50. A 60-character comment shows characters 0 to 46 followed by the
                // dots.
                if(null != description && 50 < description.length()) {
                    description = description.substring(0, 50 - 3) + "...";
                }
                HistoryItem currItem = new HistoryItem(rowValues.getRowId(),
                        rowValues.getValues().getAsLong(getString(R.string.tc_hist_rsv_from_ts)),
                        rowValues.getValues().getAsLong(getString(R.string.tc_hist_complete_ts)),
                        rowValues.getValues().getAsString(getString(R.string.tc_hist_title)),
                        description);
                // historyRow always equals the list size here, so this appends.
                historyItemArr.add(historyRow, currItem);

                historyRow++;
            }
        }

        // A fresh adapter replaces the previous one on every reload.
        adapter = new HistoryAdapter(this, this.dbHelper, historyItemArr);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Acts only on the confirm button. It deletes every id selected in the current adapter, then
     * rebuilds the list.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(R.id.ok_btn != msg.arg1)
                return false;
            for(Long selectedId : ((HistoryAdapter)adapter).getSelectedIds()) {
                HistoryRepository.deleteHistory(selectedId, activity, dbHelper);
            }
            reloadList();
            return false;
        }
    };

    /**
     * An id outside the five known items keeps the current limitMode, but the value is still saved
     * and the list reloaded.
     */
    final Handler.Callback limitCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int which = msg.arg1;
            switch (which) {
                case R.id.limit_today:
                    limitMode = 1;
                    break;
                case R.id.limit_in2days:
                    limitMode = 2;
                    break;
                case R.id.limit_in7days:
                    limitMode = 3;
                    break;
                case R.id.limit_inMonth:
                    limitMode = 4;
                    break;
                case R.id.limit_all:
                    limitMode = 5;
                    break;
            }

            try{
                SharedPreferences viewHistoryLogShPr = activity.getSharedPreferences(
                        activity.getPackageName(), Context.MODE_PRIVATE);

                SharedPreferences.Editor prEditor = viewHistoryLogShPr.edit();
                prEditor.putInt(getString(R.string.appShPref_viewHistoryLogLen), limitMode);
                // commit writes at once, so the next read of the preference in onCreate sees the
                // new window. Errors are ignored.
                prEditor.commit();
            } catch (Exception e) { }
            updateLimitIcon();
            reloadList();
            return true;
        }
    };

    /**
     * Maps limitMode to a themed icon attribute for the menu button. Any value outside 1 to 5
     * keeps imageID at -1, and the button is left unchanged.
     */
    private void updateLimitIcon() {
        int imageID = -1;
        switch (this.limitMode) {
            case 1:
                imageID = R.attr.ic_listlen_0d_drawable;
                break;
            case 2:
                imageID = R.attr.ic_listlen_2d_drawable;
                break;
            case 3:
                imageID = R.attr.ic_listlen_7d_drawable;
                break;
            case 4:
                imageID = R.attr.ic_listlen_30d_drawable;
                break;
            case 5:
                imageID = R.attr.ic_listlen_all_drawable;
                break;
        }

        if(0 > imageID) return ;

        findViewById(R.id.menu_btn).setBackgroundResource(
                ThemeUtils.getThemeResourceId(activity, R.attr.todoRowBackground)
        );
        ((ImageView)findViewById(R.id.menu_btn)).setImageResource(ThemeUtils.getThemeResourceId(activity,imageID));
    }

    /**
     * Fades the footer out and sets it to GONE only when the animation ends. The visibility check
     * makes repeat calls harmless.
     */
    private void hideFooter(final Activity activity) {
        if(View.VISIBLE != findViewById(R.id.fotter_infobar).getVisibility() )
            return ;
        Animation fadeout = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.anim_hide_fotter_infobar);
        fadeout.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation){ }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Hide InfoBar Footer
                activity.findViewById(R.id.fotter_infobar).setVisibility(View.GONE);
            } //onAnimationEnd()
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        activity.findViewById(R.id.fotter_infobar).startAnimation(fadeout);
    }
    /**
     * Shows one entry's completion date and closing comment in the footer and binds the rest of
     * its details through FooterBinder. Nothing happens when the row cannot be read. The comment
     * view is hidden when the comment is null or empty. The panel is made visible before its text
     * bar and edit button are animated in.
     */
    public void showFooter(final long entryId) {
        ContentValues ret = HistoryRepository.readHistoryValues(entryId, activity, dbHelper);
        if(null == ret) return ;

        //Show Complete bar
        String currString = "";

        //-- Height
        adjustFooterHeight();
        //-- [End] Height

        //-- Complete TimeStamp
        Calendar completeTime;
        completeTime = Calendar.getInstance();
        // The footer always shows the date alone, whatever the stored time of day.
        completeTime.setTimeInMillis(ret.getAsLong(getString(R.string.tc_hist_complete_ts)));
        currString = DateTimeFormatter.formatDate(activity, completeTime);
        ((TextView)findViewById(R.id.fotter_ib_tv1)).setText(currString);

        //--[End] Complete

        //--Closing Comment
        currString = ret.getAsString(activity.getString(R.string.tc_hist_closing_comment));
        if(null == currString || currString.isEmpty()) {
            ((TextView)findViewById(R.id.fotter_closing_comment_tv)).setText("");
            ((TextView)findViewById(R.id.fotter_closing_comment_tv)).setVisibility(View.GONE);
        } else {
            ((TextView)findViewById(R.id.fotter_closing_comment_tv)).setText(currString);
            ((TextView)findViewById(R.id.fotter_closing_comment_tv)).setVisibility(View.VISIBLE);
        }
        //--[End] Closing Comment

        new FooterBinder().bindFooter(activity, this.dbHelper, entryId);

        // The listener is replaced on each call, so Edit always opens the entry shown last.
        findViewById(R.id.fotter_edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFooter(activity);
                Intent retI = new Intent(activity, ActEditHistoryEntry.class);
                retI.putExtra("id", entryId);
                startActivityForResult(retI, requestCode);
            }
        });

        findViewById(R.id.fotter_infobar).setVisibility(View.VISIBLE);
        Animation popup = AnimationUtils.loadAnimation(activity,
                R.anim.anim_fotter_infobar);

        ((LinearLayout)activity.findViewById(R.id.fotter_textinfo_bar_ll)).startAnimation(popup);
        ((ImageView)activity.findViewById(R.id.fotter_edit_btn)).startAnimation(popup);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled or failed edits leave the list as it is.
        if(Activity.RESULT_OK != resultCode) return;

        if(this.requestCode == requestCode) {
            reloadList();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        adjustListWidth();
        adjustFooterHeight();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // When the footer is open, the first Back only closes it. Otherwise Back finishes with
        // RESULT_OK. The method returns false in every case.
        if(KeyEvent.KEYCODE_BACK == keyCode) {
            if(View.VISIBLE == findViewById(R.id.fotter_infobar).getVisibility() ) {
                hideFooter(activity);
                return false;
            }

            // Back button
            activity.setResult(RESULT_OK);
            activity.finish();
        }
        super.onKeyDown(keyCode, keyEvent);

        return false;
    }

    protected void onPause(){
        super.onPause();
    } //onPause
    protected void onResume(){
        super.onResume();

        // The list is first built here and rebuilt each time the screen comes back into view.
        reloadList();
        adjustListWidth();
    } //onResume
    protected void onStart() {
        super.onStart();
    } //onStart()
    protected void onStop() {
        super.onStop();
    } //onStop
}

/*
 * Feeds a RecyclerView grid of keyset cells and drives the two global VU meters. The constructor
 * looks up the meters and status views in the activity, so it must run after the layout is set.
 * Detach then nulls those references, which turns processUITimer and binding into no-ops. The item
 * count and the mapping between adapter positions and list indexes depend on the app mode and on
 * whether a hybrid connection is active. In that case, keysets from list index 24 on are shown
 * right after the active ones. A size recorded by setSize only rebinds every cell once
 * updateIfSizeChanged is called.
 */
package com.elnelor.mobile.ccpanel;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KeysetsAdapter extends RecyclerView.Adapter<KeysetView> implements KeysetListener {
    /**
     * Grid size in pixels from setSize; while the height is still 0, cells keep their layout size.
     */
    private int viewHeight = 0;
    private int viewWidth = 0;
    public View keyTouchView = null;
    private CCPanelApp myApp;
    private Activity myActivity;
    /**
     * Divisors for each cell's size, so they must be non-zero once viewHeight is set.
     */
    private int visibleRows;
    private int visibleColumns;

    private View redStatus;
    private View greenStatus;
    private ProgressBar vuRed;
    private ProgressBar vuGreen;

    /**
     * Filled lazily by getDrawable and keyed by resource id; entries are never removed.
     */
    private HashMap<Integer, Drawable> mCachedDrawables = new HashMap<>();
    private boolean sizeChanged = false;
    /**
     * Last energy values shown, used to smooth falling meters; lastRecE only moves while the red
     * meter is live.
     */
    private int lastPlayE = 0;
    private int lastRecE = 0;
    /**
     * Counts processUITimer ticks outside EHX mode so conference levels refresh on every fourth
     * tick.
     */
    private int confLevelCount = 0;

    ArrayList<Keyset> keysets;

    public KeysetsAdapter(Activity activity, int visibleRows, int visibleColumns, ArrayList<Keyset> keysets) {
        this.keysets = keysets;
        this.visibleRows = visibleRows;
        this.visibleColumns = visibleColumns;

        myApp = (CCPanelApp) CCPanelApp.instance;
        myActivity = activity;

        redStatus = myActivity.findViewById(R.id.globalRed);
        greenStatus = myActivity.findViewById(R.id.globalGreen);

        vuRed = myActivity.findViewById(R.id.vu_red);
        // processUITimer sets 100*log10(e*e), which is 200*log10(e), against a max of
        // 150*log10(1073741824) ≈ 1354, so the bar is full once the energy reaches about 10^6.77,
        // roughly 5.9 million; the red bar is rotated to fill in the opposite direction.
        vuRed.setMax((int) (150 * Math.log10(1073741824.0)));
        vuRed.setRotation(180);

        vuGreen = myActivity.findViewById(R.id.vu_green);
        vuGreen.setMax((int) (150 * Math.log10(1073741824.0)));
    }

    /**
     * Drops every activity-bound reference; processUITimer and onBindViewHolder check myActivity
     * for null and then do nothing.
     */
    public void detach() {
        myActivity = null;
        redStatus = null;
        greenStatus = null;
        vuRed = null;
        vuGreen = null;
        keyTouchView = null;
    }

    public Context getContext() {
        return myActivity;
    }

    public void updateIfSizeChanged() {
        if(sizeChanged){
            updateAllKey("Size");
            sizeChanged = false;
        }
    }

    public void setSize(int width, int height) {
        if(viewHeight != height || viewWidth != width) {
            viewHeight = height;
            viewWidth = width;
            sizeChanged = true;
        }
    }

    @Override
    public int getItemCount() {
        // In LQ role mode only the active keysets show; hybrid mode adds 24 slots while its
        // connection is active; otherwise a non-negative Keyset.maxKeysets is used in place of the
        // list size minus one.
        if(myApp.getAppMode() == CCPanelSettings.APP_MODE_LQ_ROLE) {
            return Role.activeKeysetNB;
        }
        if(myApp.getAppMode() == CCPanelSettings.APP_MODE_HYBRID) {
            int nb = Role.activeKeysetNB;
            if(myApp.isHybridConnectionActive())
                nb += 24;
            return nb;
        }
        return Keyset.maxKeysets >= 0 ? Keyset.maxKeysets: keysets.size() -1;
    }

    /**
     * The list index is also passed to the RecyclerView as the adapter position.
     */
    public void add(Keyset item, int position) {
        keysets.add(position, item);
        if(item.getGlobalKey() == 0x10000001
           || item.getGlobalKey() == 0x00010004) {
            XLog.v("KeysetsAdapter", String.format("keyset Added: globalKey:%x  ", item.getGlobalKey()));
        }

        notifyItemInserted(position);
    }

    public void remove(Keyset item) {
        // For an item not in the list, indexOf gives -1 and remove(-1) throws
        // IndexOutOfBoundsException.
        int position = keysets.indexOf(item);
        keysets.remove(position);
        if(item.getGlobalKey() == 0x10000001
                || item.getGlobalKey() == 0x00010004) {
            XLog.v("KeysetsAdapter", String.format("keyset removed: globalKey:%x  ", item.getGlobalKey()));
        }

        notifyItemRemoved(position);
    }


    /**
     * Meant to be called repeatedly: each call reads capture and playback energy through the
     * native client and redraws both meters.
     */
    public void processUITimer() {
        if(myActivity == null) {
            return;
        }

        // VU-meter
        //  rec
        int curRec = (myApp.jniIClient.getCaptureEnergy() & 0xffffffC0) + 1;// '+1' to differentiate between silence(really 0) and low noise
        boolean tx1Muted = myApp.jniIClient.isoutgoingaudiomuted(0) != 0;
        boolean tx2Muted = myApp.jniIClient.isoutgoingaudiomuted(1) != 0;
        if(tx1Muted && tx2Muted) { //if both mic/TX are muted turn vu-metter off
            curRec = 0;
        }

        // Falling values move halfway, so a last value of 1025 and a new one of 65 give 545; the
        // bar decays over several ticks while rises show at once.
        if(curRec < lastRecE) {// smooth decreasing vu-metter
            curRec = (curRec + lastRecE)/2;
        }
        if(curRec != lastRecE) {
            boolean isPTTActive = ReplyKeyView.replyKeyDown; //not always in sync with redStatus.getVisibility() and needed to reply
            // With neither PTT nor the red status on, the bar is zeroed but lastRecE is kept, so
            // smoothing later resumes from the old level.
            if(isPTTActive || redStatus.getVisibility() == View.VISIBLE) {
                // Squared as a double: an int square overflows once curRec passes 46340.
                vuRed.setProgress((int) (100 * Math.log10((double) curRec * curRec)));
                lastRecE = curRec;
            } else {
                vuRed.setProgress(0);
            }
        }

        // play
        int curPlay = (myApp.jniIClient.getPlaybackEnergy() & 0xffffffC0) + 1;// '+1' to differentiate between silence(really 0) and low noise
        if(curPlay < lastPlayE) {// smooth decreasing vu-metter
            curPlay = (curPlay + lastPlayE)/2;
        }

        if(curPlay != lastPlayE) {
            // Example: curPlay 1025 gives 100*log10(1050625) ≈ 602.
            vuGreen.setProgress((int) (100 * Math.log10((double) curPlay * curPlay)));
            lastPlayE = curPlay;
        }

        // update conference keysets vu-meters
        if(myApp.getAppMode() != CCPanelSettings.APP_MODE_EHX) {
            // Not needed as often as vu-meters
            if((confLevelCount % 4) == 0) {
                // Walks the static Keyset.keySets rather than this adapter's list.
                for(Keyset k : Keyset.keySets) {
                    if(k instanceof ChannelKeyset) {
                        ChannelKeyset ck = (ChannelKeyset) k;
                        ck.updateConferenceAudioLevel();
                    }
                }
            }
            confLevelCount++;
        }
    }

    /**
     * Rebinds every cell; the from label only goes to the log.
     */
    public void updateAllKey(String from) {
        XLog.v("KeysetsAdapter", String.format("updateAllKey from:%s itemCount:%d keysets.size:%d maxKeysets:%d", from, getItemCount(), keysets.size(), Keyset.maxKeysets));

        notifyDataSetChanged();
    }

    public void updateIcons(){
        // Loops up to getItemCount, so the count for the current mode decides which positions
        // refresh.
        for(int i =0; i < getItemCount(); i++) {
            notifyItemChanged(i, 0);//+ any integer as the second parameter so #1 option from onBindViewHolder is called. Used to update icons only
        }
    }

    // very ugly hack to display hybrid keyset over active keysets in Phone mode
    private int positionFromKeysetIndex(int index) {
        // With a hybrid connection, list indexes from 24 on shift down to follow the active
        // keysets; with activeKeysetNB 8, index 24 maps to position 8 and index 30 to position 14.
        if(myApp.isHybridConnectionActive()) {
            if (index >= 24) {
                index -= 24;
                index += Role.activeKeysetNB;
            }
        }
        return index;
    }

    private int keysetIndexFromPosition(int position) {
        // Inverse of positionFromKeysetIndex: with activeKeysetNB 8, position 10 maps back to
        // index 26, while positions below 8 are unchanged.
        if( myApp.isHybridConnectionActive() && position >= Role.activeKeysetNB ) {
            position += 24;
            position -= Role.activeKeysetNB;
        }
        return position;
    }

    @Override
    public KeysetView onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every cell uses the same layout; viewType is only logged.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.panel_layout_2b, parent, false);

        XLog.v("KeysetsAdapter", "Create View at pos:"+viewType+ " h:" +parent.getHeight());

        return new KeysetView(v, this);
    }

    @Override
    public void onBindViewHolder(KeysetView holder, int position, List<Object> payloads) {
        // Every bind comes through here first; once detached, nothing is bound.
        if(myActivity == null) {
            return;
        }

        // A non-empty payload, as sent by updateIcons, refreshes only the icons of the existing
        // holder.
        if(!payloads.isEmpty()) {
            holder.updateIcons();
            return;
        }

        if(position > getItemCount()) {
            return;
        }

        keysetIndexFromPosition(position);

        // With no payload, the base RecyclerView implementation calls the two-argument
        // onBindViewHolder below.
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public void onBindViewHolder(KeysetView holder, int position) {
        if(position > getItemCount()) {
            XLog.v("KeysetsAdapter", "onBindViewHolder SKIPPED pos:"+position);
            return;
        }

        // An index past the list end is logged, and the holder keeps its previous content.
        int index = keysetIndexFromPosition(position);
        if(index >= keysets.size()) {
            XLog.v("KeysetsAdapter", String.format("BindViewHolder outOfBound pos: %d, index: %d", position, index));
            return;
        }

        Keyset k = keysets.get(index);
        if(k.getGlobalKey() == 0x10000001
                || k.getGlobalKey() == 0x00010004) {
            XLog.v("KeysetsAdapter", String.format("BindViewHolder pos: %d , index: %d to key:%x", position, index, k.getGlobalKey()));
        }

        holder.bind(k);
        // The description ends with the list index, not the adapter position.
        holder.itemView.setContentDescription(myActivity.getString(R.string.content_desc_keyset_x) + index);

        if(viewHeight != 0) {
            // Example: a 1200x800 grid with 4 columns and 2 rows gives each cell 300x400; integer
            // division drops remainders.
            holder.setSize(viewWidth / visibleColumns, viewHeight / visibleRows);
        }
    }

    @Override
    public void onKeysetChanged(Keyset k) {
        // Keysets not in this adapter's list are ignored; the others are refreshed at their mapped
        // position.
        int position = keysets.indexOf(k);
        if(position != -1) {
            if(k.getGlobalKey() == 0x10000001
                    || k.getGlobalKey() == 0x00010004) {
                XLog.v("KeysetsAdapter", String.format("onKeysetChanged: pos: %d globalKey:%x enable:%b ", position, k.getGlobalKey(), k.isEnabled()));
            }
            notifyItemChanged(positionFromKeysetIndex(position));
        }
    }

    @Override
    public void onViewAttachedToWindow(KeysetView holder) {
        holder.attached();

        // The size is also applied on attach, so a view reattached without a rebind still gets the
        // current cell size.
        if(viewHeight != 0) {
            holder.setSize(viewWidth / visibleColumns, viewHeight / visibleRows);
        }
    }

    @Override
    public void onViewDetachedFromWindow(KeysetView holder) {
        holder.detached();
    }


    Drawable getDrawable(int id) {
        // After detach, only drawables already cached are returned; other ids give null, and that
        // miss is not cached.
        Drawable d = mCachedDrawables.get(id);
        if (d == null && myActivity != null) {
            d = myActivity.getResources().getDrawable(id, null);
            mCachedDrawables.put(id, d);
        }
        return d;
    }
}

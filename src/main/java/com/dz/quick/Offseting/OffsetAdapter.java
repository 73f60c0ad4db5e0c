/*
 * Backs an Android list of OffsetEntry rows. setData copies entries into `all`, and filtering
 * copies the matches of `all` into `visible`, which is what the list shows and what exportAll
 * joins. A match is a case-insensitive substring test on each entry's member text only. filter
 * runs that test on the calling thread, while filterBackground runs it on a worker thread and
 * hands the result back to the main thread through `ui`. The counter `ticket` numbers each setData
 * and filterBackground call, so a background result is applied only if no later call of either
 * kind was made.
 */
package com.dz.quick.Offseting;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class OffsetAdapter extends BaseAdapter {

    private final Context ctx;
    private final LayoutInflater inflater;

    /**
     * `all` holds every entry given to setData, and `visible` is the filtered subset; getCount,
     * getItem, getView and exportAll read only `visible`.
     */
    private final List<OffsetEntry> all = new ArrayList<>();
    private final List<OffsetEntry> visible = new ArrayList<>();

    // Background filtering support
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /**
     * The static EXEC is shared by every adapter and runs tasks one at a time in submission order.
     * Its results come back through this main-looper handler, so they are applied on the UI
     * thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Bumped by each setData and filterBackground call. A posted result is applied only while its
     * ticket still equals this value. Plain filter does not bump it.
     */
    private final AtomicLong ticket = new AtomicLong(0);

    public OffsetAdapter(Context ctx) {
        this.ctx = ctx;
        this.inflater = LayoutInflater.from(ctx);
    }

    /**
     * Copies the given items, so later changes to the caller's list have no effect. Null leaves
     * the adapter empty. Any active filter is reset, and a pending background result is dropped.
     */
    public void setData(List<OffsetEntry> items) {
        ticket.incrementAndGet();
        all.clear();
        if (items != null) all.addAll(items);
        // An empty query copies every entry into visible and notifies the list, so the list
        // redraws with the new data.
        filter("");
    }

    /**
     * Rebuilds visible at once from all. The query is trimmed and lowercased with Locale.US, and
     * an entry matches when its lowercased member contains it. For example, " Hp " becomes "hp"
     * and matches member "int maxHp;". A null member is read as "", so it matches only the empty
     * query.
     */
    public void filter(String q) {
        visible.clear();
        String query = (q == null) ? "" : q.trim().toLowerCase(Locale.US);
        if (query.length() == 0) {
            visible.addAll(all);
        } else {
            for (int i = 0; i < all.size(); i++) {
                OffsetEntry e = all.get(i);
                String member = e.member == null ? "" : e.member.toLowerCase(Locale.US);
                if (member.contains(query)) visible.add(e);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Takes a new ticket, then copies all on the calling thread, so the worker never reads the
     * live list that setData may change meanwhile. onDone runs on the main thread after the task,
     * whether or not its result is applied.
     */
    public void filterBackground(String q, final Runnable onDone) {
        final long myTicket = ticket.incrementAndGet();
        final ArrayList<OffsetEntry> snapshot = new ArrayList<>(all);
        EXEC.submit(new FilterTask(q, snapshot, myTicket, onDone));
    }

    /**
     * Joins the blocks of the visible entries only, with one blank line between blocks and none
     * after the last. For example, two entries give block1 + "\n\n" + block2, and an empty list
     * gives "".
     */
    public String exportAll() {
        StringBuilder sb = new StringBuilder(1 << 16);
        for (int i = 0; i < visible.size(); i++) {
            sb.append(visible.get(i).toClipboardBlock());
            if (i < visible.size() - 1) sb.append('\n').append('\n');
        }
        return sb.toString();
    }

    @Override public int getCount() { return visible.size(); }
    @Override public OffsetEntry getItem(int position) { return visible.get(position); }
    /**
     * Ids are positions in visible, so they change whenever the filter changes.
     */
    @Override public long getItemId(int position) { return position; }

    /**
     * Caches a row's TextViews in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView tvMember, tvClass, tvNs, tvType, tvOffset;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        View v = convertView;

        // A null convertView means there is no row to recycle, so one is inflated and its holder
        // is stored as the tag. Otherwise the holder stored earlier is reused.
        if (v == null) {
            v = inflater.inflate(R.layout.list_item_offset, parent, false);
            vh = new ViewHolder();
            vh.tvMember = v.findViewById(R.id.tvMember);
            vh.tvClass  = v.findViewById(R.id.tvClass);
            vh.tvNs     = v.findViewById(R.id.tvNs);
            vh.tvType   = v.findViewById(R.id.tvType);
            vh.tvOffset = v.findViewById(R.id.tvOffsetChip);
            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
        }

        final OffsetEntry e = getItem(position);
        vh.tvMember.setText(e.member);
        vh.tvClass.setText("Class : " + e.className);
        vh.tvNs.setText("NS : " + e.namespaceName);
        vh.tvType.setText(e.type);
        vh.tvOffset.setText(e.offsetHex);

        // A fresh listener is set on every bind, so a recycled row copies the entry it shows now,
        // not the one it was inflated for.
        v.setOnClickListener(new EntryClickListener(e));
        return v;
    }

    /**
     * Copies the entry's clipboard block as plain text labelled "offset" and shows a short toast.
     * If no clipboard service is returned, nothing happens.
     */
    class EntryClickListener implements View.OnClickListener {
        private final OffsetAdapter owner;
        private final OffsetEntry entry;
        EntryClickListener(OffsetEntry e) { this.owner = OffsetAdapter.this; this.entry = e; }
        @Override public void onClick(View vv) {
            String block = entry.toClipboardBlock();
            ClipboardManager cm = (ClipboardManager) owner.ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText("offset", block));
                Toast.makeText(owner.ctx, "Copied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Works only on its own snapshot, using the same trim, lowercase and member-contains rule as
     * filter, so both paths give the same list for a query. It never touches visible; the main
     * thread applies the result through PostResult.
     */
    class FilterTask implements Runnable {
        private final OffsetAdapter owner;
        private final String query;
        private final ArrayList<OffsetEntry> snapshot;
        private final long myTicket;
        private final Runnable onDone;

        FilterTask(String q, ArrayList<OffsetEntry> snap, long ticket, Runnable r) {
            this.owner = OffsetAdapter.this;
            this.query = q;
            this.snapshot = snap;
            this.myTicket = ticket;
            this.onDone = r;
        }

        @Override public void run() {
            String q = (query == null) ? "" : query.trim().toLowerCase(Locale.US);
            ArrayList<OffsetEntry> filtered = new ArrayList<>();
            if (q.length() == 0) {
                filtered.addAll(snapshot);
            } else {
                for (int i = 0; i < snapshot.size(); i++) {
                    OffsetEntry e = snapshot.get(i);
                    String member = e.member == null ? "" : e.member.toLowerCase(Locale.US);
                    if (member.contains(q)) filtered.add(e);
                }
            }
            // Records whether a later setData or filterBackground has already happened. The result
            // is posted even when stale, so onDone still runs.
            boolean stale = (myTicket != owner.ticket.get());
            owner.ui.post(new PostResult(stale, filtered, onDone));
        }

        class PostResult implements Runnable {
            private final FilterTask task;
            private final boolean canceled;
            private final ArrayList<OffsetEntry> result;
            private final Runnable onDone;

            PostResult(boolean canceled, ArrayList<OffsetEntry> result, Runnable onDone) {
                this.task = FilterTask.this;
                this.canceled = canceled;
                this.result = result;
                this.onDone = onDone;
            }

            /**
             * Runs on the main thread, the only place `visible` is swapped and the list notified.
             * The ticket is checked again here, since setData may have moved it on after the
             * worker finished. onDone runs even for a dropped result, so the caller always gets
             * exactly one callback per call.
             */
            @Override public void run() {
                if (!canceled && task.myTicket == task.owner.ticket.get()) {
                    task.owner.visible.clear();
                    task.owner.visible.addAll(result);
                    task.owner.notifyDataSetChanged();
                }
                if (onDone != null) onDone.run();
            }
        }
    }
}

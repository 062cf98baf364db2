/*
 * RecyclerView adapter base that keeps a list of items and a set of selected positions, and
 * mirrors that selection onto whichever holders are bound. Selection is stored by position in
 * selectedPositions and holders are tracked per position in holders. onBindViewHolder reapplies
 * the stored state, so recycled holders show the right selection. toggleSelection enforces
 * single-selection mode and the maxSelection limit, and changing either mode clears the selection.
 * Item changes made through addItem or setItem do not notify the adapter.
 */
package app.ui.adapter;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class SelectableAdapter<Holder extends SelectableAdapter.ItemHolder, Item extends SelectableAdapter.AdapterItem> extends RecyclerView.Adapter<Holder> {

    /**
     * Inner rather than static, so instances are created through an adapter instance. viewType
     * starts at 0 and nothing here changes it, so getItemViewType yields 0 unless a subclass
     * overrides getViewType.
     */
    public abstract class AdapterItem {
        private int viewType = 0;

        public int getViewType() {
            return viewType;
        }
    }

    /**
     * All callbacks are empty defaults for subclasses to override. bind runs on every
     * onBindViewHolder, before the selection state is set.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
        protected ItemHolder(View itemView) {
            super(itemView);
        }

        public void bind() {

        }

        public void setSelected(boolean selected) {

        }

        @Override
        public void onClick(View v) {

        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }
    }

    protected ArrayList<AdapterItem> items = null;
    protected ArrayList<Integer> selectedPositions = null;
    /**
     * Keyed by adapter position and overwritten on each bind; a rebound holder's old entry is
     * dropped, so an entry only points to the holder last bound at that position.
     */
    protected HashMap<Integer, Holder> holders = null;

    protected boolean selectable = false;
    /**
     * 0 or below means no limit.
     */
    protected int maxSelection = 0;
    protected boolean singleSelection = false;


    protected SelectableAdapter() {
        super();
        this.initLists();
    }

    private void initLists() {
        this.items = new ArrayList<>();
        this.selectedPositions = new ArrayList<>();
        this.holders = new HashMap<>();
    }

    private void selectItem(int position) {
        try {
            // The position is recorded even when no holder is bound there: get returns null, the
            // call throws and is swallowed, and the state reaches the holder on its next bind.
            this.selectedPositions.add(position);
            this.holders.get(position).setSelected(true);
        }
        catch(Exception ex) { }
    }

    public void deselectAll() {
        if(this.holders == null) this.holders = new HashMap<>();
        if(this.selectedPositions == null) this.selectedPositions = new ArrayList<>();
        try {
            this.selectedPositions.clear();
            for(int holderPosition : this.holders.keySet()) {
                this.holders.get(holderPosition).setSelected(false);
            }
        }
        catch(Exception ex) { }
    }

    private void deselectItem(int position) {
        try {
            // Integer.valueOf makes this remove the value, not the element at that index.
            this.selectedPositions.remove(Integer.valueOf(position));
            this.holders.get(position).setSelected(false);
        }
        catch(Exception ex) { }
    }


    public AdapterItem getItem(int position) {
        if(this.items == null) this.items = new ArrayList<>();
        try {
            return this.items.get(position);
        }
        catch(Exception ex) {
            return null;
        }
    }

    public ArrayList<Integer> getSelectedPositions() {
        return this.selectedPositions;
    }

    @Override
    public void onBindViewHolder(Holder viewHolder, int position) {
        viewHolder.bind();
        // A recycled holder is first removed from its old position entry, so one holder never
        // stands for two positions.
        this.holders.values().remove(viewHolder);
        this.holders.put(position, viewHolder);
        viewHolder.setSelected(this.selectedPositions != null && this.selectedPositions.contains(position));
    }

    public void toggleSelection(int position) {
        if(this.selectedPositions == null) this.selectedPositions = new ArrayList<>();

        // In single-selection mode a selected position is not deselected here. It falls through,
        // is cleared with the rest and is selected again.
        if(this.selectedPositions.contains(position) && !this.singleSelection) {
            this.deselectItem(position);
        }
        else if ((this.maxSelection <= 0 || this.selectedPositions.size() < this.maxSelection) || this.maxSelection <= 0 || this.singleSelection) {
            if(this.singleSelection) {
                // iterate over a copy, deselecting removes entries from the list
                for(int i : new ArrayList<>(this.selectedPositions)) {
                    this.deselectItem(i);
                }
            }
            this.selectItem(position);
        }
    }

    public AdapterItem setItem(int position, AdapterItem item) {
        if(this.items == null) this.items = new ArrayList<>();
        try {
            // Returns the replaced item, or null for an out-of-range position.
            return this.items.set(position, item);
        }
        catch(Exception ex) {
            return null;
        }
    }

    public void setSelectable(boolean selectable) {
        if(this.selectable != selectable) {
            this.selectable = selectable;
            // Changing the flag always drops the current selection and unmarks every bound holder.
            this.deselectAll();
        }
    }

    public void setSingleSelection(boolean singleSelection) {
        if(this.singleSelection != singleSelection) {
            this.singleSelection = singleSelection;
            this.deselectAll();
        }
    }

    @Override
    public int getItemCount() {
        if(this.items == null) this.items = new ArrayList<>();
        try {
            return this.items.size();
        }
        catch(Exception ex) {
            return -1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(this.items == null) this.items = new ArrayList<>();
        try {
            return this.items.get(position).getViewType();
        }
        catch(Exception ex) {
            // Out-of-range positions fall back to RecyclerView's default type.
            return super.getItemViewType(position);
        }
    }

    /**
     * Only appends to the list; callers must notify the adapter for the new row to show.
     */
    public boolean addItem(AdapterItem item) {
        if(this.items == null) this.items = new ArrayList<>();
        try {
            return this.items.add(item);
        }
        catch(Exception ex) {
            return false;
        }
    }
}

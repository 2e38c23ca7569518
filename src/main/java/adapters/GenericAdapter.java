/*
 * Backs an Android list or drop-down with a list of arbitrary objects. It keeps the full data in
 * items and the subset being shown in filtered. SetData, AddData, InsertData and RemoveData change
 * both lists, can cap their size at MaxSize, and then notify the view. CustomFilter builds a new
 * subset from items on a worker thread and swaps it into filtered, and filterTextWatcher triggers
 * that from text input. Subclasses fill rows through LoadItemView and LoadDropDownView and can
 * change matching by overriding ContainsString.
 */
package adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import exceptions.ExceptionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class GenericAdapter extends ArrayAdapter<Object> {

	private Context context;
	private int listViewItem;
	private int dropDownView;
	/**
	 * Subset that rows are drawn from. It starts as the very list handed to the base ArrayAdapter,
	 * while items is a separate copy of the full data.
	 */
	private List<Object> filtered;
	private List<Object> items;
	private Filter filter;
	/**
	 * Upper bound on the item count; zero or less turns trimming off.
	 */
	public int MaxSize = 0;
	/**
	 * Attach to a text field so that each edit re-runs the filter with the current text.
	 */
	public TextWatcher filterTextWatcher;
	
	public GenericAdapter(Context context,int itemViewId,List<Object> values, int MaxSize) {
        super(context,itemViewId,values);
        this.context = context;
        this.listViewItem = itemViewId;
        this.dropDownView = itemViewId;
        this.MaxSize = MaxSize;
        this.filtered = values;
        this.items = new ArrayList<>();
        this.items.addAll(values);
        this.filter = new CustomFilter();
        this.filterTextWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				getFilter().filter(s);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		};
    }
	
	@Override
	public int getCount() {
		
		// Falls back to items when filtered is null, the same way getItem and getView do.
		if(filtered != null){
			return filtered.size();
		}
		else{
			return items.size();
		}
		
	}
	
	/*
	 * Replaces the adapter data.
	 */
	public void SetData(Collection<?> values){

		if(this.MaxSize > 0){

			// Drops elements in the collection's iteration order until the size fits, and this
			// changes the caller's collection. For example, MaxSize 3 with five values removes the
			// first two.
			while(values.size() > this.MaxSize){
				values.remove(values.iterator().next());
			}
			
		}
		
		// Both lists are refilled, so any filter in effect is discarded.
		this.filtered.clear();
		this.filtered.addAll(values);
		
		this.items.clear();
		this.items.addAll(values);
		
		this.notifyDataSetChanged();
	}

	/*
	 * Clear the ListView data.
	 */
	@Override
	public void clear() {
		
		super.clear();
		
		try {
			
			if(this.filtered != null){
				this.filtered.clear();
			}
			
			if(this.items != null){
				this.items.clear();
			}

		} catch(Exception e){
		}
	}
	
	public void AddData(Object value){

		this.filtered.add(value);
		this.items.add(value);
		
		/* Remove the first elements so that there are no more items than MaxSize */
		if(this.MaxSize > 0 && this.items.size() > this.MaxSize){

			// Trims the oldest entries from the front: with MaxSize 2 and items [a, b], adding c
			// leaves [b, c]. filtered is then rebuilt as a copy of items, which drops any active
			// filter.
			while(this.items.size() > this.MaxSize){
				this.items.remove(0);
			}
			this.filtered = new ArrayList<>(this.items);
		}
		
		this.notifyDataSetChanged();
		
	}

	public void InsertData(Object value){

		this.filtered.add(0,value);
		this.items.add(0,value);

		/* Remove the last elements so that there are no more items than MaxSize */
		if(this.MaxSize > 0 && this.items.size() > this.MaxSize){

			// Trims from the end instead, because new entries go to the front.
			while(this.items.size() > this.MaxSize){
				this.items.remove(this.items.size() - 1);
			}

			this.filtered = new ArrayList<>(this.items);

		}

		this.notifyDataSetChanged();

	}
	
	public void RemoveData(int position){

		// position indexes the filtered view, not items.
		Object item = this.getItem(position);
		this.remove(item);
		// When filtered shares its list with the base class, the base removal may already have
		// taken the item out. The identity check stops a different element at that position from
		// being removed as well.
		if(position < this.filtered.size() && this.filtered.get(position) == item)
			this.filtered.remove(position);
		this.items.remove(item);
		
		this.notifyDataSetChanged();
	}
	
	public List<Object> getAllItems(){
		return this.items;
	}

	@Override
	public Object getItem(int position) {
		if (this.filtered == null){
			return this.items.get(position);
		}else{
			return this.filtered.get(position);
		}
	}
	
	protected void LoadItemView(View layoutView, Object item, int position){
	
	}
	
	protected void LoadDropDownView(View layoutView, Object item){
		
	}
	
	protected boolean ContainsString(Object item, CharSequence charSequence){
	
		// Case-insensitive substring test on the item's toString value.
		return item.toString().toLowerCase().contains(charSequence.toString().toLowerCase());
		
	}
	
	@Override
	public void setDropDownViewResource(int resource) {
		// Kept here because getDropDownView inflates this resource itself.
		this.dropDownView = resource;
	}
	
	private class CustomFilter extends Filter {
      
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            String filterString = charSequence.toString().toLowerCase();
            FilterResults results = new FilterResults();
            final ArrayList<Object> list = new ArrayList<Object>();
            final ArrayList<Object> nlist = new ArrayList<Object>();
                
            // Copies items so that the worker-thread pass iterates over a separate list.
            for (Object item : items){
            	nlist.add(item);
            }

            /*
             * Fill the filtered array list with basic for loop.
             */
            if(filterString != null && filterString.length() > 0){

            	int count = nlist.size();

            	for (int i=0; i<count; i++) {
            		Object _item = nlist.get(i);
            		if (ContainsString(_item,filterString)) {
            			list.add(_item);
                    }
            	}

            	/*
                 * Set the results.
                 */
            	results.count = list.size();
            	results.values = list;
            }
            else{

            	/*
            	 * Set the results.
            	 */
            	results.values = nlist;
            	results.count = nlist.size();

            }

            return results;
        }
            
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
        	
        	// Runs on the UI thread and makes the new list the displayed subset.
        	filtered = (ArrayList<Object>) results.values;
        	GenericAdapter.this.notifyDataSetChanged();

        }

    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try
		{
				LayoutInflater inflater = (LayoutInflater) context
				      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A fresh view is inflated for every row, and convertView is not reused.
				convertView = inflater.inflate(listViewItem, null);
				Object item;
				if (this.filtered == null){
					item = this.items.get(position);
				}else{
					item = this.filtered.get(position);
				}
				
				if (item != null) {
					LoadItemView(convertView, item, position);
				}
		}
		catch (Exception e)
		{
			// On failure the error is published and whatever view exists is returned.
			ExceptionManager.Publish(e, getClass().getSimpleName(), "getView");
		}
		return convertView;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		try
		{	
			if(convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) context
				      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(this.dropDownView, null);
			}
			
			// Reads filtered directly, without the items fallback used by getView.
			Object item = this.filtered.get(position);
			
			if (item != null) {
				LoadDropDownView(convertView, item);
			}
		}
		catch (Exception e)
		{
			ExceptionManager.Publish(e, getClass().getSimpleName(), "getView");
		}
		return convertView;
	}
	
	@Override
	public Filter getFilter() {

		if (filter == null){
			filter  = new CustomFilter();
		}

		return filter;
	}

}

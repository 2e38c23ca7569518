/*
 * Backs a list or drop-down with the objects of a JSONArray, keeping the full data in items and
 * the displayed subset in filtered. The two fields often refer to the same array. The data methods
 * replace, append to, prepend to or rebuild items and then notify the view. CustomFilter rebuilds
 * filtered by testing each object of items with ContainsString, which matches nothing unless a
 * subclass overrides it. filterTextWatcher runs the filter on each text edit, and subclasses draw
 * rows through LoadItemView and LoadDropDownView.
 */
package adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;

import exceptions.ExceptionManager;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONAdapter extends BaseAdapter{
	
	private Context context;
	private int listViewItem;
	private int dropDownView;
	private JSONArray filtered;
	private JSONArray items;
	private Filter filter;
	public TextWatcher filterTextWatcher;
	
	public JSONAdapter(Context context,int listViewItem,JSONArray values) {
        super();
        this.context = context;
        this.listViewItem = listViewItem;
        this.dropDownView = listViewItem;
        this.items = values;
        // filtered and items start as one shared array, so a write through either field is seen by
        // both until a filter result replaces filtered.
        this.filtered = this.items;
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
		
		if(this.filtered != null){
			return this.filtered.length();
		}
		else{
			return this.items.length();
		}
		
	}
	
	/*
	 * Sets the adapter data reference.
	 */
	public void SetData(JSONArray values){

		// Both fields take the caller's array itself, which drops any filter.
		this.filtered = values;
		this.items = values;
		
		this.notifyDataSetChanged();

	}
	
	/*
	 * Concatenates values to the adapter data.
	 */
	public void AddData(JSONArray values) throws JSONException{

		if(this.filtered == null){
			this.filtered = new JSONArray();
			
		}

		if(this.items == null){
			this.items = new JSONArray();
			
		}

		// When filtered is the same array as items, writing to both would add each value twice, so
		// only items is written in that case.
		for(int i = 0; i < values.length(); i++){
			if(this.filtered != this.items)
				this.filtered.put(values.get(i));
			this.items.put(values.get(i));
		}

		this.notifyDataSetChanged();

	}

	/**
	 * Insert data to the adapter
	 * @param values JSONArray with the new data
	 * @throws JSONException If there was an exception inserting the data
	 */
	public void InsertData(JSONArray values) throws JSONException{

		if(this.filtered == null){
			this.filtered = new JSONArray();

		}

		if(this.items == null){
			this.items = new JSONArray();

		}

		/* If there are new data to insert */
		if(values.length() > 0){

			/* If we have data stored in the adapter */
			if(this.items.length() > 0){

				// Prepends by splicing the JSON text: values [3] and items [1,2] give "[3,1,2]",
				// which is parsed into a new array.
				String sourceString = values.toString();
				String oldSourceString = this.items.toString();

				/* Remove the brackets */
				sourceString = sourceString.substring(1,sourceString.length() - 1);
				oldSourceString = oldSourceString.substring(1,oldSourceString.length() - 1);

				String updatedString = "[" + sourceString + "," + oldSourceString + "]";

				JSONArray newMessageArray = new JSONArray(updatedString);

				/* Because the filtered array will be created here */
				this.filtered = newMessageArray;
				this.items = newMessageArray;

			}else{
				// With nothing stored yet, the caller's array is adopted directly.
				this.filtered = values;
				this.items = values;
			}

		}

		this.notifyDataSetChanged();

	}
	
	/**
	 * Unlike the array overload, this does not create missing arrays.
	 */
	public void AddData(JSONObject value){

		if(this.filtered != this.items)
			this.filtered.put(value);
		this.items.put(value);

		this.notifyDataSetChanged();

	}
	
	public void RemoveData(int position){
		try{
			
			// The target is looked up in the displayed view and then removed from items by
			// reference, so other objects with equal content stay.
			JSONObject item = this.getItem(position);

			if(this.items != null){
				
				JSONArray jArray = new JSONArray();
				
				for (int i = 0; i < this.items.length(); i++) {
				        // getJSONObject throws for an element that is not an object; the removal
				        // then stops silently and items is left unchanged.
				        if (this.items.getJSONObject(i) != item){
				        	jArray.put(this.items.get(i));
				        }
				}
				
				this.items = jArray;
				
				// Rebuilds filtered from the new items. The empty constraint still passes each
				// object through ContainsString.
				getFilter().filter("");

			}

		}catch(Exception e){}
		
	}
	
	public JSONArray getAllItems(){
		return this.items;
	}

	@Override
	public JSONObject getItem(int position) {
		
		try{
			
			 if (this.filtered == null){
				 return this.items.getJSONObject(position);
			 }else{
				 return this.filtered.getJSONObject(position);
			 }
		}
		catch(Exception e){
			// Out-of-range positions and elements that are not objects yield null.
			return null;
		}
		
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	protected void LoadItemView(View layoutView, JSONObject item, int position){
	
	}
	
	protected void LoadDropDownView(View layoutView, JSONObject item){
		
	}
	
	protected boolean ContainsString(JSONObject item, CharSequence charSequence){
	
		// By default this matches nothing, so filtering keeps no rows until a subclass overrides
		// it.
		return false;
		
	}
	
	private class CustomFilter extends Filter {
      
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            String filterString = charSequence.toString().toLowerCase(Locale.getDefault());
            FilterResults results = new FilterResults();

            /*
             * Fill the filtered array list with basic for loop.
             */
            if(filterString != null){

            	JSONArray list = new JSONArray();
                JSONArray nlist = new JSONArray();
                synchronized (this){
                	// nlist refers to items itself, not a copy, and the lock is held on the filter
                	// object.
                	nlist = items;
            	}
                int count = nlist.length();

            	for (int i=0; i<count; i++) {
            		try {
                	    JSONObject _item;
						_item = nlist.getJSONObject(i);
						// Elements that are not objects are skipped by the catch below.
						if (ContainsString(_item,filterString)) {
							list.put(_item);
	                    }
					} catch (JSONException e) {
					}
            		
            	}

            	/*
                 * Set the results.
                 */
            	results.count = list.length();
            	results.values = list;
            }
            else{

            	/*
            	 * Set the results.
            	 */
            	synchronized (this){
            		results.values = items;
            		results.count = items.length();
            	}
            }

            return results;
        }
            
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
        	
        	// Runs on the UI thread; the new array becomes the displayed subset while items keeps
        	// the full data.
        	filtered = (JSONArray) results.values;
        	JSONAdapter.this.notifyDataSetChanged();
        	JSONAdapter.this.notifyDataSetInvalidated();

        }

    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try
		{
				LayoutInflater inflater = (LayoutInflater) context
				      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A new view is inflated for every row, and convertView is ignored.
				convertView = inflater.inflate(listViewItem, null);
				JSONObject item;
				if (this.filtered == null){
					item = this.items.getJSONObject(position);
				}else{
					item = this.filtered.getJSONObject(position);
				}
				
				if (item != null) {
					LoadItemView(convertView, item, position);
				}
		}
		catch (Exception e)
		{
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
			
			// Reads filtered only, without the items fallback used by getView.
			JSONObject item = this.filtered.getJSONObject(position);
			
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
	
	public Filter getFilter() {
		
		if (this.filter == null){
			this.filter  = new CustomFilter();
	    }
		
	    return this.filter;
	}

}

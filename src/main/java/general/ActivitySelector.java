/*
 * Pick-one-item screen. The caller passes a JSON string in the "JSONParams" extra, with an
 * optional "Title" and an "Items" array of objects whose "Name" is shown and whose optional
 * "RowColor" tints the row text. Tapping a row returns that item's JSON in the "JSONItem" extra
 * with RESULT_OK and closes the screen. The home button closes it without setting a result.
 */
package general;

import adapters.JSONAdapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import exceptions.ExceptionManager;

import org.json.JSONObject;

import tracking.solutions.framework.R;

public class ActivitySelector extends ActivityBase {

    /**
     * Parsed launch parameters; an empty object when there are no extras or no JSONParams key, so
     * the has checks below simply fail.
     */
    private JSONObject jsonParams;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selector);

        try {
            LoadControls();
        }
        catch(Exception ex) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button finishes without setting a result, so the caller receives
        // RESULT_CANCELED.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void LoadControls() {

        try {

            Bundle extras = this.getIntent().getExtras();
            if (extras != null) {
                if(extras.containsKey("JSONParams"))
                    jsonParams = new JSONObject(extras.getString("JSONParams"));
                else
                    jsonParams = new JSONObject();
            } else {
                jsonParams = new JSONObject();
            }

            if (jsonParams.has("Title")) {
                // Back-arrow icon with showTitle true, so the given title is appended to the
                // current action bar title with " - ".
                SetTitle(jsonParams.getString("Title"), R.mipmap.icon_back_option, true, true);
            }

            // Without "Items" no adapter is set and the list stays empty.
            if (jsonParams.has("Items")) {
                // Each row shows its item's Name. RowColor must be a string Color.parseColor
                // accepts, such as "#RRGGBB"; a bad value or a missing Name is swallowed, leaving
                // that row partly filled.
                JSONAdapter adapter = new JSONAdapter(ActivitySelector.this, R.layout.row_list, jsonParams.getJSONArray("Items")) {
                    @Override
                    protected void LoadItemView(View convertView, final JSONObject item, int position) {
                        try {
                            TextView txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
                            if (txtTitle != null) {
                                txtTitle.setText(item.getString("Name"));
                                if (item.has("RowColor")) {
                                    txtTitle.setTextColor(Color.parseColor(item.getString("RowColor")));
                                }
                            }
                        }
                        catch (Exception ex) {

                        }
                    }
                };

                ListView listView = (ListView) findViewById(R.id.lst);
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            // The whole item is serialized, so the caller gets every field, not
                            // just Name.
                            JSONObject item = (JSONObject) parent.getAdapter().getItem(position);
                            final Intent mIntent = new Intent();
                            mIntent.putExtra("JSONItem", item.toString());
                            setResult(Activity.RESULT_OK, mIntent);
                            finish();
                        }
                        catch (Exception ex) {
                            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onListItemClick");
                        }
                    }
                });
            }
        }
        catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "InitControls");
        }
    }
}

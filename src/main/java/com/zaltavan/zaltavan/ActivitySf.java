/*
 * Presents a list of choices parsed from JSON and sends the chosen one to
 * Cvtz50Fragment.windowHandler as message 60. Type 0 acts on a single tap; type 1 shows radio
 * buttons with Apply and Cancel, so a tap only marks the row and Apply confirms. Each JsonListItem
 * becomes a ListItem whose param3 holds the {"id":...,"param":...} payload. The items list is
 * shared with the adapter, and the adapter's selectedPosition links the tap, the preselection by
 * selectedKey and confirmSelection.
 */
package com.zaltavan.zaltavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zaltavan.cvtz50demo.R;
import com.dslplatform.json.DslJson;

import java.util.ArrayList;

import com.dslplatform.json.runtime.Settings;

public class ActivitySf extends Activity {

    /**
     * The same list object backs the adapter, so adding here fills the ListView.
     */
    ArrayList<ListItem> items = new ArrayList<ListItem>();
    /**
     * This default keeps type 0 and no items when the JSON fails to parse.
     */
    JsonActivitySf settings = new JsonActivitySf();

    ItemAdapter adapter;

    private static class ListItem {
        String title;
        String subtitle;
        String message;
        String param3;

        /**
         * onCreate always sets param1 and param2 to 0; param3 carries the payload.
         */
        int param1;
        int param2;
        ListItem(String title, String subtitle, String message, int param1, int param2, String param3) {
            this.title = title;
            this.subtitle = subtitle;
            this.message = message;
            this.param1 = param1;
            this.param2 = param2;
            this.param3 = param3;
        }
    }

    public static class JsonActivitySf {
        public int type;
        public String selectedKey;
        public JsonListItem[] listItems;
    }

    public static class JsonListItem {
        public String param = "";
        public String title = "";
        public String subtitle = "";
        public String message = "";
        public String key = "";

        public Long id;
    }

    public static class ViewHolder {
        RadioButton radioButton;
        TextView nameView;
        TextView extendedNameView;
    }

    public class ItemAdapter extends ArrayAdapter<ListItem> {
        //Массив для хранения всех объектов списка
        private ArrayList<ListItem> itemList;
        //Активити, создавшая адаптер
        private final Activity activity;

        /**
         * -1 means nothing is selected, so Apply does nothing until a row is chosen.
         */
        int selectedPosition = -1;

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public void setSelectedPosition(int p) {
            selectedPosition = p;
        }

        public ItemAdapter(Activity a, ArrayList<ListItem> items, ListView listView) {
            super(a, R.layout.activity_sf_list_item, items);

            this.activity = a;
            this.itemList = items;
        }

        /**
         * Reuses recycled rows through the ViewHolder in the tag; the radio button is made visible
         * at inflation for type 1, and every bind resets its checked state so a recycled row does
         * not keep an old selection.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            LayoutInflater inflater = activity.getLayoutInflater();

            ViewHolder holder;
            if(rowView == null) {
                holder = new ViewHolder();
                rowView = inflater.inflate(R.layout.activity_sf_list_item, null, true);
                holder.radioButton = (RadioButton) rowView.findViewById(R.id.activity_sf_list_item_radioButton);
                if(1 == settings.type) {
                    holder.radioButton.setVisibility(View.VISIBLE);
                }

                holder.nameView = (TextView) rowView.findViewById(R.id.activity_sf_list_item_name);
                holder.extendedNameView = (TextView) rowView.findViewById(R.id.activity_sf_list_item_extended_name);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            ListItem item = itemList.get(position);
            holder.nameView.setText(item.title);
            holder.extendedNameView.setText(item.subtitle);
            holder.radioButton.setChecked(position == getSelectedPosition());

            return rowView;
        }
    }

    private void confirmItem(ListItem item, DialogInterface dialog, int which) {
        sendItemResult(item);
    }

    /**
     * The position is recorded first so confirmSelection reads the tapped row; type 1 only redraws
     * to move the radio check.
     */
    private void onListItemClick(AdapterView<?> parent, View v, int position, long id) {
        adapter.setSelectedPosition(position);
        if(0 == settings.type) {
            confirmSelection();
        } else if(1 == settings.type) {
            adapter.notifyDataSetChanged();
        }
    }

    private void onCancelClick(View v) {
        finish();
    }

    private void onApplyClick(View v) {
        if(adapter.getSelectedPosition() >= 0) {
            confirmSelection();
        }
    }

    /**
     * Posts the item's three params in a bundle; exceptions while posting are ignored and the
     * screen stays open afterwards.
     */
    public void sendItemResult(final ListItem item) {
        try {
            Message msg = Cvtz50Fragment.windowHandler.obtainMessage(60);
            Bundle bundle = new Bundle();
            bundle.putInt("param1", item.param1);
            bundle.putInt("param2", item.param2);
            bundle.putString("param3", item.param3);
            msg.setData(bundle);

            Cvtz50Fragment.windowHandler.sendMessage(msg);
        } catch (Exception e) {
        }
    }

    /**
     * Needs selectedPosition to be a valid index, which both callers set or check first. A
     * nonempty message adds a non-cancellable Yes/Cancel confirmation before sending.
     */
    public void confirmSelection() {
        final ListItem item = items.get(adapter.getSelectedPosition());
        if(item.message != null && !item.message.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setMessage(item.message)

                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(getString(R.string.button_yes), (dg, wh) -> confirmItem(item, dg, wh))
                    .setNegativeButton(getString(R.string.button_cancel), null)
                    .setCancelable(false)
                    .show();
        } else {
            sendItemResult(item);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sf);

        ListView listView = (ListView) findViewById(R.id.activity_sf_list_items);
        Button cancelButton = (Button) findViewById(R.id.activity_sf_button_cancel);
        Button applyButton = (Button) findViewById(R.id.activity_sf_button_apply);

        adapter = new ItemAdapter(this, items, listView);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((p, v, i, d) -> onListItemClick(p, v, i, d));
        cancelButton.setOnClickListener((v) -> onCancelClick(v));
        applyButton.setOnClickListener((v) -> onApplyClick(v));

        // The message arrives under a null extra key; parse errors are logged and settings keeps
        // its default.
        String message = getIntent().getStringExtra(null);
        try {
            byte[] bytes = message.getBytes();
            this.settings = new DslJson<>(Settings.withRuntime().allowArrayFormat(true).includeServiceLoader())
                    .deserialize(JsonActivitySf.class, bytes, bytes.length);
        } catch (Exception e) {
            Log.d("zaltavan", e.getMessage());
        }

        if(1 == this.settings.type) {
            cancelButton.setVisibility(View.VISIBLE);
            applyButton.setVisibility(View.VISIBLE);
        }

        if(this.settings.listItems != null && this.settings.listItems.length > 0) {
            for(JsonListItem item : this.settings.listItems) {
                // Payload example: id 5 with param "2" gives {"id":5,"param":2}, and an empty
                // param drops the field; param is inserted unquoted.
                items.add(new ListItem(item.title, item.subtitle, item.message, 0, 0,
                        "{" +
                        "\"id\":" + item.id +
                        (item.param.length() > 0 ? (",\"param\":" + item.param) : "") +
                        "}"));

                // The row whose key equals selectedKey is preselected; if several match, the last
                // one wins.
                if(item.key != null && item.key.equals(this.settings.selectedKey)) {
                    adapter.setSelectedPosition(items.size() - 1);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

/*
 * Feeds a list of award rows into a list view. For each item it inflates one row layout and fills
 * the row's title, message, prize and number fields. Positions double as ids, and the adapter
 * keeps the list it was handed rather than a copy.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.yz.invoice.R;

import java.util.ArrayList;

import models.AwardItem;

public class AwardAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<AwardItem> awardItems;

    public AwardAdapter(Context context, ArrayList<AwardItem> awardItems) {
        this.inflater = LayoutInflater.from(context);
        this.awardItems = awardItems;
    }

    @Override
    public int getCount() {
        return awardItems.size();
    }

    @Override
    public Object getItem(int position) {
        return awardItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are, so every field below is set on each call,
        // including the number's visibility, so that no state carries over from a previous row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.award_item, parent, false);
        }
        AwardItem item = awardItems.get(position);
        ((TextView) convertView.findViewById(R.id.award_title)).setText(item.getTitle());
        ((TextView) convertView.findViewById(R.id.award_message)).setText(item.getMessage());
        ((TextView) convertView.findViewById(R.id.award_prize)).setText(item.getPrize());
        // 號碼為 "NULL" 的獎別（二獎至六獎）只顯示說明
        TextView numberView = convertView.findViewById(R.id.award_number);
        // The literal string NULL marks rows that have no number. Comparing from the constant's
        // side also handles a null number, which then shows as a visible, empty field.
        if ("NULL".equals(item.getNumber())) {
            numberView.setVisibility(View.GONE);
        } else {
            numberView.setVisibility(View.VISIBLE);
            numberView.setText(item.getNumber());
        }
        return convertView;
    }
}

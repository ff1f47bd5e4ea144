package com.telnedor.prtgandroid.recyclerview.adapter;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.models.StoredReport;
import com.telnedor.prtgandroid.recyclerview.listener.OnItemClickListener;
import com.telnedor.prtgandroid.utility.Utilities;

/**
 * Lists stored reports by file name. The name column holds a link to the report, whose text is
 * the file name.
 */
public class StoredReportsAdapter extends SingleLineListAdapter<StoredReport> {

    public StoredReportsAdapter(OnItemClickListener onClickListener) {
        super(R.layout.json_list_item, R.id.textView, onClickListener);
    }

    @Override
    public void onBindViewHolder(RecyclerArrayAdapter.ViewHolder holder, int position) {
        holder.textView.setText(Utilities.fromHtml(mItems.get(position).name).toString());
    }
}

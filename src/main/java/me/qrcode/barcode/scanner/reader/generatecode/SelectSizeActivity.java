/*
 * Lets the user pick a square output size for a generated code from a one-column list of six
 * presets. It reuses the type picker's layouts and setup order: onCreate sets activity_type, then
 * the toolbar, then the items and adapter. A tapped row returns no data in an intent. It writes
 * its label and pixel count into static AppConstants fields and finishes with RESULT_OK, so the
 * caller has to read those fields after the result arrives.
 */
package me.qrcode.barcode.scanner.reader.generatecode;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import me.qrcode.barcode.scanner.reader.R;
import me.qrcode.barcode.scanner.reader.model.ScanResult;
import me.qrcode.barcode.scanner.reader.utility.AppConstants;

public class SelectSizeActivity extends AppCompatActivity {
    /**
     * Built in setupList; the adapter reads it for row count and labels, and the view holder reads
     * it on tap.
     */
    ArrayList<ScanResult> items;
    private RecyclerView recyclerView;
    private SizeListAdapter adapter;

    /**
     * Puts the heading in the toolbar's custom txtTitle view and hides the bar's default title and
     * home buttons; setContentView must run first so the toolbar is found.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        toolbar.setTitle("");
        TextView title = toolbar.findViewById(R.id.txtTitle);
        title.setText("Select code size");

    }

    private void setupList() {
        items = new ArrayList<>();
        // Each preset carries a label, a "(w x h)" caption and an int size; all share typeText,
        // which this screen never reads.
        items.add(new ScanResult("Small", "(300 x 300)", 300, AppConstants.BarcodeType.typeText));
        items.add(new ScanResult("Small", "(350 x 350)", 350, AppConstants.BarcodeType.typeText));
        items.add(new ScanResult("Small", "(400 x 400)", 400, AppConstants.BarcodeType.typeText));
        items.add(new ScanResult("Small", "(500 x 500)", 500, AppConstants.BarcodeType.typeText));
        items.add(new ScanResult("Small", "(600 x 600)", 600, AppConstants.BarcodeType.typeText));
        items.add(new ScanResult("Small", "(800 x 800)", 800, AppConstants.BarcodeType.typeText));
        recyclerView = findViewById(R.id.recycler);
        // Span count 1 turns the grid into a plain vertical list.
        recyclerView.setLayoutManager(new GridLayoutManager(SelectSizeActivity.this, 1));
        adapter = new SizeListAdapter();
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_type);
        setupToolbar();
        setupList();
    }

    public class SizeListAdapter extends RecyclerView.Adapter<SizeListAdapter.SizeViewHolder> {

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public SizeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(SizeViewHolder holder, int position) {
            bindRow(holder, position);
        }

        public void bindRow(SizeViewHolder holder, int position) {
            // Size rows are text-only, so the icon view from the shared row layout is hidden on
            // every bind.
            holder.iconView.setVisibility(View.GONE);
            holder.titleView.setText(items.get(position).getTitle());
        }

        public class SizeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView titleView;
            private ImageView iconView;

            public SizeViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.tvType);
                iconView = view.findViewById(R.id.ivIcon);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The same getCount value goes into both width and height, so every size offered
                // here is square.
                AppConstants.sizeLabel = items.get(getAdapterPosition()).getTitle();
                AppConstants.widthPixels = items.get(getAdapterPosition()).getCount();
                AppConstants.heightPixels = items.get(getAdapterPosition()).getCount();
                // No intent is attached; the choice reaches the caller only through the static
                // fields set above.
                setResult(RESULT_OK);
                finish();
            }
        }

        public SizeViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_qr_type, null);
            return new SizeViewHolder(view);
        }

    }
}

/*
 * Offers a one-column list of six QR code content kinds and returns the chosen one to the calling
 * activity. onCreate sets the layout, then the toolbar, then builds the items and attaches the
 * adapter. The inner adapter and its holders read the activity's items list directly. A tap puts
 * that item's format and contents into a result intent and finishes, so the caller is expected to
 * start this activity for a result.
 */
package me.qrcode.barcode.scanner.reader.generatecode;

import android.content.Intent;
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

public class SelectQRCodeTypeActivity extends AppCompatActivity {
    /**
     * Filled once in setupList and shared with the inner adapter and view holder, which index into
     * it by row position.
     */
    ArrayList<ScanResult> items;
    private RecyclerView recyclerView;
    private TypeListAdapter adapter;

    /**
     * Hides the action bar's own title and home/up buttons and puts the heading in the toolbar's
     * custom txtTitle view instead.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        toolbar.setTitle("");
        TextView title = toolbar.findViewById(R.id.txtTitle);
        title.setText("Select QR code type");

    }

    /**
     * Each entry pairs a label with a drawable resource and a BarcodeType, and list order is
     * display order; span count 1 makes the grid a single column.
     */
    private void setupList() {
        items = new ArrayList<>();
        items.add(new ScanResult("Text", "", R.drawable.iv_note, AppConstants.BarcodeType.typeText));
        items.add(new ScanResult("E-Mail", "", R.drawable.iv_email, AppConstants.BarcodeType.typeEmail));
        items.add(new ScanResult("Web URL", "", R.drawable.iv_web, AppConstants.BarcodeType.typeUrl));
        items.add(new ScanResult("Phone No", "", R.drawable.iv_phone, AppConstants.BarcodeType.typePhone));
        items.add(new ScanResult("SMS", "", R.drawable.iv_message, AppConstants.BarcodeType.typeSms));
        items.add(new ScanResult("Contact", "", R.drawable.iv_contact, AppConstants.BarcodeType.typeContact));
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(SelectQRCodeTypeActivity.this, 1));
        adapter = new TypeListAdapter();
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both setup methods find views in this layout, so the content view must be set before
        // they run.
        setContentView(R.layout.activity_type);
        setupToolbar();
        setupList();
    }

    /**
     * Inner class so it can read items and call setResult and finish from its holders.
     */
    public class TypeListAdapter extends RecyclerView.Adapter<TypeListAdapter.TypeViewHolder> {

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(TypeViewHolder holder, int position) {
            bindRow(holder, position);
        }

        /**
         * The row label comes from getContents and the icon's resource id from getCount of the
         * item at this position.
         */
        public void bindRow(TypeViewHolder holder, int position) {
            holder.titleView.setText(items.get(position).getContents());
            holder.iconView.setImageResource(items.get(position).getCount());
        }

        public class TypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView titleView;
            private ImageView iconView;

            public TypeViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.tvType);
                iconView = view.findViewById(R.id.ivIcon);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The tapped item is found by getAdapterPosition; its format goes out under "type"
                // and its contents under "text", the keys the caller reads back.
                intent.putExtra("type", items.get(getAdapterPosition()).getFormat());
                intent.putExtra("text", items.get(getAdapterPosition()).getContents());
                setResult(RESULT_OK, intent);
                finish();
            }
        }

        public TypeViewHolder createHolder(ViewGroup parent, int viewType) {
            // Every row, whatever its viewType, uses the same row_qr_type layout.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_qr_type, null);
            return new TypeViewHolder(view);
        }

    }
}

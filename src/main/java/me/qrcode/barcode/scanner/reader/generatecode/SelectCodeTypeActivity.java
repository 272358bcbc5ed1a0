/*
 * Lists the four code types a user can generate and hands the chosen one back to the activity that
 * started this screen. setupList fills ScanResult entries that double as menu rows: the row label
 * is read through getContents, the description through getTitle, the icon resource through
 * getCount and the BarcodeFormat name through getFormat. A tap logs the type, then finishes with
 * RESULT_OK carrying "type" and "text" extras.
 */
package me.qrcode.barcode.scanner.reader.generatecode;

import android.content.Intent;
import android.os.Bundle;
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
import me.qrcode.barcode.scanner.reader.utility.HomeActivity;

public class SelectCodeTypeActivity extends HomeActivity {
    ArrayList<ScanResult> codeTypes;
    private RecyclerView recyclerView;
    private CodeTypeAdapter adapter;

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        toolbar.setTitle("");
        TextView title = (TextView) toolbar.findViewById(R.id.txtTitle);
        title.setText("Select code type");
    }

    /**
     * The format strings must match BarcodeFormat enum names, because DisplayCodeActivity compares
     * its "type" extra against BarcodeFormat.toString(). The list order must also match the
     * position checks in the view holder's onClick, which assumes QR at 0, Code 39 at 1 and PDF
     * 417 at 2.
     */
    private void setupList() {
        codeTypes = new ArrayList<>();
        codeTypes.add(new ScanResult("QR Code", "UTF-8 characters Up to 1K", R.drawable.qrcode,"QR_CODE"));
        codeTypes.add(new ScanResult("code39", "Only A to Z, 0 to 9, -, ., $, /, +, %, * Up to 43 characters", R.drawable.barcode,"CODE_39"));
        codeTypes.add(new ScanResult("PDF 417", "ASCII characters Up to 1K", R.drawable.pdf,"PDF_417"));
        codeTypes.add(new ScanResult("Code 128", "80 ASCII characters from 0x20 to 0x7E", R.drawable.barcode,"CODE_128"));

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A grid with one column lays the rows out as a plain vertical list.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        adapter = new CodeTypeAdapter();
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


    public class CodeTypeAdapter extends RecyclerView.Adapter<CodeTypeAdapter.CodeTypeViewHolder> {


        public class CodeTypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView typeText, descriptionText;
            private ImageView iconView;

            public CodeTypeViewHolder(View itemView) {
                super(itemView);
                typeText = (TextView) itemView.findViewById(R.id.tvType);
                descriptionText = (TextView) itemView.findViewById(R.id.tvDescription);
                iconView = (ImageView) itemView.findViewById(R.id.ivIcon);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Positions 0 to 2 get their own analytics constant; every other position, which
                // here is only the Code 128 row at 3, falls through to format128. Adding a row
                // without extending these checks would log it as Code 128.
                String analyticString = format128;
                if (getAdapterPosition() == 0) {
                    analyticString = formatQrCode;
                } else if (getAdapterPosition() == 1) {
                    analyticString = format39;
                } else if (getAdapterPosition() == 2) {
                    analyticString = format417;
                }
                logCreateType(analyticString);
                Intent intent = new Intent();
                intent.putExtra("type", codeTypes.get(getAdapterPosition()).getFormat());
                // The "text" extra carries the row label, for example "QR Code", not any content
                // to encode.
                intent.putExtra("text",codeTypes.get(getAdapterPosition()).getContents());
                setResult(RESULT_OK, intent);
                finish();
            }
        }

        @Override
        public CodeTypeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type, null);
            return new CodeTypeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CodeTypeViewHolder holder, int position) {
            bindItem(holder, position);
        }

        /**
         * The title text view shows getContents and the description view shows getTitle, so the
         * getters are crossed over relative to the view names.
         */
        public void bindItem(CodeTypeViewHolder holder, int position) {
            holder.typeText.setText(codeTypes.get(position).getContents());
            holder.descriptionText.setText(codeTypes.get(position).getTitle());
            holder.iconView.setImageResource(codeTypes.get(position).getCount());
        }

        @Override
        public int getItemCount() {
            return codeTypes.size();
        }
    }
}

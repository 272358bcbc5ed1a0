/*
 * Shows sixteen named colors and stores the one picked as the front or back color of generated
 * codes. The caller sets the "isFrontColor" extra. A tap writes the color value and name into the
 * matching AppConstants static fields and finishes with RESULT_OK and no data; DisplayCodeActivity
 * answers that by rendering again from those fields. Each ScanResult holds the parsed color int,
 * read through getCount, along with a name and a text shown beside it.
 */
package me.qrcode.barcode.scanner.reader.generatecode;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import me.qrcode.barcode.scanner.reader.R;
import me.qrcode.barcode.scanner.reader.model.ScanResult;
import me.qrcode.barcode.scanner.reader.utility.AppConstants;

public class SelectColorActivity extends AppCompatActivity {
    ArrayList<ScanResult> colors;
    private RecyclerView recyclerView;
    private ColorAdapter adapter;
    /**
     * Stays false when the intent has no extras, so a caller that omits the flag changes the back
     * color.
     */
    private boolean isFrontColor;

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        toolbar.setTitle("");
        TextView title = (TextView) toolbar.findViewById(R.id.txtTitle);
        title.setText("Select code color");

    }

    /**
     * Color.parseColor turns a six-digit "#RRGGBB" string into an opaque ARGB int, so "#FF0000"
     * becomes 0xFFFF0000. These ints are the values later painted into the code's pixels by
     * encodeBitmap.
     */
    private void loadColors() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isFrontColor = bundle.getBoolean("isFrontColor");
        }
        colors = new ArrayList<>();
        colors.add(new ScanResult("White", "#FFFFFF", Color.parseColor("#FFFFFF"), "RGB(255, 255, 255)"));
        colors.add(new ScanResult("Silver", "#C0C0C0", Color.parseColor("#C0C0C0"), "RGB(192, 192, 192)"));
        colors.add(new ScanResult("Gray", "#808080", Color.parseColor("#808080"), "RGB(128, 128, 128)"));
        colors.add(new ScanResult("Black", "#000000", Color.parseColor("#000000"), "RGB(0, 0, 0)"));
        colors.add(new ScanResult("Red", "#FF0000", Color.parseColor("#FF0000"), "RGB(255, 0, 0)"));
        colors.add(new ScanResult("Maroon", "#800000", Color.parseColor("#800000"), "RGB(128, 0, 0)"));
        colors.add(new ScanResult("Yellow", "#FFFF00", Color.parseColor("#FFFF00"), "RGB(255, 255, 0)"));
        colors.add(new ScanResult("Olive", "#808000", Color.parseColor("#808000"), "RGB(128, 128, 0)"));
        colors.add(new ScanResult("Lime", "#00FF00", Color.parseColor("#00FF00"), "RGB(0, 255, 0)"));
        colors.add(new ScanResult("Green", "#008000", Color.parseColor("#008000"), "RGB(0, 128, 0)"));
        colors.add(new ScanResult("Aqua", "#00FFFF", Color.parseColor("#00FFFF"), "RGB(0, 255, 255)"));
        colors.add(new ScanResult("Teal", "#008080", Color.parseColor("#008080"), "RGB(0, 128, 128)"));
        colors.add(new ScanResult("Blue", "#0000FF", Color.parseColor("#0000FF"), "RGB(0, 0, 255)"));
        colors.add(new ScanResult("Navy", "#000080", Color.parseColor("#000080"), "RGB(0, 0, 128)"));
        colors.add(new ScanResult("Fuchsia", "#FF00FF", Color.parseColor("#FF00FF"), "RGB(255, 0, 255)"));
        colors.add(new ScanResult("Purple", "#800080", Color.parseColor("#800080"), "RGB(128, 0, 128)"));


        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        adapter = new ColorAdapter();
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the code type screen's layout, so this screen depends on it keeping the
        // R.id.toolbar, R.id.txtTitle and R.id.recycler views.
        setContentView(R.layout.activity_type);
        setupToolbar();
        loadColors();
    }


    public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder> {


        public class ColorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView nameText;
            private View colorView;

            public ColorViewHolder(View itemView) {
                super(itemView);
                nameText = (TextView) itemView.findViewById(R.id.tvName);
                colorView = itemView.findViewById(R.id.view);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Only one of the two AppConstants pairs changes per pick, and the value and its
                // display name are always written together so the label and the swatch on the
                // display screen stay in step.
                if (isFrontColor) {
                    AppConstants.frontColor = colors.get(getAdapterPosition()).getCount();
                    AppConstants.frontColorName = colors.get(getAdapterPosition()).getContents();
                } else {
                    AppConstants.backColor = colors.get(getAdapterPosition()).getCount();
                    AppConstants.backColorName = colors.get(getAdapterPosition()).getContents();
                }
                // No data is attached because the caller reads the choice straight from
                // AppConstants.
                setResult(RESULT_OK);
                finish();
            }
        }

        @Override
        public ColorViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_color_type, null);
            return new ColorViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ColorViewHolder holder, int position) {
            bindItem(holder, position);
        }

        public void bindItem(ColorViewHolder holder, int position) {
            // Each row label joins getContents and getFormat with a space; the swatch uses the
            // parsed color int from getCount.
            holder.nameText.setText(colors.get(position).getContents() + " " + colors.get(position).getFormat());
            holder.colorView.setBackgroundColor(colors.get(position).getCount());
        }

        @Override
        public int getItemCount() {
            return colors.size();
        }
    }
}

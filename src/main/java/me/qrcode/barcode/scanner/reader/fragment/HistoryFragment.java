/*
 * Lists saved scan records and lets the user open or delete them. When the view is created, the
 * whole table is read once through DatabaseHelper into the items list. The inner HistoryAdapter
 * reads that list directly for its count and its rows. Deleting one entry or all entries writes to
 * the database first and then edits items, and updateEmptyState switches between the list and a
 * no-data message after each change. Tapping a row opens DisplayMessageActivity for that record's
 * id.
 */
package me.qrcode.barcode.scanner.reader.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import me.qrcode.barcode.scanner.reader.R;
import me.qrcode.barcode.scanner.reader.model.TextItem;
import me.qrcode.barcode.scanner.reader.main.DisplayMessageActivity;
import me.qrcode.barcode.scanner.reader.utility.DatabaseHelper;

public class HistoryFragment extends Fragment implements View.OnClickListener {

	private Toolbar toolbar = null;
	private HistoryAdapter adapter;
	private RecyclerView recyclerView;
	/**
	 * Shared by the fragment and HistoryAdapter; row taps and deletions index into it by adapter
	 * position.
	 */
	ArrayList<TextItem> items;
	private TextView noDataText;
	private FloatingActionButton deleteButton;
	/**
	 * Opened just before each use and closed right after, not held open between operations.
	 */
	private DatabaseHelper database;

	private void initViews(View view) {

		// The toolbar belongs to the host activity, so this fragment replaces the shared
		// right-hand button's icon and click handler with its own share action.
		toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
		ImageButton imageButtonShareRight = (ImageButton) toolbar
				.findViewById(R.id.ibLRight1);
		imageButtonShareRight.setImageResource(R.drawable.share_white);
		imageButtonShareRight.setVisibility(View.VISIBLE);
		imageButtonShareRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent();
				i.setAction(Intent.ACTION_SEND);
				i.putExtra(Intent.EXTRA_TEXT,"Check out "+getString(R.string.app_name)+
						"-https://play.google.com/store/apps/details?id="+
						getActivity().getApplicationContext().getPackageName());
				i.setType("text/plain");
				startActivity(Intent.createChooser(i,"Share "+getString(R.string.app_name)+
						" application via"));
			}
		});

		deleteButton = (FloatingActionButton) view.findViewById(R.id.fabDelete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				new AlertDialog.Builder(getActivity())
						.setTitle("Delete all entry")
						.setMessage("Are you sure you want to delete All entry?")

						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Removes every stored row, then empties the in-memory list so
								// updateEmptyState shows the no-data message.
								database.openDatabase();
								database.deleteAll();
								Toast.makeText(getActivity(),
										"Delete successfully",
										Toast.LENGTH_SHORT).show();
								database.close();
								items.clear();

								updateEmptyState();
							}
						})
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}
		});

		database = new DatabaseHelper(getActivity());
		database.openDatabase();
		items = new ArrayList<TextItem>();

		// Reads all rows once, up front; nothing in this fragment reloads them, so records saved
		// elsewhere appear only after the view is created again.
		Cursor cursor = database.getAllItems();
		if (cursor != null) {
			cursor.moveToFirst();
		}
		if (cursor.getCount() != 0 && cursor.moveToFirst()) {
			do {
				TextItem item = new TextItem();
				// The TextItem fields carry the columns under other names: text holds the row id,
				// label the type, value the date and extra the scan result. The adapter and both
				// delete handlers depend on this mapping.
				item.setText(cursor.getString(cursor.getColumnIndex("id")));
				item.setLabel(cursor.getString(cursor.getColumnIndex("type")));
				item.setValue(cursor.getString(cursor.getColumnIndex("date")));
				item.setExtra(cursor.getString(cursor.getColumnIndex("result")));
				items.add(item);
			} while (cursor.moveToNext());
		}
		// Cursor and database are closed once the rows are copied, so from here on the screen
		// works only from items.
		cursor.close();
		database.close();
		recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
		noDataText = (TextView) view.findViewById(R.id.tvNoData);

		// A span count of 1 makes the grid a single-column list.
		recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
		adapter = new HistoryAdapter();
		recyclerView.setAdapter(adapter);

		adapter.notifyDataSetChanged();
		updateEmptyState();
	}

	/**
	 * The delete-all button is visible only while there is at least one entry.
	 */
	private void updateEmptyState() {

		if (items.size() > 0) {
			deleteButton.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.VISIBLE);
			noDataText.setVisibility(View.GONE);
		} else {
			recyclerView.setVisibility(View.GONE);
			noDataText.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_history, container,
				false);
		initViews(view);
		return view;
	}

	@Override
	public void onClick(View v) {

	}


    /**
     * Keeps no data of its own: every call reads the fragment's items list, so edits to items show
     * once notifyDataSetChanged is called.
     */
    public class HistoryAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((HistoryViewHolder) holder, position);
        }

        public void bindItem(HistoryViewHolder viewHolder, int position) {
            viewHolder.typeText.setText(items.get(position).getLabel());
            viewHolder.dateText.setText(items.get(position).getValue());
            // The result is trimmed for display only; the stored value and the list entry keep any
            // surrounding whitespace.
            viewHolder.resultText.setText(items.get(position).getExtra().trim());
        }

        public HistoryViewHolder inflateHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item, null);
            return new HistoryViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

            private TextView typeText;
            private TextView dateText;
            private TextView resultText;

            public HistoryViewHolder(View itemView) {
                super(itemView);

                typeText = (TextView) itemView.findViewById(R.id.tvType);
                dateText = (TextView) itemView.findViewById(R.id.tvDate);
                resultText = (TextView) itemView.findViewById(R.id.tvResult);

                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);

            }


            @Override
            public void onClick(View v) {
                // Passes the row's id, kept in the TextItem text field, as "barcodeId", with
                // "Display" set to true.
                startActivity(new Intent(getActivity(), DisplayMessageActivity.class).putExtra(
                        "Display", true).putExtra("barcodeId",
                        items.get(getAdapterPosition()).getText()));
            }

            @Override
            public boolean onLongClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Delete entry")
                        .setMessage("Are you sure you want to delete this entry?")

                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The id is read at the current adapter position before that entry
                                // is removed from items, so the database row and the list entry
                                // that get deleted are the same record.
                                database.openDatabase();
                                database
                                        .deleteById(items.get(getAdapterPosition())
                                                .getText());
                                Toast.makeText(getActivity(),
                                        "Delete successfully",
                                        Toast.LENGTH_SHORT).show();
                                database.close();
                                items.remove(getAdapterPosition());
                                updateEmptyState();
                                adapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                // Returning true consumes the long press, so no ordinary click fires after it.
                return true;
            }
        }


    }
}

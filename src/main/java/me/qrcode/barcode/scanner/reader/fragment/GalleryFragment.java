/*
 * Lists the device's images in a three-column grid and decodes a barcode from one of them, either
 * a tapped grid cell or an image chosen through an external picker. setupViews wires up the host
 * toolbar's share button, the floating sort menu and the picker, then asks for read permission.
 * Once it is granted, LoadImagesTask queries MediaStore off the UI thread and fills the images
 * list, which the adapter, both sort methods and the click handlers all read. DecodeBarcodeTask
 * turns a path or URI into a bitmap and runs the barcode detector. It then either opens
 * DisplayMessageActivity with the first barcode and finishes the host activity, or shows a
 * not-found dialog.
 */
package me.qrcode.barcode.scanner.reader.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import me.qrcode.barcode.scanner.reader.R;
import me.qrcode.barcode.scanner.reader.main.DisplayMessageActivity;
import me.qrcode.barcode.scanner.reader.model.ImageItem;
import me.qrcode.barcode.scanner.reader.utility.PermissionHelper;

/**
 * Shows the device's images in a grid and decodes a barcode from the one picked.
 */
public class GalleryFragment extends Fragment {


    private RecyclerView recyclerView;
    private GalleryAdapter adapter;
    /**
     * Backing list shared by the adapter, the sorts and the click handlers. It is refilled in
     * place (clear, then addAll), so the adapter keeps reading the same list object.
     */
    ArrayList<ImageItem> images;
    /**
     * Counts consecutive date-sort taps: an even count sorts ascending and an odd count reverses
     * the current order. Each name sort resets it to zero, so switching keys always starts with a
     * fresh ascending sort.
     */
    int dateSortCount = 0;
    /**
     * The same toggle counter for the name sort, reset to zero by every date sort.
     */
    int nameSortCount = 0;
    /**
     * Helper for dealing with permissions.
     */
    private PermissionHelper permissionHelper;

    /**
     * Displayed when the data is being loaded.
     */
    private ProgressBar progressBar;


    private Toolbar toolbar = null;
    /**
     * Request code for the picker started from the gallery button. onActivityResult matches it
     * through the literal case 1001, so the two values must stay equal.
     */
    private int requestCode = 1001;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_gallary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setup runs after inflation, so lookups on the fragment's own view find the grid and the
        // floating menu.
        setupViews(view);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        // The helper is created in setupViews. A result that arrives while it is still null is
        // dropped instead of throwing.
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Set up any views, adapters, layout managers.
     */
    private void setupViews(View view) {
        images = new ArrayList<>();

        // The toolbar and the progress bar are found in the host activity's layout, not in this
        // fragment's view. The activity must therefore contain tool_bar, ibLRight1 and progressBar
        // before this runs.
        toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);


        ImageButton shareButton = (ImageButton) toolbar.findViewById(R.id.ibLRight1);

        shareButton.setImageResource(R.drawable.share_white);

        shareButton.setVisibility(View.VISIBLE);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The link is built from the runtime package name, so it points at the store page
                // of whatever package this app is installed as.
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        "Check out " + getString(R.string.app_name) + "-" + "https://play.google.com/store/apps/details?id=" + getActivity().getApplicationContext()
                                .getPackageName());
                sendIntent.setType("text/plain");
                startActivity(
                        Intent.createChooser(sendIntent, "Share " + getString(R.string.app_name) + " application via"));
            }
        });

        progressBar = (ProgressBar) getActivity().findViewById(R.id.progressBar);
        permissionHelper = new PermissionHelper(getActivity());
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        // Three cells per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        adapter = new GalleryAdapter();
        recyclerView.setAdapter(adapter);

        // Request the permission
        permissionHelper.checkPermissions(
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                101,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted(final int requestCode) {
                        // The load starts only for the code passed here. onDenied does nothing, so
                        // without the permission the list stays empty.
                        if (requestCode == 101) {

                            new LoadImagesTask().execute();
                        }
                    }

                    @Override
                    public void onDenied(final int requestCode) {

                    }
                });
        // Each menu action closes the menu first, with animation, and then runs its action.
        final FloatingActionMenu menu = (FloatingActionMenu) view.findViewById(R.id.flotingMenu);
        view.findViewById(R.id.fabName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu.close(true);
                requestPermissionAndSort(false);
            }
        });
        view.findViewById(R.id.fabTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu.close(true);
                requestPermissionAndSort(true);
            }
        });
        view.findViewById(R.id.fabGallary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu.close(true);
                // Passing this fragment routes the picker result to this fragment's
                // onActivityResult under requestCode.
                Crop.pickImage(getActivity(), GalleryFragment.this, requestCode);
            }
        });
    }


    /**
     * Sorting asks for both read and write storage access under code 102. The sort runs only from
     * onGranted, so a denial leaves the current order unchanged.
     */
    private void requestPermissionAndSort(final boolean byDate) {
        permissionHelper.checkPermissions(
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                102,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted(final int requestCode) {
                        if (requestCode == 102) {
                            if(byDate) {
                                sortByDate();
                            } else {
                                sortByName();
                            }
                        }
                    }

                    @Override
                    public void onDenied(final int requestCode) {

                    }
                });

    }

    /**
     * Sorts by name with a toggle. With count 0 it sorts A to Z, ignoring case. With count 1 it
     * reverses that to Z to A. With count 2 it sorts A to Z again.
     */
    private void sortByName() {
        dateSortCount = 0;
        // Reversing is correct only because the list still holds the previous name sort. Any date
        // sort in between resets this counter to 0, which forces a full sort.
        if(nameSortCount % 2 == 0) {
            Collections.sort(images, new NameComparator());
        } else {
            Collections.reverse(images);
        }
        nameSortCount++;
        // Sorting changes every position in place, so the whole grid is rebound.
        adapter.notifyDataSetChanged();
    }

    /**
     * Same toggle as sortByName, keyed on dateTaken: the first tap is oldest first and the next
     * tap is newest first.
     */
    private void sortByDate() {
        nameSortCount = 0;
        if(dateSortCount % 2 == 0) {
            Collections.sort(images, new DateComparator());
        } else {
            Collections.reverse(images);
        }
        dateSortCount++;
        adapter.notifyDataSetChanged();
    }

    public class GalleryAdapter
            extends RecyclerView.Adapter<GalleryAdapter.ImageViewHolder> {

        @Override
        public GalleryAdapter.ImageViewHolder onCreateViewHolder(final ViewGroup parent,
                final int viewType) {
            // Each cell is inflated from grid_item and wrapped in a holder that caches its two
            // image views.
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.grid_item, null);
            return new ImageViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ImageViewHolder holder,
                final int position) {
            // Center-crop fills the cell, no fade is played, and the placeholder shows while Glide
            // loads the file from its path.
            RequestOptions options = new RequestOptions();

            options.centerCrop();
            options.dontAnimate();
            options.placeholder(R.drawable.grid_placeholder);

            Glide.with(getActivity())
                    .load(images.get(position).getPath())
                    .apply(options)
                    .into(holder.photo);

            // The selection mark is visible only when the item's selected flag is true.
            holder.selectedIndicator.setVisibility(
                    images.get(position).isSelected()
                    ? View.VISIBLE
                    : View.GONE);

            // A fresh listener is set on every bind, replacing the one a recycled holder carried.
            // A tap decodes that item's file path on a background thread.
            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new DecodeBarcodeTask().execute(new String[] {images.get(position).getPath()});
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count comes from the shared list, so it is zero until LoadImagesTask has
            // delivered its result.
            return images.size();
        }

        /**
         * Provide a reference to the type of views you're using.
         */
        public class ImageViewHolder
                extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            private ImageView photo;

            private ImageView selectedIndicator;

            public ImageViewHolder(View itemView) {
                super(itemView);

                photo = (ImageView) itemView.findViewById(R.id.photo);
                selectedIndicator = (ImageView) itemView.findViewById(R.id.ivSelected);

            }

            @Override
            public void onClick(final View view) {
            }
        }
    }

    private void reset() {
    }

    /**
     * The query runs off the UI thread into a list of its own. The adapter's list is filled, sorted
     * and shown only in onPostExecute, on the UI thread.
     */
    public class LoadImagesTask extends AsyncTask {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected Object doInBackground(Object[] params) {

            // The MediaStore query and file checks run on the background thread. The result is
            // passed to onPostExecute as a fresh list.
            return loadImages();
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Runs on the UI thread, so the adapter never sees the list while it is being changed.
            images.clear();
            images.addAll((ArrayList<ImageItem>) o);

            // Two calls starting from count 0: the first sorts oldest to newest (count becomes 1),
            // the second reverses it (count becomes 2). The grid opens newest first, and the next
            // time tap sorts ascending again.
            sortByDate();
            sortByDate();
            adapter.notifyDataSetChanged();

            // Loading is done, so the progress bar is hidden and the grid is shown.
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one ImageItem per image row, with rows ordered by title. The onPostExecute date sort
     * replaces that order.
     */
    private ArrayList<ImageItem> loadImages() {
        ArrayList<ImageItem> loaded = new ArrayList<>();

        String[] projection = new String[] {MediaStore.Images.Media.LATITUDE,
                MediaStore.Images.Media.LONGITUDE, MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_TAKEN};

        // A null selection with no arguments returns every image row under the external content
        // URI.
        Cursor cursorImages = getActivity().getContentResolver().query(
                 MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, // where clause
                null,
                MediaStore.Images.Media.TITLE);

        if(cursorImages != null) {
            for(int i = 0; i < cursorImages.getCount(); i++) {
                // Each row has its own try, so a failing row is skipped and the loop goes on to
                // the next.
                try {
                    cursorImages.moveToPosition(i);
                    ImageItem imageItem = new ImageItem();
                    imageItem.setName(cursorImages.getString(
                            cursorImages.getColumnIndex(MediaStore.Images.Media.TITLE)));

                    // set thumbnail id
                    imageItem.setImageId(
                            cursorImages.getInt(
                                    cursorImages.getColumnIndex(MediaStore.Images.Media._ID)));
                    // set image path
                    imageItem.setPath(
                            cursorImages.getString(
                                    cursorImages.getColumnIndex(MediaStore.Images.Media.DATA)));
                    // getColumnIndexOrThrow throws IllegalArgumentException when the column is
                    // absent. The catch below then drops only this row.
                    imageItem.setMimeType(
                            cursorImages.getString(cursorImages.getColumnIndexOrThrow(
                                    MediaStore.Images.Media.MIME_TYPE)));

                    imageItem.setOriginalPath(
                            cursorImages.getString(
                                    cursorImages.getColumnIndex(MediaStore.Images.Media.DATA)));

                    // dateTaken is the key DateComparator sorts on.
                    imageItem.setDateTaken(
                            cursorImages.getLong(
                                    cursorImages.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)));

                    // The latitude text is stored in the tag, and the longitude text, below, in
                    // the description.
                    imageItem.setTag(cursorImages.getString(
                            cursorImages.getColumnIndexOrThrow(
                                    MediaStore.Images.Media.LATITUDE)));

                    imageItem.setDescription(cursorImages.getString(
                            cursorImages.getColumnIndexOrThrow(
                                    MediaStore.Images.Media.LONGITUDE)));

                    // Only rows whose DATA path exists as a file on disk are kept.
                    File imgFile = new File(imageItem.getPath());
                    if(imgFile.exists()) {
                        loaded.add(imageItem);
                    }
                } catch(Exception e) {

                    e.printStackTrace();
                }
            }
            // A null cursor skips the loop and returns an empty list, which leaves the grid empty.
            cursorImages.close();
        }
        return loaded;
    }

    public class DecodeBarcodeTask extends AsyncTask {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        /**
         * Only paths[0] is decoded. A grid path has no scheme and is wrapped as a file URI. A
         * picked content URI keeps its scheme. An IOException returns null, which showResult
         * treats as no barcode.
         */
        protected SparseArray<Barcode> decode(String... paths) {
            // The File is only used when the string turns out to have no scheme.
            File imgFile = new File(paths[0]);

            // Picked images arrive as URI strings, grid items as plain file paths
            Uri imageUri = Uri.parse(paths[0]);
            if (imageUri.getScheme() == null) {
                imageUri = Uri.fromFile(imgFile);
            }

            try {
                // Decodes the full image through the content resolver. Failing to open or read it
                // throws IOException, which is caught below.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);

                Frame frame = new Frame.Builder().setBitmap(bitmap).build();
                // A new detector is built for each decode and released right after detection.
                BarcodeDetector detector = new BarcodeDetector.Builder(getActivity()).build();
                SparseArray<Barcode> codes = detector.detect(frame);
                detector.release();
                return codes;
            } catch(IOException e) {
                e.printStackTrace();

            }
            return null;
        }


        @Override
        protected Object doInBackground(Object[] params) {
            // execute receives a String[] as its whole varargs array, so params is that same
            // String[] object and the cast succeeds.
            return decode((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the UI thread, so showResult can start activities and show dialogs.
            showResult((SparseArray<Barcode>) o);

        }


        protected void showResult(SparseArray<Barcode> codes) {
            // A null result from an IOException and an empty result both end up in the not-found
            // dialog.
            if(codes != null && codes.size() > 0) {
                Log.d("Log_tag", "Value: " + codes.valueAt(0).rawValue + "----" + codes.valueAt(0).displayValue);
                // Only the first detected barcode is passed on, under the "result" extra.
                startActivity(new Intent(getActivity(), DisplayMessageActivity.class)
                        .putExtra("result", codes.valueAt(0)));
                // The host activity is closed, so going back skips the gallery.
                getActivity().finish();
            } else {
                // The dialog's Ok button has an empty handler, so tapping it only dismisses the
                // dialog.
                new AlertDialog.Builder(getActivity())
                        .setMessage("No Barcode Found!")
                        .setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog,
                                            final int which) {
                                    }
                                }).show();

                reset();
            }
            super.onPostExecute(codes);

        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Only a RESULT_OK result from the picker triggers decoding. Its data URI keeps the
        // content scheme, so decode uses it unchanged.
        switch(requestCode) {
            case 1001:
                if(resultCode == Activity.RESULT_OK) {

                    new DecodeBarcodeTask().execute(new String[] {imageReturnedIntent.getData().toString()});
                }

        }
    }
    public class DateComparator
            implements Comparator<ImageItem> {
        @Override
        public int compare(final ImageItem first,
                final ImageItem second) {
            // Compares in ascending order. Long.compare avoids the overflow that subtracting two
            // longs could cause.
            return Long.compare(first.getDateTaken(), second.getDateTaken());
        }

    }

    public class NameComparator
            implements Comparator<ImageItem> {
        @Override
        public int compare(final ImageItem first,
                final ImageItem second) {
            // Prepending "" turns a null name into the text "null" instead of throwing. Names are
            // compared ignoring case, so "apple" sorts before "Banana".
            return ("" + first.getName()).compareToIgnoreCase("" + second.getName());
        }

    }
}

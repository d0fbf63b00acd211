/*
 * Shows one list of the device's music library (albums, artists, playlists or songs) and reports
 * the row the user taps. The single musicType value picks the MediaStore query in onCreateLoader,
 * the row layout in MusicCA, the fields read on a click and the action bar title. A CursorLoader
 * runs the query and hands each cursor to onLoadFinished, which builds the adapter once and swaps
 * cursors into it after that. A tap sends a local "MusicSelected" broadcast carrying the row's ID,
 * type and labels, then leaves the picker through the host activity's back handling. Album rows
 * decode their cover art in ImageLoader tasks, and a path kept in each image view's tag stops
 * stale results from landing on reused rows.
 */
package com.fenrerel.roadbuddy;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrerel.roadbuddy.Enums.MusicType;

import java.lang.ref.WeakReference;

/**
 * The fragment is its own LoaderCallbacks, so the loader started in onCreateView calls back into
 * onCreateLoader, onLoadFinished and onLoaderReset on this instance.
 */
public class MusicPickerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    private static final String LOGTAG = MusicPickerFragment.class.getSimpleName();

    /**
     * Replaced each time onCreateView inflates a new layout.
     */
    private ListView musicLV;
    /**
     * Null until the first onLoadFinished and kept after that, so a view built again can reuse it.
     */
    private MusicCA musicCA;
    private MusicType musicType;

    /**
     * Every query, projection, row layout, click payload and title branches on this value. It is
     * set here, not through the fragment's arguments, and kept in the saved state.
     */
    public static MusicPickerFragment newInstance(MusicType musicType)
    {
        MusicPickerFragment mpFragment = new MusicPickerFragment();
        mpFragment.musicType = musicType;
        return mpFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            // The type comes back from saved state, because newInstance sets only the field.
            musicType = (MusicType) savedInstanceState.getSerializable("MusicType");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // This key must match the one onCreate reads back.
        outState.putSerializable("MusicType", musicType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.music_picker_fragment, container, false);

        /** Prevent touches from going to interface objects behind this view */
        v.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Child views such as the list get touch events first, so this only consumes
                // events that no child handled.
                return true;
            }
        });

        musicLV = (ListView) v.findViewById(R.id.musicPickerLV);
        // A view created again on this instance takes the adapter made for the first one.
        if (musicCA != null)
        {
            musicLV.setAdapter(musicCA);
        }
        musicLV.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // musicCA is set before any row exists, and CursorAdapter maps list position n to
                // cursor row n, so moving to position gives the tapped row.
                Cursor c = musicCA.getCursor();
                c.moveToPosition(position);

                // If musicType matches none of the four branches, the broadcast carries ID 0 and a
                // null title.
                int selectedID = 0;
                String title = null;
                String subTitle = null;

                if(musicType == MusicType.MusicTypeAlbum)
                {
                    // Each branch reads only columns that the same type's projection in
                    // onCreateLoader asks for, so a column dropped there would make getColumnIndex
                    // return -1 here.
                    selectedID = c.getInt(c.getColumnIndex(MediaStore.Audio.Albums._ID));
                    title = c.getString(c.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
                    subTitle = c.getString(c.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
                }
                else if(musicType == MusicType.MusicTypeArtist)
                {
                    selectedID = c.getInt(c.getColumnIndex(MediaStore.Audio.Artists._ID));
                    title = c.getString(c.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
                }
                else if(musicType == MusicType.MusicTypePlaylist)
                {
                    selectedID = c.getInt(c.getColumnIndex(MediaStore.Audio.Playlists._ID));
                    title = c.getString(c.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                }
                else if(musicType == MusicType.MusicTypeSong)
                {
                    selectedID = c.getInt(c.getColumnIndex(MediaStore.Audio.Media._ID));
                    title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
                }

                /** Broadcast the item selected message */
                Intent intent = new Intent("MusicSelected");
                // Receivers read these extra keys, and "SubTitle" is present only for albums,
                // which are the only type that sets it.
                intent.putExtra("SelectedID", selectedID);
                intent.putExtra("MusicType", musicType);
                intent.putExtra("Title", title);
                if (subTitle != null)
                {
                    intent.putExtra("SubTitle", subTitle);
                }
                // LocalBroadcastManager delivers only to receivers registered inside this app
                // process.
                LocalBroadcastManager.getInstance(MusicPickerFragment.this.getActivity()).sendBroadcast(intent);

                /** Pop the fragment off the stack */
                MainActivity ma = (MainActivity) MusicPickerFragment.this.getActivity();
                // The host activity must be a MainActivity, otherwise this cast throws
                // ClassCastException.
                ma.onBackPressed();
            }
        });

        // With loader ID 0 already present, for example when the view is built again, initLoader
        // reuses it and delivers its last cursor to onLoadFinished instead of calling
        // onCreateLoader.
        getLoaderManager().initLoader(0, null, this);

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume and joins the "select" string and the type's string with one space.
        if (musicType == MusicType.MusicTypeAlbum)
        {
            this.getActivity().getActionBar().setTitle(getString(R.string.select) + " " + getString(R.string.album));
        }
        else if (musicType == MusicType.MusicTypeArtist)
        {
            this.getActivity().getActionBar().setTitle(getString(R.string.select) + " " + getString(R.string.artist));
        }
        else if (musicType == MusicType.MusicTypePlaylist)
        {
            this.getActivity().getActionBar().setTitle(getString(R.string.select) + " " + getString(R.string.playlist));
        }
        else if (musicType == MusicType.MusicTypeSong)
        {
            this.getActivity().getActionBar().setTitle(getString(R.string.select) + " " + getString(R.string.song));
        }
    }

    @Override
    public String toString()
    {
        return super.toString();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle)
    {
        // Every query part starts as null, and a null selection asks for all rows. A musicType
        // matching no branch passes a null URI to CursorLoader.
        Uri uri = null;
        String[] proj = null;
        String selection = null;
        String[] selectionArgs = null;
        String order = null;
        if(musicType == MusicType.MusicTypeAlbum)
        {
            uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            proj = new String[] {
                    MediaStore.Audio.Albums._ID,
                    MediaStore.Audio.Albums.ALBUM,
                    MediaStore.Audio.Albums.ALBUM_ART,
                    MediaStore.Audio.Albums.ARTIST,
                    MediaStore.Audio.Albums.ALBUM_ART,
                    MediaStore.Audio.Albums.NUMBER_OF_SONGS
            };
            // These strings are used as the SQL ORDER BY clause, so "album ASC" sorts rows by
            // album name in ascending order.
            order = MediaStore.Audio.Albums.ALBUM + " ASC";
        }
        else if (musicType == MusicType.MusicTypeArtist)
        {
            uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
            proj = new String[] {
                    MediaStore.Audio.Artists._ID,
                    MediaStore.Audio.Artists.ARTIST,
            };
            order = MediaStore.Audio.Artists.ARTIST + " ASC";
        }
        else if (musicType == MusicType.MusicTypePlaylist)
        {
            uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
            proj = new String[] {
                    MediaStore.Audio.Playlists._ID,
                    MediaStore.Audio.Playlists.NAME
            };
            order = MediaStore.Audio.Playlists.NAME + " ASC";
        }
        else if (musicType == MusicType.MusicTypeSong)
        {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Keeps only media rows whose IS_MUSIC flag is set, which leaves out audio that
            // MediaStore does not mark as music.
            selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
            proj = new String[] {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM_ID
            };
            order = MediaStore.Audio.Media.TITLE + " ASC";
        }
        // CursorLoader runs the query off the main thread and loads again when the queried content
        // changes.
        return new CursorLoader(this.getActivity(), uri, proj, selection, selectionArgs, order);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // The first cursor creates the adapter and attaches it. Later cursors are swapped in, and
        // swapCursor does not close the old cursor because the loader owns and closes it.
        if(musicCA == null)
        {
            Log.d(LOGTAG, "MUSIC CA");
            // Flags of 0 leave the adapter without its own content observer, so updates arrive
            // only as new cursors from the loader.
            musicCA = new MusicCA(MusicPickerFragment.this.getActivity(),
                    data,
                    0);
            musicLV.setAdapter(musicCA);
        }
        else
        {
            musicCA.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Drops the adapter's hold on the cursor before the loader closes it.
        musicCA.swapCursor(null);
    }

    /**
     * Decodes one album cover off the main thread and puts it in the row's image view only if that
     * view still wants the same path.
     */
    public class ImageLoader extends AsyncTask<Object, String, Bitmap>
    {
        /**
         * A weak reference lets the row view be collected while the decode is still running.
         */
        private final WeakReference<ImageView> imageViewReference;
        private String imagePath = null;

        public ImageLoader(ImageView imageView)
        {
            imageViewReference = new WeakReference<ImageView>(imageView);
            // The path is read from the tag when the task is built, on the thread that builds it,
            // so a later change to the tag does not change what gets decoded.
            imagePath = (String) imageView.getTag();
        }

        @Override
        protected Bitmap doInBackground(Object... objects)
        {
            // Asks AppSupport for the pixel size of 60 dp and passes it as the target width and
            // height for the sampled decode.
            int reqWidth = AppSupport.getInstance().pixelsFromDPs(60.0f);
            int reqHeight = AppSupport.getInstance().pixelsFromDPs(60.0f);
            return AppSupport.decodeSampledBitmapFromPath(imagePath, reqWidth, reqHeight);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            if (imageViewReference != null && bitmap != null)
            {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null)
                {
                    final String currentImagePath = (String) imageView.getTag();
                    // bindView may have rebound this view to another album or cleared its tag
                    // since the task started. In that case the tag no longer equals imagePath and
                    // the bitmap is dropped.
                    if (currentImagePath != null && currentImagePath.equals(imagePath))
                    {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }

    /**
     * Fills list rows from the loader's cursor, choosing which views show and what text they get
     * from musicType.
     */
    private class MusicCA extends CursorAdapter
    {
        public MusicCA(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Rows are inflated without a parent and filled at once by bindView.
            View rv = inflater.inflate(R.layout.music_table_row, null);
            bindView(rv, context, cursor);
            return rv;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            ImageView artIV = (ImageView) view.findViewById(R.id.artIV);

            TextView largePrimaryTV = (TextView) view.findViewById(R.id.largePrimaryTV);
            // Each row's three labels get the app's regular font each time the row is bound.
            largePrimaryTV.setTypeface(AppSupport.getInstance().appRegularFont);
            TextView smallPrimaryTV = (TextView) view.findViewById(R.id.smallPrimaryTV);
            smallPrimaryTV.setTypeface(AppSupport.getInstance().appRegularFont);
            TextView secondaryTV = (TextView) view.findViewById(R.id.secondaryTV);
            secondaryTV.setTypeface(AppSupport.getInstance().appRegularFont);

            // Albums and songs show the small primary label plus the secondary label, while
            // artists and playlists show only the large label. Visibility is never set back to
            // VISIBLE, which holds because every row in one fragment has the same musicType.
            if (musicType == MusicType.MusicTypeAlbum || musicType == MusicType.MusicTypeSong)
            {
                largePrimaryTV.setVisibility(View.GONE);
            }
            else
            {
                smallPrimaryTV.setVisibility(View.GONE);
                secondaryTV.setVisibility(View.GONE);
            }

            /** Hide the art view for playlists, artists, and songs */
            if(musicType == MusicType.MusicTypePlaylist ||
                    musicType == MusicType.MusicTypeArtist ||
                    musicType == MusicType.MusicTypeSong)
            {
                artIV.setVisibility(View.GONE);
            }
            else
            {
                /** Get the album art path */
                String coverPath = null;
                if(musicType == MusicType.MusicTypeAlbum)
                {
                    // ALBUM_ART can be null for albums with no stored cover, which leads to the
                    // cleared branch below.
                    coverPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                }

                // With no cover path the drawable and tag are cleared, so a reused row does not
                // keep the previous album's art or receive its pending decode.
                if (coverPath == null)
                {
                    artIV.setImageDrawable(null);
                    artIV.setTag(null);
                }
                else
                {
                    // The tag must be set before the ImageLoader is built, because its constructor
                    // reads the path from the tag.
                    artIV.setTag(coverPath);
                    // A new task starts on every bind. Results for rows that have since been
                    // rebound are dropped by the tag check in onPostExecute.
                    new ImageLoader(artIV).execute();
                }
            }

            /** Bind the main label to the view */
            if(musicType == MusicType.MusicTypeAlbum)
            {
                // Null columns are shown as empty text, so a reused row never keeps an earlier
                // row's label.
                int labelColIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
                String name = cursor.getString(labelColIndex);
                if(name != null)
                {
                    smallPrimaryTV.setText(name);
                }
                else
                {
                    smallPrimaryTV.setText("");
                }

                labelColIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
                name = cursor.getString(labelColIndex);
                if(name != null)
                {
                    secondaryTV.setText(name);
                }
                else
                {
                    secondaryTV.setText("");
                }
            }
            else if (musicType == MusicType.MusicTypeArtist)
            {
                int labelColIndex = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
                String name = cursor.getString(labelColIndex);
                if(name != null)
                {
                    largePrimaryTV.setText(name);
                }
                else
                {
                    largePrimaryTV.setText("");
                }
            }
            else if (musicType == MusicType.MusicTypePlaylist)
            {
                int labelColIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
                String name = cursor.getString(labelColIndex);
                if(name != null)
                {
                    largePrimaryTV.setText(name);
                }
                else
                {
                    largePrimaryTV.setText("");
                }
            }
            else if (musicType == MusicType.MusicTypeSong)
            {
                // Song rows use the same two labels as albums, with the title above and the artist
                // below.
                int labelColIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                String name = cursor.getString(labelColIndex);
                if(name != null)
                {
                    smallPrimaryTV.setText(name);
                }
                else
                {
                    smallPrimaryTV.setText("");
                }

                labelColIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                name = cursor.getString(labelColIndex);
                if(name != null)
                {
                    secondaryTV.setText(name);
                }
                else
                {
                    secondaryTV.setText("");
                }
            }
        }
    }
}

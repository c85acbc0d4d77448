/*
 * Lets the user pick the first track for MainActivity, either one of the bundled raw tones in a
 * list or any audio file chosen through the system picker. Both routes end by writing
 * MainActivity.music1Path and music1Name and closing the screen. EchoSettings.selectedIndex
 * records which list row was picked, or -1 for a picked device file, and it decides where the tick
 * mark appears when rows are bound. A bundled tone is used through a copy under external storage
 * in <app_name>/.Ringtones, named after its resource id. That folder is emptied before each new
 * copy, so this code leaves at most one tone there.
 */
package com.pelnotra.musicmedia.djnamemixer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import fonts.FontHelper;

public class MusicFilesActivity extends AppCompatActivity {

    RecyclerView musicList;
    RingtoneAdapter adapter;
    RelativeLayout backLayout;

    TextView headingText, nextText;
    Uri selectedUri;
    FloatingActionButton fab;

    /**
     * Parallel to rawResIds: row i shows ringtoneNames[i] and copies rawResIds[i], so both arrays
     * must keep the same length and order.
     */
    public static String[] ringtoneNames = {"None", "Alone", "Army Wizard", "Beats Mix", "Disco Remix", "DJ Hakki", "DJ Mix", "DJ Remix", "Middle DJ Snake", "Mix", "Naagin", "New DJ Effect", "Nice Tone", "Remix", "Shenai", "Techno", "Tiesto", "Usher"};


    /**
     * Resource id 0 marks the "None" row; copyRawResource writes nothing for it, and the click
     * handler then clears the chosen track.
     */
    int[] rawResIds = {
            0,
            R.raw.alone,
            R.raw.armywizard,
            R.raw.beatsmix,
            R.raw.discoremix,
            R.raw.djhakki,
            R.raw.djmixx,
            R.raw.djremix,
            R.raw.middledjsnake,
            R.raw.mix,
            R.raw.nagin,
            R.raw.newdjeffect,
            R.raw.nicetone,
            R.raw.remix,
            R.raw.shenai,
            R.raw.techno,
            R.raw.tiesto,
            R.raw.usher

    };


    /**
     * Streams a raw resource into targetPath in 1 KB chunks, overwriting any file already there.
     * An id of 0 does nothing and creates no file. On any failure the half-written file is removed
     * and the error is rethrown to the caller.
     */
    private void copyRawResource(int resourceId, String targetPath) throws IOException {

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        if (resourceId != 0) {
            InputStream rawResourceInputStream = getResources().openRawResource(resourceId);
            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(targetPath);
                while (true) {
                    int count = rawResourceInputStream.read(buffer);
                    // read returns -1 at the end of the stream; a count of 0 is also treated as
                    // the end.
                    if (count <= 0)
                        break;

                    fos.write(buffer, 0, count);
                }
            } catch (Throwable t) {
                // A partial copy would pass the exists check later and never be copied again.
                new File(targetPath).delete();
                throw t;
            } finally {
                // Both streams are closed here whether the copy finished or failed; fos stays null
                // if the output file could not be opened.
                rawResourceInputStream.close();
                if (fos != null)
                    fos.close();
            }
        }


    }

    /**
     * Deletes the direct entries of folder. File.delete does not remove a subfolder that still has
     * content, so only files and empty subfolders go.
     */
    private void clearDirectory(File folder) {
        if (folder.isDirectory()) {
            for (String fileName : folder.list()) {
                new File(folder, fileName).delete();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one the floating button uses for the system audio picker.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                selectedUri = data.getData();
                Ringtone ringtone = RingtoneManager.getRingtone(this, selectedUri);
                // The returned title is not used. getRingtone returns null for a Uri it cannot
                // handle.
                if (ringtone != null) ringtone.getTitle(this);
                try {
                    // Resolves the content Uri to a file path. If no path comes back, music1Path
                    // is left null, the substring below throws, the catch prints it, and the
                    // screen stays open.
                    MainActivity.music1Path = UriPathResolver.getPath(getApplicationContext(), data.getData());
                    // The name is the text after the last '/', so "/sdcard/Music/song.mp3" gives
                    // "song.mp3"; with no '/' the whole path is used.
                    MainActivity.music1Name = MainActivity.music1Path.substring(MainActivity.music1Path.lastIndexOf("/") + 1);
                    // A file of the device matches no row of the list.
                    EchoSettings.selectedIndex = -1;

                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_files);

        musicList = (RecyclerView) findViewById(R.id.musicListRV);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        nextText = (TextView) findViewById(R.id.nextTV);
        backLayout = (RelativeLayout) findViewById(R.id.back);
        adapter = new RingtoneAdapter();
        headingText=(TextView) findViewById(R.id.heading);
        headingText.setTypeface(FontHelper.getTypeface(this));

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, 1);
            }
        });

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        musicList.setHasFixedSize(true);
        musicList.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));

        musicList.setAdapter(adapter);

    }


    /**
     * Shows one row per bundled tone, with alternating row colours and a tick on the row that
     * matches EchoSettings.selectedIndex.
     */
    private class RingtoneAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            // The count comes from rawResIds, while bindItem reads ringtoneNames at the same
            // position, so the two arrays must be equally long.
            return rawResIds.length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
            bindItem((RingtoneViewHolder) holder, position);
        }

        public void bindItem(RingtoneViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            holder.nameText.setText(ringtoneNames[position]);


            // Odd rows get the translucent aqua background and even rows white, so row 0 is white.
            if (position % 2 == 1) {

                holder.itemLayout.setBackgroundColor(getResources().getColor(R.color.AquaGreenTrans));
            } else {
                holder.itemLayout.setBackgroundColor(getResources().getColor(R.color.white));
            }


            // selectedIndex is -1 after a device file was picked, so then no row is ticked.
            if (EchoSettings.selectedIndex == position) {
                holder.tickedImage.setVisibility(View.VISIBLE);
            } else {
                holder.tickedImage.setVisibility(View.GONE);

            }


            holder.itemLayout.setOnClickListener(new View.OnClickListener() {

                private boolean fileExists(String path) {
                    File file = new File(path);
                    return file.exists();
                }

                @Override
                public void onClick(View v) {
                    // The target is <external storage>/<app_name>/.Ringtones/<resource id>.mp3; a
                    // resource id of 12345 would give .../.Ringtones/12345.mp3. For "None" the id
                    // is 0, so the name is 0.mp3.
                    MainActivity.music1Path = Environment.getExternalStorageDirectory() + "/"
                            + getString(R.string.app_name) + "/" + ".Ringtones" + File.separator + rawResIds[position] + ".mp3";
                    MainActivity.music1Name = ringtoneNames[position];
                    // An existing file means this tone was the last one copied, because the folder
                    // is cleared before each copy, so the copy is skipped.
                    if (!fileExists(MainActivity.music1Path)) {
                        File outputDirectory = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name));
                        // The parent must exist before .Ringtones can be made, because mkdir
                        // creates only one level.
                        if (!outputDirectory.exists()) outputDirectory.mkdir();

                        outputDirectory = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/" + ".Ringtones");

                        if (!outputDirectory.exists()) {
                            outputDirectory.mkdir();
                        }

                        // only the currently selected ringtone is kept on storage
                        if (outputDirectory.exists()) {
                            // Choosing "None" also clears the folder, and copyRawResource then
                            // writes nothing for id 0.
                            clearDirectory(outputDirectory);
                        }
                        String name = rawResIds[position] + ".mp3";
                        try {
                            copyRawResource(rawResIds[position], outputDirectory.getAbsolutePath() + File.separator + name);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // No copy, no track: the screen stays open.
                            MainActivity.music1Path = null;
                            MainActivity.music1Name = null;
                            return;
                        }
                    }
                    // finish only schedules the close; the lines after it still run in this call.
                    finish();

                    // The static index outlives this screen, so the tick shows on the same row the
                    // next time the list opens.
                    EchoSettings.selectedIndex = position;

                    // Row 0 means no track, so the path and name set above are cleared.
                    if (EchoSettings.selectedIndex == 0) {
                        MainActivity.music1Path = null;
                        MainActivity.music1Name = null;
                    }
                    // Rebinds every row so the tick moves to the new row.
                    notifyDataSetChanged();
                }
            });


        }

        public RingtoneViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            return new RingtoneViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.name_recycle_items, null));
        }

        class RingtoneViewHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            RelativeLayout itemLayout, moreLayout, playPauseLayout;
            ImageView tickedImage;

            RingtoneViewHolder(View itemView) {
                super(itemView);

                itemLayout = (RelativeLayout) itemView.findViewById(R.id.rel);
                playPauseLayout = (RelativeLayout) itemView.findViewById(R.id.playPause);
                nameText = (TextView) itemView.findViewById(R.id.pretv);
                nameText.setTypeface(FontHelper.getTypeface(MusicFilesActivity.this));
                moreLayout = (RelativeLayout) itemView.findViewById(R.id.more);
                tickedImage = (ImageView) itemView.findViewById(R.id.ticked);

            }
        }
    }

}

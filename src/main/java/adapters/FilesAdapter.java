/*
 * Turns a list of FileInfinit entries into file rows that show the name, an optional sender with
 * the size, a selection circle for selectable files and a thumbnail or type icon. getView recycles
 * rows through a ViewHolder kept in the row's tag and hides the video duration and the audio mark
 * before each bind, so only the branch for the entry's type turns them back on. Picture and video
 * thumbnails load asynchronously through ImagesManager, while a video's duration is read
 * synchronously with MediaMetadataRetriever during the bind itself.
 */
package adapters;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import classes.FileInfinit;

import infinit.android.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

import managers.ImagesManager;

public class FilesAdapter extends BaseAdapter {
    private ArrayList<FileInfinit> files;

    public FilesAdapter(ArrayList<FileInfinit> files) {
        this.files = files;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public FileInfinit getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_files, parent, false);

            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        FileInfinit currentFile = files.get(position);

        viewHolder.title.setText(currentFile.getName());
        String text = "";

        // An empty sender leaves the size alone with no dash; otherwise the subtitle reads the
        // sender, " - ", then the size.
        if (currentFile.getSender().length() > 0) {
            text += currentFile.getSender() + " - ";
        }

        text += currentFile.getSize();

        viewHolder.subtitle.setText(text);
        // A recycled row may still show a previous video's time or audio mark, so both are hidden
        // here and shown again only by the matching type branch.
        viewHolder.videoTime.setVisibility(View.GONE);
        viewHolder.imgAudio.setVisibility(View.GONE);

        // Selectable files show the circle with its selected state taken from the model; other
        // files hide it completely.
        if (currentFile.isSelectable()) {
            viewHolder.circleSelection.setVisibility(View.VISIBLE);
            viewHolder.circleSelection.setSelected(currentFile.isSelected());
        }
        else {viewHolder.circleSelection.setVisibility(View.GONE);}

        if (currentFile.getType() == FileInfinit.TYPE.PICTURE) {
            // Before the row is laid out, getWidth and getHeight return 0, so the first load asks
            // for a 90 by 90 bitmap instead of a zero size.
            int w = viewHolder.image.getWidth() > 0 ? viewHolder.image.getWidth() : 90;
            int h = viewHolder.image.getHeight() > 0 ? viewHolder.image.getHeight() : 90;
            Log.e("xxxdbg", "loadBitmap "+ Integer.valueOf(w).toString()+" "+Integer.valueOf(h).toString());
            ImagesManager.getInstance().loadBitmap(viewHolder.image, currentFile.getPathData(), w, h, new ImagesManager.ImagesManagerListener() {
                @Override
                public void onLoadFinished(ImageView imageView, Bitmap bitmap) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        // A failed picture load puts the generic picture icon in place of whatever
                        // image the recycled row held.
                        viewHolder.image.setImageResource(R.drawable.home_icon_mimetype_picture);
                    }
                }
            });
        } else if (currentFile.getType() == FileInfinit.TYPE.VIDEO) {
            viewHolder.videoTime.setVisibility(View.VISIBLE);

            // The video icon shows at once and stays if the thumbnail load returns null.
            viewHolder.image.setImageResource(R.drawable.home_icon_mimetype_video);

            ImagesManager.getInstance().loadBitmapVideoThumbnail(viewHolder.image, currentFile.getPathData(), MediaStore.Video.Thumbnails.MINI_KIND, new ImagesManager.ImagesManagerListener() {
                @Override
                public void onLoadFinished(ImageView imageView, Bitmap bitmap) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });

            // duration
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // If setDataSource throws IllegalArgumentException, the duration text is cleared.
            try {
                retriever.setDataSource(currentFile.getPathData());
                // The metadata gives the duration in milliseconds as text; it is parsed here and
                // cut to whole seconds on the next step.
                long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

                duration = duration / 1000;

                // Example: 3725000 ms becomes 3725 s, so hours = 1, minutes = (3725 - 3600) / 60 =
                // 2 and seconds = 3725 - 3720 = 5, shown as "01:02:05"; 125000 ms gives "02:05"
                // because a zero hours part is left out.
                long hours = duration / 3600;
                long minutes = (duration - hours * 3600) / 60;
                long seconds = duration - (hours * 3600 + minutes * 60);

                // The "00" pattern pads each part to two digits, so 5 prints as "05".
                DecimalFormat formatter = new DecimalFormat("00");

                String durationText = "";

                if(hours > 0) {
                    durationText += formatter.format(hours) + ":";
                }

                durationText += formatter.format(minutes) + ":" + formatter.format(seconds);

                viewHolder.videoTime.setText(durationText);
            } catch (IllegalArgumentException e) {
                // A recycled row must not keep another video's duration.
                viewHolder.videoTime.setText("");
            } finally {
                // The retriever is released whether or not reading succeeded; an error from
                // release is swallowed so it cannot escape getView.
                try {
                    retriever.release();
                } catch (Exception e) {
                }
            }

        } else if (currentFile.getType() == FileInfinit.TYPE.AUDIO) {
            viewHolder.imgAudio.setVisibility(View.VISIBLE);

            viewHolder.image.setImageResource(R.drawable.home_icon_mimetype_audio);
        } else if (currentFile.getType() == FileInfinit.TYPE.ARCHIVE) {
            viewHolder.image.setImageResource(R.drawable.home_icon_mimetype_archive);
        } else if (currentFile.getType() == FileInfinit.TYPE.ILLUSTRATOR) {
            viewHolder.image.setImageResource(R.drawable.home_icon_mimetype_illustrator);
        } else if (currentFile.getType() == FileInfinit.TYPE.PSD) {
            viewHolder.image.setImageResource(R.drawable.home_icon_mimetype_photoshop);
        } else if (currentFile.getType() == FileInfinit.TYPE.SKETCH) {
            viewHolder.image.setImageResource(R.drawable.home_icon_mimetype_sketch);
        } else if (currentFile.getType() == FileInfinit.TYPE.PPT) {
            viewHolder.image.setImageResource(R.drawable.home_icon_mimetype_powerpoint);
        } else if (currentFile.getType() == FileInfinit.TYPE.DIRECTORY) {
            viewHolder.image.setImageResource(R.drawable.files_icon_mimetype_folder);
        } else if (currentFile.getType() == FileInfinit.TYPE.DOCUMENT) {
            viewHolder.image.setImageResource(R.drawable.files_icon_mimetype_doc);
        }

        return convertView;
    }

    protected static class ViewHolder {
        final ImageView circleSelection;
        final ImageView image;
        final TextView title;
        final TextView subtitle;
        final TextView videoTime;
        final ImageView imgAudio;

        public ViewHolder(View view) {
            circleSelection = (ImageView) view.findViewById(R.id.circleSelection);
            image = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            subtitle = (TextView) view.findViewById(R.id.subtitle);
            videoTime = (TextView) view.findViewById(R.id.videoTime);
            imgAudio = (ImageView) view.findViewById(R.id.imgAudio);
        }
    }
}

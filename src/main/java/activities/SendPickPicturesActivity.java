/*
 * Lets the user pick gallery images in a grid and passes their paths on to
 * SendSelectPeopleActivity. Each grid click updates the paths list from the clicked item's
 * selected state. It then slides the next button into view while at least one gallery item is
 * selected, or out of view otherwise. The next button forwards the paths, the caller name and any
 * "user" extra this activity received.
 */
package activities;

import adapters.ImagePickerAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import app.App;

import classes.ItemGalleryView;

import infinit.android.R;

import java.util.ArrayList;

public class SendPickPicturesActivity extends Activity {

    private LinearLayout btnNext;

    private GridView gridView;

    /**
     * Holds the data URLs of selected items in click order. A URL is added when its item reads as
     * selected and removed otherwise.
     */
    private ArrayList<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_pick_pictures);

        btnNext = (LinearLayout) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SendPickPicturesActivity.this, SendSelectPeopleActivity.class);
                intent.putStringArrayListExtra("paths", paths);
                intent.putExtra("activityCaller", "SendPickPicturesActivity");

                // The user extra is copied only when it is present and non-null, so callers that
                // pass none are unaffected.
                if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("user") && getIntent().getExtras().getSerializable("user") != null)
                    intent.putExtra("user", getIntent().getExtras().getSerializable("user"));

                startActivity(intent);
            }
        });

        final ArrayList<ItemGalleryView> itemGalleryViews = App.getGalleryItems();

        gridView = (GridView) findViewById(R.id.gridView);
        // Posting defers the work until after layout, when getWidth returns the measured width
        // instead of 0.
        gridView.post(new Runnable() {
            @Override
            public void run() {
                // Subtracts half the spacing for each of the columns plus one, then splits the
                // rest evenly. With width 1080, 3 columns and spacing 8, this gives (1080 - 4 * 8
                // / 2) / 3 = 1064 / 3 = 354 after integer division.
                int cellWidth = (gridView.getWidth() - ((gridView.getNumColumns() + 1) * getResources().getDimensionPixelSize(R.dimen.activity_pick_image_gridview_spacing) / 2)) / gridView.getNumColumns();

                gridView.setAdapter(new ImagePickerAdapter(itemGalleryViews, cellWidth));
                gridView.setColumnWidth(cellWidth);
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImagePickerAdapter imagePickerAdapter = (ImagePickerAdapter) parent.getAdapter();

                ItemGalleryView itemGalleryView = imagePickerAdapter.getItem(position);

                // The selected state is read from the adapter's item after the click, and the path
                // list follows that state.
                if(itemGalleryView.isSelected())
                    paths.add(itemGalleryView.getUrlData());
                else
                    paths.remove(itemGalleryView.getUrlData());

                // The count is taken over all gallery items, not the paths list, and it alone
                // decides whether the button shows.
                int totalSelected = 0;
                for(ItemGalleryView innerItem : itemGalleryViews)
                    if(innerItem.isSelected())
                        totalSelected++;

                if(totalSelected > 0)
                    btnNext.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator()).start();
                else
                    btnNext.animate().translationY(btnNext.getHeight()).setDuration(300).setInterpolator(new DecelerateInterpolator()).start();
            }
        });
    }
}
